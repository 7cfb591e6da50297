/*
 * Blocks deletion of data comparison reports whose comparison is still in progress.
 * onPreparePropertys loads comparestatus, and the added validator flags each report whose status
 * equals the value of CompareStatusEnum.BEGINNING. Reports in any other status pass and can be
 * deleted.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据对比报告列表删除
 */
public class DataCompareRptDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // comparestatus is loaded here because it is the only field the validator reads.
        e.getFieldKeys().add("comparestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String compareStatus = (String) dataEntity.getValue("comparestatus");
                    // Only the in-progress value blocks deletion; each matching report gets its
                    // own error, while the other reports in the same batch are not flagged.
                    if (StringUtils.equals(compareStatus, CompareStatusEnum.BEGINNING.getVal())) {
                        // String.format is given no arguments here, so it returns the loaded text
                        // as it is.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("删除失败，对比状态为进行中的对比报告不允许删除", "DataCompareRptListPlugin_0", "sys-ricc-platform", new Object[0])));
                    }
                }
            }
        });
    }



}
