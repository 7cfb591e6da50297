// Stand-in of the host platform's API: starts the job of a job form from a view.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public class JobForm {
    private JobForm() {
    }

    /** Dispatches the job and hands the task to the job form's click class; returns the task id. */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        return host.Schedule.dispatch(jobFormInfo, view);
    }
}
