package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The host's forms: opens views for show parameters, keeps them by page id, makes their models and
 * controls from the form definitions, and records what the user sees of them.
 */
public final class Forms {
    private Forms() {
    }

    private static Map<String, IFormView> views() {
        return DataCenter.current().state("forms.views", ConcurrentHashMap::new);
    }

    public static IFormView view(String pageId) {
        return pageId == null ? null : views().get(pageId);
    }

    /** The entity a form shows: a list shows its bill form's entity. */
    static String entityOf(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    public static IDataModel createModel(FormView view, FormShowParameter parameter) {
        String formId = parameter.getFormId();
        DynamicObjectType type = Definitions.exists(formId) ? EntityMetadataCache.getDataEntityType(formId)
                : new DynamicObjectType(formId);
        DataModel model = new DataModel(type);
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            DynamicObject data = DataCenter.current().find(formId, ((BillShowParameter) parameter).getPkId());
            if (data != null) {
                model.setDataEntity(data);
            }
        }
        return model;
    }

    /** A control of the kind the form definition's "controls" names, else the editor of a field. */
    public static Control createControl(FormView view, String key) {
        Control control = null;
        String formId = view.getFormShowParameter().getFormId();
        JSONObject controls = Definitions.exists(formId) ? Definitions.definition(formId).getJSONObject("controls") : null;
        if (controls != null && controls.getString(key) != null) {
            try {
                control = (Control) Class.forName(controls.getString(key)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (view.getModel() != null && view.getModel().getDataEntityType().getProperties().containsKey(key)) {
            IDataEntityProperty property = view.getModel().getDataEntityType().getProperty(key);
            control = property instanceof ComboProp ? new ComboEdit() : new FieldEdit();
        } else {
            control = new Control();
        }
        control.setKey(key);
        control.setView(view);
        return control;
    }

    public static FormView open(FormShowParameter parameter, IFormView parent) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        view.initialize(parameter);
        views().put(view.getPageId(), view);
        Ui.show("opened", entityOf(parameter) + (parameter instanceof ListShowParameter ? " (list)" : ""));
        return view;
    }

    public static void close(FormView view) {
        views().remove(view.getPageId());
        Ui.show("closed", view.getEntityId());
    }

    public static void confirm(FormView view, String message, ConfirmCallBackListener listener) {
        Ui.show("confirm", message);
    }

    /** Runs the operation of the view's entity on the view's data. */
    public static OperationResult invokeOperation(FormView view, String operationKey) {
        return Operations.execute(operationKey, view.getModel().getDataEntityType().getName(),
                new DynamicObject[]{view.getModel().getDataEntity()}, OperateOption.create());
    }
}
