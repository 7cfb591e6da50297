// Stand-in of the host platform's API: told how the user answered a confirm.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent e);
}
