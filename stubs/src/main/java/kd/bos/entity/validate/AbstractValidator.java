// Stand-in of the host platform's API: a validator of an operation; its errors stop the objects they name.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
                getClass().getName(), "", message, ErrorLevel.Error));
    }
}
