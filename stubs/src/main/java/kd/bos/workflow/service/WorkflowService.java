// Stand-in of the host platform's API: the workflow service.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

public class WorkflowService {
    private final RepositoryService repositoryService = new RepositoryService();

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
