// Stand-in of the host platform's API: a form plug-in, as the host calls it while a form lives.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
