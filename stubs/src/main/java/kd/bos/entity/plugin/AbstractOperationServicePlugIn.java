// Stand-in of the host platform's API: the base of operation plug-ins, called as an operation runs.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    private String operateKey;

    public void initialize(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }
}
