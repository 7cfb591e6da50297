// Stand-in of the host platform's API: an operation a form runs, with its key and options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
