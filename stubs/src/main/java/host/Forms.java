// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * The host's forms: opens views for show parameters with their plug-ins, raises the plug-ins'
 * events as the user works on a view, keeps views by page id, makes models and controls from the
 * form definitions, and records what the user sees.
 */
public final class Forms {
    private static final String BILL_LIST = "billlistap";

    private Forms() {
    }

    private static Map<String, IFormView> views() {
        return DataCenter.current().state("forms.views", () -> java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()));
    }

    /** The open views, in the order they were opened. */
    public static List<IFormView> opened() {
        synchronized (views()) {
            return new ArrayList<>(views().values());
        }
    }

    private static List<Object[]> confirms() {
        return DataCenter.current().state("forms.confirms", ArrayList::new);
    }

    public static IFormView view(String pageId) {
        return pageId == null ? null : views().get(pageId);
    }

    private static Map<String, FormShowParameter> configs() {
        return DataCenter.current().state("forms.configs", java.util.concurrent.ConcurrentHashMap::new);
    }

    /** Keeps a show parameter whose configuration was made, so that an action on its page id opens it. */
    public static void configure(FormShowParameter parameter) {
        configs().put(parameter.getPageId(), parameter);
    }

    public static FormShowParameter configured(String pageId) {
        return configs().get(pageId);
    }

    /** The entity a form shows: a list shows its bill form's entity. */
    public static String entityOf(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    public static IDataModel createModel(FormView view, FormShowParameter parameter) {
        String formId = entityOf(parameter);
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

    /** The controls the form's design hides until a plug-in shows them ("hidden" in its definition). */
    public static List<String> hiddenControls(FormShowParameter parameter) {
        String formId = entityOf(parameter);
        com.alibaba.fastjson.JSONArray hidden = Definitions.exists(formId) ? Definitions.definition(formId).getJSONArray("hidden") : null;
        return hidden == null ? List.of() : hidden.toJavaList(String.class);
    }

    /**
     * The class the form definition's "controls" names for a control, and after it, for a list in
     * the form ("kd.bos.list.BillList &lt;entity&gt;"), the entity it lists; null for a control it does not name.
     */
    private static String[] designed(FormView view, String key) {
        String formId = entityOf(view.getFormShowParameter());
        JSONObject controls = Definitions.exists(formId) ? Definitions.definition(formId).getJSONObject("controls") : null;
        return controls == null || controls.getString(key) == null ? null : controls.getString(key).trim().split("\\s+");
    }

    /** A control of the kind the form definition's "controls" names, else the editor of a field or the grid of an entry. */
    public static Control createControl(FormView view, String key) {
        Control control;
        String[] designed = designed(view, key);
        IDataEntityProperty property = view.getModel() == null ? null : fieldProperty(view.getModel().getDataEntityType(), key);
        if (designed != null) {
            try {
                control = (Control) Class.forName(designed[0]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (view instanceof ListView && BILL_LIST.equals(key)) {
            control = new BillList();
        } else if (property != null) {
            control = property instanceof kd.bos.entity.property.EntryProp ? new EntryGrid()
                    : property instanceof ComboProp ? new ComboEdit()
                    : property instanceof MulBasedataProp ? new MulBasedataEdit()
                    : property instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
        } else {
            control = new Control();
        }
        control.setKey(key);
        control.setView(view);
        return control;
    }

    private static List<IFormPlugin> plugins(IFormView view) {
        List<IFormPlugin> plugins = new ArrayList<>();
        ((FormView) view).getPlugins().forEach(p -> plugins.add((IFormPlugin) p));
        return plugins;
    }

    /** Opens a form as the host does: its plug-ins, their open events, the data, the list rows. */
    public static FormView open(FormShowParameter parameter, IFormView parent) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        }
        // The custom params reach the page as the platform hands them: through JSON.
        parameter.setCustomParams(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(parameter.getCustomParams())));
        String entity = entityOf(parameter);
        FormView view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        view.initialize(parameter);
        List<String> classes = new ArrayList<>();
        if (Definitions.exists(entity)) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            classes.addAll(parameter instanceof ListShowParameter ? type.getListPlugins() : type.getFormPlugins());
        }
        classes.addAll(parameter.getCustPlugins());
        for (String className : classes) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ClassNotFoundException e) {
                // A plug-in of another product named by the parameter: the host has none of its classes.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            Ui.show("not opened", entity + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
            return null;
        }
        views().put(view.getPageId(), view);
        Ui.show("opened", entity + (parameter instanceof ListShowParameter ? " (list)" : ""));
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins(view)) {
            plugin.registerListener(event);
        }
        if (!(parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null)) {
            for (IFormPlugin plugin : plugins(view)) {
                plugin.afterCreateNewData(event);
            }
        }
        ((DataModel) view.getModel()).setChangeListener((key, newValue) -> changed(view, key, newValue));
        for (IFormPlugin plugin : plugins(view)) {
            plugin.beforeBindData(event);
        }
        for (IFormPlugin plugin : plugins(view)) {
            plugin.afterBindData(event);
        }
        if (view instanceof ListView) {
            initList((ListView) view);
            refresh((ListView) view);
        }
        return view;
    }

    /** The list's columns (its entity's fields) and filter container, as its plug-ins shape them. */
    private static void initList(ListView view) {
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(view);
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            columns.getListColumns().add(property::getName);
        }
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(view);
        for (IFormPlugin plugin : plugins(view)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columns);
                ((AbstractListPlugin) plugin).filterContainerInit(filterInit);
            }
        }
        // A filter column's default value filters the rows; a column on a reference's name or
        // number takes the reference's id.
        for (FilterColumn column : filterInit.getFilterColumns().values()) {
            if (column.getDefaultValue() != null) {
                String field = column.getFieldName();
                int dot = field.lastIndexOf('.');
                if (dot > 0 && view.getModel().getDataEntityType().getProperty(field.substring(0, dot)) instanceof BasedataProp) {
                    field = field.substring(0, dot);
                }
                ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()
                        .add(new QFilter(field, "=", column.getDefaultValue()));
            }
        }
    }

    /** The field of a form by its key: a field of the form's entity or of one of its entries. */
    public static IDataEntityProperty fieldProperty(DynamicObjectType type, String key) {
        IDataEntityProperty property = Query.property(type, key);
        if (property == null) {
            for (IDataEntityProperty candidate : type.getProperties()) {
                if (candidate instanceof kd.bos.entity.property.EntryProp) {
                    IDataEntityProperty inner = ((kd.bos.entity.property.EntryProp) candidate)
                            .getDynamicCollectionItemPropertyType().getProperties().get(key);
                    property = inner == null ? property : inner;
                }
            }
        }
        return property;
    }

    private static void changed(FormView view, String key, Object newValue) {
        IDataEntityProperty property = fieldProperty(view.getModel().getDataEntityType(), key);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(newValue)});
        for (IFormPlugin plugin : plugins(view)) {
            plugin.propertyChanged(args);
        }
    }

    /** Queries the list's rows as its parameter and plug-ins filter them, and hands them to its plug-ins. */
    public static void refresh(ListView view) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        BillList billList = view.getControl(BILL_LIST);
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        SetFilterEvent setFilter = new SetFilterEvent(view);
        for (IFormPlugin plugin : plugins(view)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(setFilter);
            }
        }
        filters.addAll(setFilter.getQFilters());
        String orderBy = setFilter.getOrderBy() != null ? setFilter.getOrderBy() : parameter.getListFilterParameter().getOrderBy();
        String entity = entityOf(parameter);
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        rows.addAll(Query.load(entity, filters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy, -1));
        BeforePackageDataEvent packageData = new BeforePackageDataEvent(view, rows);
        for (IFormPlugin plugin : plugins(view)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforePackageData(packageData);
            }
        }
        view.setRows(rows);
    }

    /** The user selects rows of a list by their keys. */
    public static void select(ListView view, List<Object> pks) {
        view.setSelectedRows(select((BillList) view.getControl(BILL_LIST), view.getRows(), pks));
    }

    /** The rows of a list's grid with these keys become its selection. */
    private static ListSelectedRowCollection select(BillList billList, List<DynamicObject> rows, List<Object> pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            // A list's query rows carry their key as "id".
            Object key = row.getPkValue() == null ? row.get("id") : row.getPkValue();
            if (pks.stream().anyMatch(pk -> Query.same(pk, key))) {
                ListSelectedRow selectedRow = new ListSelectedRow(key);
                selectedRow.setNumber(row.containsProperty("number") ? row.getString("number") : null);
                selectedRow.setName(row.containsProperty("name") ? row.getString("name") : null);
                selected.add(selectedRow);
            }
        }
        billList.setSelectedRows(selected);
        billList.setCurrentSelectedRowInfo(selected.isEmpty() ? null : selected.get(0));
        return selected;
    }

    /** The rows a list in a form shows now: of the entity its definition names, as its filters leave them. */
    public static DynamicObjectCollection billListRows(FormView view, String key) {
        String[] designed = designed(view, key);
        if (designed == null || designed.length < 2) {
            throw new IllegalStateException("the definition names no entity for the list " + key);
        }
        return ((BillList) view.getControl(key)).fireLoad(designed[1]);
    }

    /** The user selects rows of a list in a form by their keys. */
    public static void selectBillList(FormView view, String key, List<Object> pks) {
        select((BillList) view.getControl(key), billListRows(view, key), pks);
    }

    /** The user selects rows of an entry's grid; the first becomes the entry's current row. */
    public static void selectEntryRows(FormView view, String entryKey, int[] rows) {
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            ((DataModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The F7 fields that opened the pickers still open: picker page id to field key and entry row. */
    private static Map<String, Object[]> pickers() {
        return DataCenter.current().state("forms.pickers", java.util.HashMap::new);
    }

    /**
     * The user clicks the button of an F7 field (on an entry row, or -1): its listeners shape the
     * picker, a bos_listf7 list of the field's entity. The rows the picker returns become the
     * field's value.
     */
    public static FormView f7(FormView view, String key, int row) {
        IDataEntityProperty property = fieldProperty(view.getModel().getDataEntityType(), key);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId());
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row, view.getModel().getValue(key, row));
        event.setFormShowParameter(picker);
        edit.fireBeforeF7Select(event);
        event.getFormShowParameter().getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        FormView opened = open(event.getFormShowParameter(), view);
        if (opened != null) {
            pickers().put(opened.getPageId(), new Object[]{key, row});
        }
        return opened;
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** A click on a toolbar item: the plug-ins may cancel it; an item bound to an operation runs it. */
    public static void itemClick(FormView view, String toolbar, String itemKey, String operationKey) {
        Control control = view.getControl(toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey);
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent event = new ItemClickEvent(control, itemKey);
        for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
            listener.itemClick(event);
        }
        if (operationKey != null) {
            operate(view, operationKey);
        }
    }

    /** Runs an operation from a view: beforeDoOperation, the entity's operation, afterDoOperation. */
    public static OperationResult operate(FormView view, String operationKey) {
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins(view)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                Ui.show("error", before.getCancelMessage());
            }
            return null;
        }
        OperationResult result = invokeOperation(view, operationKey, operate.getOption());
        for (IFormPlugin plugin : plugins(view)) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, result));
        }
        if (view instanceof ListView && views().containsKey(view.getPageId())) {
            refresh((ListView) view);
        }
        return result;
    }

    public static OperationResult invokeOperation(FormView view, String operationKey) {
        return invokeOperation(view, operationKey, OperateOption.create());
    }

    /**
     * Runs the operation of the view's entity: on the selected rows of a list, else on the view's
     * data; an operation the entity does not have is the form's own and does nothing here.
     */
    private static OperationResult invokeOperation(FormView view, String operationKey, OperateOption option) {
        String entity = entityOf(view.getFormShowParameter());
        if (!Definitions.exists(entity) || !EntityMetadataCache.getDataEntityType(entity).getOperations().containsKey(operationKey)) {
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        if (view instanceof ListView) {
            for (ListSelectedRow row : ((ListView) view).getSelectedRows()) {
                DynamicObject obj = DataCenter.current().find(entity, row.getPrimaryKeyValue());
                if (obj != null) {
                    objects.add(obj);
                }
            }
        } else {
            objects.add(view.getModel().getDataEntity());
        }
        OperationResult result = Operations.execute(operationKey, entity, objects.toArray(new DynamicObject[0]), option);
        if ("copy".equals(EntityMetadataCache.getDataEntityOperate(entity, operationKey).get("type"))) {
            // A copy opens the bill form on a copy of each object, new and not yet saved.
            for (DynamicObject obj : objects) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(entity);
                FormView copy = open(parameter, view);
                if (copy != null) {
                    DynamicObject data = DataCenter.copy(obj);
                    clearIds(data);
                    ((DataModel) copy.getModel()).setDataEntity(data);
                }
            }
        }
        result.getAllErrorInfo().forEach(error -> Ui.show("error", error.getMessage()));
        if (result.getMessage() != null) {
            Ui.show("error", result.getMessage());
        }
        Ui.show("operation " + operationKey, result.getSuccessPkIds().size() + " of " + objects.size() + " done");
        return result;
    }

    private static void clearIds(DynamicObject obj) {
        if (obj.getDataEntityType().getPrimaryKey() != null) {
            obj.setRawValue(obj.getDataEntityType().getPrimaryKey().getName(), null);
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                obj.getDynamicObjectCollection(property).forEach(Forms::clearIds);
            }
        }
    }

    /** A click on a list cell's hyperlink: the plug-ins may take it; else the row's bill opens. */
    public static void hyperLinkClick(ListView view, String fieldName, Object pk) {
        select(view, List.of(pk));
        BillList billList = view.getControl(BILL_LIST);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName));
        for (IFormPlugin plugin : plugins(view)) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityOf(view.getFormShowParameter()));
            parameter.setPkId(pk);
            BeforeShowBillFormEvent before = new BeforeShowBillFormEvent(view, parameter);
            for (IFormPlugin plugin : plugins(view)) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(before);
                }
            }
            if (!before.isCancel()) {
                view.showForm(parameter);
            }
        }
    }

    /** The view closes: an F7 field gets the rows its picker returned; the parent's plug-ins get the data. */
    public static void close(FormView view) {
        views().remove(view.getPageId());
        Ui.show("closed", entityOf(view.getFormShowParameter()));
        IFormView parent = view.getParentView();
        Object[] field = pickers().remove(view.getPageId());
        if (field != null && parent != null && view.getReturnData() instanceof ListSelectedRowCollection) {
            List<Object> pks = List.of(((ListSelectedRowCollection) view.getReturnData()).getPrimaryKeyValues());
            boolean many = fieldProperty(parent.getModel().getDataEntityType(), (String) field[0]) instanceof MulBasedataProp;
            parent.getModel().setValue((String) field[0], many ? pks : pks.isEmpty() ? null : pks.get(0), (int) field[1]);
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData());
            for (IFormPlugin plugin : plugins(parent)) {
                if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    public static void confirm(FormView view, String message, ConfirmCallBackListener listener) {
        Ui.show("confirm", message);
        if (listener != null) {
            confirms().add(new Object[]{view, listener});
        }
    }

    /** The user answers the confirm shown last. */
    public static void answer(MessageBoxResult result) {
        List<Object[]> pending = confirms();
        if (pending.isEmpty()) {
            throw new IllegalStateException("no confirm to answer");
        }
        Object[] confirm = pending.remove(pending.size() - 1);
        FormView view = (FormView) confirm[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        for (IFormPlugin plugin : plugins(view)) {
            if (listener.getClassName() == null || listener.getClassName().equals(plugin.getClass().getName())) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** Asks every running progress bar of the open views for the progress, once. */
    public static boolean pumpProgress() {
        boolean any = false;
        for (IFormView view : opened()) {
            for (Control control : ((FormView) view).getControls()) {
                if (control instanceof ProgressBar && ((ProgressBar) control).isRunning()) {
                    any = true;
                    ((ProgressBar) control).fireProgress();
                }
            }
        }
        return any;
    }
}
