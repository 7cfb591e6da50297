/*
 * Opens the ricc_exportall_filter form as a modal dialog, seeded with the current condition,
 * entity and field tree. receiveCondition takes the condition JSON that comes back and stores it,
 * with its readable description, either on the header or on the current row of an entry.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFilterFormUtil {

    private OpenFilterFormUtil() {

    }

    /**
     * 打开过滤条件表单
     * @param view 当前视图
     * @param conditionJson 当前过滤条件序列化结果
     * @param entityNumber 当前实体
     * @param fieldNodes 当前分录字段
     */
    public static void showConditionForm(IFormView view, String conditionJson, String entityNumber, String fieldNodes, String plugin, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_exportall_filter");
        showParameter.getCustomParams().put("formula",conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes",fieldNodes);
        // The callback is keyed by plugin and sourceCtrlKey, which lets the calling plugin tell
        // this dialog's result apart in its close handler.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 接收弹窗返回参数<br>
     * 填充过滤条件描述以及过滤条件json串<br>
     * 不填充分录序号则在外层填充<br>
     * 填充分录序号则在分录行填充 <br>
     * @param module 数据模型
     * @param conditionJson 过滤条件
     * @param conditionFldKey 过滤条件描述json串字段
     * @param descFldKey 过滤条件描述字段
     */
    public static void receiveCondition(IDataModel module, String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // A blank conditionJson leaves both fields unchanged.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            int filterDescLimit = 2000;
            // The description is cut to its first 2000 characters: for example, a 2500-character
            // description keeps characters 0 to 1999. The JSON itself is stored in full.
            if (exprTran.length() > filterDescLimit) {
                exprTran = exprTran.substring(0, filterDescLimit);
            }
            if (StringUtils.isBlank(entryEntityKey)) {
                module.setValue(conditionFldKey, conditionJson);
                module.setValue(descFldKey, exprTran);
            } else {
                // Writes to whichever row of the entry is current, so the intended row must be
                // current before this runs.
                int row = module.getEntryCurrentRowIndex(entryEntityKey);
                module.setValue(conditionFldKey, conditionJson, row);
                module.setValue(descFldKey, exprTran, row);
            }
        }
    }

}
