/*
 * Adds a save-time check to configuration items or tree nodes: a record that is not preset must
 * have a number that begins with "c_". onPreparePropertys loads the ispreset and number fields
 * that the validator reads. The validator is skipped for the whole batch when the operation option
 * variables contain the key ignorenumbeginwithc.
 */
package kd.sys.ricc.opplugin;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ConfigItemOrTreeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the two fields the validator reads from each data entity.
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 操作选项变量中包含ignorenumbeginwithc时跳过编码校验
                Map<String, String> variables = this.getOption().getVariables();
                // Only the presence of the key matters; its value is never read.
                boolean ignoreNumBeginWithc = variables.containsKey("ignorenumbeginwithc");
                if (ignoreNumBeginWithc) {
                    return;
                }
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    boolean isPreset = (boolean) dataEntity.getValue("ispreset");
                    String number = (String) dataEntity.getValue("number");
                    if (isPreset) {
                        // Preset records are exempt regardless of their number.
                        continue;
                    }
                    // The check is case-sensitive: "c_demo" passes, while "C_demo" or "demo" gets
                    // an error, and each failing record gets its own message.
                    boolean numberStartWithc = number.startsWith("c_");
                    if (!numberStartWithc) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，非预置数据编码需以“c_”开头", "ImplProjectGuideOp_5", "sys-ricc-platform", new Object[0]));
                    }
                }
            }
        });
    }
}
