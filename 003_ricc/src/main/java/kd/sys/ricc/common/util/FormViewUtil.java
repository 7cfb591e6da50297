package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.builder.ListCellStyleBuilder;

/**
 * 表单视图操作Util类
 */
public class FormViewUtil {
    private FormViewUtil() {
    }

    /**
     * 清除按钮的tips
     *
     * @param keyList   清除按钮tips比如save
     * @param formView 需要操作的表单视图对象
     */
    public static void cleanButtonTips(List<String> keyList, IFormView formView) {
        // A null "tips" value in the control metadata clears any tooltip already shown on the
        // button.
        Map<String, Object> map = new HashMap<>(1);
        map.put("tips", null);
        for (int i = 0; i < keyList.size(); i++) {
            formView.updateControlMetadata(keyList.get(i), map);
        }
    }

    /**
     * 清除按钮的tips
     *
     * @param formView 需要操作的表单视图对象
     * @param keys          按钮对应key比如save
     */
    public static void cleanButtonTips(IFormView formView, String... keys) {
        // With no keys this does nothing; each key receives the same metadata map.
        Map<String, Object> map = new HashMap<>(1);
        map.put("tips", null);
        for (String key : keys) {
            formView.updateControlMetadata(key, map);
        }
    }

    /**
     * 清除按钮的tips
     *
     * @param formView 需要操作的表单视图对象
     * @param btKey          按钮对应key比如save
     */
    public static void cleanButtonTips(String btKey, IFormView formView) {
       cleanButtonTips(formView, btKey);
    }

    /**
     * 影响分录的单元格控制属性
     * @param cellStyles 变更的控制属性 ListCellStyleBuilder.ControlType 控制类型
     *                                 lockedRowsCount 锁定行  integer
     *                                 lockedColsCount 锁定列列数，integer
     *                                 mergedCells 定义合并单元格  list
     *                                 mergedCols 定义合并列 list
     * @param entryKey 分录标识
     * @param formView 视图
     */
    public static void setCellStyle(List<CellStyle> cellStyles, String entryKey, IFormView formView){
        // An empty list returns early so no client call is sent.
        if (cellStyles.isEmpty()) {
            return;
        }
        ListCellStyleBuilder cellStyleBuilder = ClientActions.createCellStyle();
        // Styles reach the client through the view's proxy and apply to the entry grid named by
        // entryKey.
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        cellStyleBuilder.addAll(cellStyles);
        cellStyleBuilder.invokeControlMethod(proxy, entryKey);
    }

}
