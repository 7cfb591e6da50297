/*
 * Shows the confirmation dialog that guards a sync operation. The pending operation is cancelled
 * at once. The plugin's confirm callback, registered under the id transferandsyn, is what
 * continues the work once the user answers.
 */
package kd.sys.ricc.business.sync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;

public class SyncUtil {

  /**
   * Throwing here stops even reflective callers from creating an instance of this static-only
   * helper.
   */
  private SyncUtil() {
    throw new IllegalStateException("Utility class");
  }
  /**
   * 弹出同步确认对话框，并取消当前操作，确认后由回调（transferandsyn）继续执行。
   * @param view 同步时的视图
   * @param args 事件参数，主要是setCancel设置取消
   * @param formPlugin 视图插件，用于呼出对话框的回调
   */
  public static void showSyncMessageBox(IFormView view, BeforeDoOperationEventArgs args, IFormPlugin formPlugin){
    String message = ResManager.loadKDString("同步操作会将传输包数据写入系统中，同步后数据暂无法回滚，请确认传输包内数据有且仅有所需同步数据。",
            "SyncUtil_1", "sys-ricc-platform");
    MessageBoxOptions messageboxoptions = MessageBoxOptions.OKCancel;
    ConfirmTypes confirmTypes = ConfirmTypes.Default;
    //修改对话框按钮文字
    Map<Integer, String> btnNameMaps = new HashMap<>(2);
    // Only the button under key 6 gets a custom label; the other buttons keep their default text.
    btnNameMaps.put(6, ResManager.loadKDString("确认并执行", "SyncUtil_0", "sys-ricc-platform"));
    ConfirmCallBackListener callBack = new ConfirmCallBackListener("transferandsyn", formPlugin);
    view.showConfirm(message, "", messageboxoptions, confirmTypes, callBack, btnNameMaps);
    // The operation behind args is cancelled as soon as the dialog is shown, so it never runs
    // directly and any sync has to come through the callback.
    args.setCancel(true);
  }

}
