// Stand-in of the host platform's API: the base of operation plug-ins, called as an operation runs.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }
}
