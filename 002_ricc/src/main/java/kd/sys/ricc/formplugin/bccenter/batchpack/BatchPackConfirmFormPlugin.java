/*
 * Confirmation dialog shown when some configuration items failed during a batch pack. It displays
 * the message passed in as the msg parameter. Clicking save or discard returns that button's key
 * to the parent and closes the dialog.
 */
package kd.sys.ricc.formplugin.bccenter.batchpack;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量打包有配置项失败时的确认界面插件：显示打包结果，保留（save）或丢弃（discard）传输包的选择返回批量打包进度界面
 */
public class BatchPackConfirmFormPlugin extends AbstractFormPlugin {

    private static final String BTN_SAVE = "save";

    private static final String BTN_DISCARD = "discard";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE, BTN_DISCARD);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label msgLabel = this.getControl("msg");
        msgLabel.setText((String) this.getView().getFormShowParameter().getCustomParam("msg"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only save and discard have click listeners, so the parent receives one of those two
        // keys.
        this.getView().returnDataToParent(((Control) evt.getSource()).getKey());
        this.getView().close();
    }
}
