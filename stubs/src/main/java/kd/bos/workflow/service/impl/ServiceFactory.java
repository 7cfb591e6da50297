// Stand-in of the host platform's API: the workflow services by type.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    private static final WorkflowService WORKFLOW = new WorkflowService();

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        if (type == WorkflowService.class) {
            return WORKFLOW;
        }
        throw new UnsupportedOperationException("ServiceFactory.getService(" + type.getName() + ")");
    }
}
