// Stand-in of the host platform's API: an operation a form runs, with its key and options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private OperateOption option = OperateOption.create();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
