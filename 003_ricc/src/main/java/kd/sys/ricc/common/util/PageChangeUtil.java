/*
 * Helper routines for a configuration form that reacts to the chosen page and entity. They set
 * page-type values on the form model, fill a key-field combo from entity runtime metadata, and
 * read operations, list toolbar items, bill parameters and the default status from platform
 * caches. getKeyFields filters entity items into a set of keys, maps them to entity properties in
 * property order, appends the primary key, then reorders the list through sortKeyFieldItems.
 * getItemInfo is the shared toolbar lookup behind isListHaveImportDataOp and itemIsHidden.
 * getNoSaveFieldsOrEntry relies on isDataBaseField, addSkipField and dealEntityField to list
 * fields that have no storage.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;

public class PageChangeUtil {

    /**
     * Throwing here blocks instantiation even through reflection, since every member is static.
     */
    private PageChangeUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Model field keys written by pageChangeEvent: PAGETYPE receives the page kind, and
     * CUSTOM_PAGE receives the list form id when that id is not one of the standard lists.
     */
    private static final String PAGETYPE = "pagetype";
    private static final String CUSTOM_PAGE = "custompage";

    /**
     * Control key of the combo that getKeyFields fills.
     */
    private static final String KEY_FIELDS = "keyfields";

    /**
     * Field read from the bill parameter object in getBillUniqueKeys.
     */
    private static final String BILL_UNIQUE_KEYS = "billuniquekeys";



    /**
     * Derives the page type from the selected page record. Clearing the selection clears PAGETYPE,
     * and a page without a list form config is treated as a dynamic form. The three standard list
     * form ids are written as they are, while any other id marks the page as custom and is stored
     * in CUSTOM_PAGE. For example, bos_treelist sets PAGETYPE to bos_treelist, while my_list sets
     * PAGETYPE to custom and CUSTOM_PAGE to my_list.
     */
    public static void pageChangeEvent(DynamicObject pageValue, IFormView view) {

        if (pageValue == null) {
            view.getModel().setValue(PAGETYPE, null);
            return;
        }
        String formId = pageValue.getString("number");
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        if (listFormConfig == null) {
            view.getModel().setValue(PAGETYPE, "bos_dynamicform");
            return ;
        }

        String pageTypeList = listFormConfig.getListFormId();
        if (pageTypeList.equals("bos_list") || pageTypeList.equals("bos_templatetreelist") || pageTypeList.equals("bos_treelist")) {
            view.getModel().setValue(PAGETYPE, pageTypeList);
        } else {
            view.getModel().setValue(PAGETYPE, "custom");
            view.getModel().setValue(CUSTOM_PAGE, pageTypeList);
        }

    }

    /**
     * Fills the key-field combo only for bill and base data forms. Other model types, or an entity
     * number with no form meta record, leave the combo untouched. Nothing is returned; the result
     * is written straight to the view's control.
     */
    public static void getKeyFields(IFormView view, String entityNumber) {
        QFilter qFilter = new QFilter("number", "=", entityNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", qFilter.toArray());

        if (obj != null) {
            String modelType = obj.getString("modeltype");
            if (!StringUtils.equals(modelType, "BillFormModel") && !StringUtils.equals(modelType, "BaseFormModel")) {
                return;
            }
            ComboEdit comboEdit = (ComboEdit) view.getControl(KEY_FIELDS);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ISimpleProperty property = entityType.getPrimaryKey();

            List<ComboItem> keyFieldItems = new ArrayList<>(10);

            // Runtime entity metadata supplies the field classes and import features that the
            // filter below checks.
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            Set<String> itemSet = new HashSet<>(16);

            // A field qualifies when it has a column name, is importable, and is not one of the
            // excluded kinds (check boxes, radios, pictures, attachments, flex fields and
            // similar). Qualifying fields contribute their item key to itemSet.
            entityItems.forEach(item -> {
                boolean valid = item instanceof Field;
                if (valid) {
                    Field<?> f = (Field<?>) item;
                    valid = (StringUtils.isNotBlank(f.getFieldName()))
                            && f.getFeatures().isImportable() && !(f instanceof CheckBoxField)
                            && !(f instanceof RadioField) && !(f instanceof RadioGroupField)
                            && !(f instanceof ModifierField) && !(f instanceof PictureField)
                            && !(f instanceof UserAvatarField) && !(f instanceof IconField)
                            && !(f instanceof AttachmentCountField) && !(f instanceof AttachmentField)
                            && !(f instanceof PrintCountField) && !(f instanceof FlexField);
                    if (valid) {
                        itemSet.add(item.getKey());
                    }
                    // Runs for every Field, qualified or not, because a date or time range field
                    // has separate column names on its start and end parts.
                    getDateAndTimeRangeField(itemSet, item, f);
                }
            });


            // Iterating entity properties rather than the set keeps property order and supplies
            // display names. Keys in the set with no property of the same name are dropped.
            for (IDataEntityProperty dataEntityProperty : entityType.getProperties()) {
                if (itemSet.contains(dataEntityProperty.getName())) {
                    keyFieldItems.add(new ComboItem(dataEntityProperty.getDisplayName(), dataEntityProperty.getName()));
                }
            }

            // The primary key is appended under a fixed localized label instead of its own display
            // name.
            if (property != null) {
                keyFieldItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "PageChangeUtil_1", "sys-ricc-common")), entityType.getPrimaryKey().getName()));
            }


            // An empty list leaves the combo's existing items in place.
            if (!keyFieldItems.isEmpty()) {
                sortKeyFieldItems(keyFieldItems, entityType);
                comboEdit.setComboItems(keyFieldItems);
            }


        }


    }

    /**
     * Adds the start and end keys of an importable date or time range field, each one only when
     * that part has a column name. For a DateRangeField with a start column but a blank end
     * column, only the start key is added.
     */
    public static void getDateAndTimeRangeField(Set<String> itemSet, EntityItem<?> item, Field<?> field) {
        if (item instanceof DateRangeField && field.getFeatures().isImportable()) {
            if (StringUtils.isNotBlank(((DateRangeField) item).getStartDateFieldName())) {
                itemSet.add(((DateRangeField) field).getStartDateFieldKey());
            }
            if (StringUtils.isNotBlank(((DateRangeField) item).getEndDateFieldName())) {
                itemSet.add(((DateRangeField) field).getEndDateFieldKey());
            }
        }

        if (item instanceof TimeRangeField && field.getFeatures().isImportable()) {
            if (StringUtils.isNotBlank(((TimeRangeField) item).getStartDateFieldName())) {
                itemSet.add(((TimeRangeField) field).getStartDateFieldKey());
            }
            if (StringUtils.isNotBlank(((TimeRangeField) item).getEndDateFieldName())) {
                itemSet.add(((TimeRangeField) field).getEndDateFieldKey());
            }
        }
    }




    /**
     * Returns null when no bill parameter object exists for the form id.
     */
    public static String getBillUniqueKeys(String billFormId){
        DynamicObject billObject = ParameterReader.getBillParameter(billFormId);
        if (billObject != null){
            return billObject.getString(BILL_UNIQUE_KEYS);
        }
        return null;
    }


    /**
     * Sorts in place by descending weight: primary key 10, main organization 9, billno and number
     * 8, everything else 0. List.sort is stable, so items of equal weight keep the property order
     * built by getKeyFields. For items [name, number, id, org], with id as the primary key and org
     * as the main organization, the result is [id, org, number, name].
     */
    public static void sortKeyFieldItems(List<ComboItem> keyFieldItems, MainEntityType entityType) {
        Map<String, Integer> sortMap = new HashMap<>(4);
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        if (primaryKey != null) {
            String pk = primaryKey.getName();
            sortMap.put(pk, 10);
        }
        sortMap.put("billno", 8);
        sortMap.put("number", 8);
        if (entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }
        keyFieldItems.sort((left, right) -> {
            String value1 = left.getValue();
            String value2 = right.getValue();
            // Subtracting the left weight from the right weight gives descending order. The
            // weights are small, so the difference cannot overflow.
            int result = sortMap.getOrDefault(value2, 0) - sortMap.getOrDefault(value1, 0);
            return result;
        });
    }


    /**
     * Scans the entity's operation maps and returns the key of the last operation whose type
     * matches. An empty string means nothing matched, and opType must be non-null because equals
     * is called on it.
     */
    public static String getOpKey(String entityNumber, String opType) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        String opKey = "";
        for (Map<String, Object> op : ops) {
            String type = (String) op.get("type");
            if (opType.equals(type)) {
                opKey = (String) op.get("key");
            }
        }
        return opKey;
    }


    /**
     * True when getItemInfo finds a toolbar item for itemKey. A missing item comes back as an
     * empty map, which gives false.
     */
    public static boolean isListHaveImportDataOp(String entityNumber, String itemKey) {
        boolean listHaveImportDataOp = false;
        Map<String, ?> itemInfo = getItemInfo(entityNumber, itemKey);
        if (itemInfo.size() > 0) {
            listHaveImportDataOp = true;
        }
        return listHaveImportDataOp;
    }


    /**
     * Searches the list toolbar. An item with drop entries matches when any entry's operationKey
     * equals itemKey, and the whole parent item is returned; in that case the parent's own opk is
     * not checked. An item without drop entries is matched by its opk. An empty toolbar or no
     * match yields an empty map rather than null, which the size checks in callers depend on.
     */
    public static Map<String, Object> getItemInfo(String entityNumber, String itemKey) {
        Map<String, Object> listToolBar = FormMetadataCache.getListToolBar(entityNumber);

        if (listToolBar.size() > 0) {
            List<Map<String, Object>> itemsList = (List<Map<String, Object>>) listToolBar.get("items");
            for (Map<String, Object> item : itemsList) {
                List<Map<String, String>> dropItemsList = (List<Map<String, String>>) item.get("items");
                if (dropItemsList != null) {
                    for (Map<String, String> dropItem : dropItemsList) {
                        String opk = dropItem.get("operationKey");
                        if (itemKey.equals(opk)) {
                            return item;
                        }
                    }
                } else {
                    String opk = (String) item.get("opk");
                    if (itemKey.equals(opk)) {
                        return item;
                    }
                }
            }
        }

        return new HashMap<>(2);
    }


    /**
     * An item counts as hidden only when it is found and its vi value is 0 or 10. A missing item
     * or a missing vi means not hidden.
     */
    public static boolean itemIsHidden(String entityNumber, String itemKey) {
        boolean isHidden = false;
        Map<String, ?> itemInfo = getItemInfo(entityNumber, itemKey);
        if (itemInfo.size() > 0) {
            Object itemVi = itemInfo.get("vi");
            if (itemVi != null) {
                // Unboxing requires vi to be stored as an Integer; any other type throws
                // ClassCastException.
                int itemViInt = (int) itemVi;
                if (itemViInt == 0 || itemViInt == 10) {
                    isHidden = true;
                }
            }
        }
        return isHidden;
    }

    /**
     * Builds a 、-separated list of display names for top-level entries without a table name and
     * for fields without a storage column. Child keys of such entries go into skipProp so their
     * fields are not reported again. This only filters fields reached after their entry, so it
     * depends on an entry coming before its fields in getItems order.
     */
    public static String getNoSaveFieldsOrEntry(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        StringBuilder noSaveFields = new StringBuilder();
        List<EntityItem<?>> entityFields = entityMetadata.getItems();
        Set<String> skipProp = new HashSet<>();
        for (EntityItem<?> entityField : entityFields) {
            if (isDataBaseField(entityField)) {
                if (entityField instanceof EntryEntity) {
                    String tableName = ((EntryEntity) entityField).getTableName();
                    if (StringUtils.isBlank(tableName)) {
                        addSkipField(skipProp, (EntryEntity) entityField);
                        noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
                    }
                    // An entry never reaches dealEntityField, whether or not it has a table.
                    continue;
                }
                if (!skipProp.contains(entityField.getKey())) {
                    dealEntityField(noSaveFields, entityField);
                }
            }

        }


        // Drops the trailing separator, so entries A and B give A、B.
        if (StringUtils.isNotBlank(noSaveFields)) {
            noSaveFields.delete(noSaveFields.length() - 1, noSaveFields.length());
        }
        return noSaveFields.toString();

    }

    /**
     * Reports a field according to its kind. A multi-basedata field is reported when its table
     * name is empty, and a date or time range field when either the start or the end column name
     * is empty. Any other field is reported when its column name is blank. The cast to Field holds
     * because the caller handles entries first and isDataBaseField admits only Fields besides
     * entries.
     */
    private static void dealEntityField(StringBuilder noSaveFields, EntityItem<?> entityField) {
        String fieldName = ((Field<?>) entityField).getFieldName();
        if (entityField instanceof MulBasedataField) {
            String tableName = ((MulBasedataField) entityField).getTableName();
            if (StringUtils.isEmpty(tableName)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (entityField instanceof DateRangeField) {
            String startKey = ((DateRangeField) entityField).getStartDateFieldName();
            String endKey = ((DateRangeField) entityField).getEndDateFieldName();
            if (StringUtils.isEmpty(startKey) || StringUtils.isEmpty(endKey)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (entityField instanceof TimeRangeField) {
            String startKey = ((TimeRangeField) entityField).getStartDateFieldName();
            String endKey = ((TimeRangeField) entityField).getEndDateFieldName();
            if (StringUtils.isEmpty(startKey) || StringUtils.isEmpty(endKey)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (StringUtils.isBlank(fieldName)) {
            noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
        }
    }

    /**
     * Collects the keys of the entry's fields and of fields one level down in nested entries. A
     * nested entry's own key is not added, and deeper levels are not walked.
     */
    private static void addSkipField(Set<String> skipProp, EntryEntity entityField) {
        for (EntityItem<?> entryField : entityField.getItems()) {
            if (entryField instanceof EntryEntity) {
                for (EntityItem<?> subEntryField : ((EntryEntity) entryField).getItems()) {
                    skipProp.add(subEntryField.getKey());
                }
            } else {
                skipProp.add(entryField.getKey());
            }
        }
    }

    /**
     * Accepts every Field except radio fields and basedata property fields, and accepts every
     * entry entity.
     */
    public static boolean isDataBaseField(EntityItem<?> entityItem) {
        return (entityItem instanceof Field && !(entityItem instanceof RadioField) && !(entityItem instanceof BasedataPropField)) || entityItem instanceof EntryEntity;
    }

    /**
     * True if any id in the comma-separated inherit path resolves to the base or bill template
     * number. A blank path gives false, and the loop keeps checking after a match.
     */
    public static boolean isExtendModel(FormMetadata formMetadata) {
        String inheritPath = formMetadata.getInheritPath();
        boolean isExtendBaseOrBill = false;
        if (StringUtils.isNotBlank(inheritPath)) {
            String[] parentIds = inheritPath.split(",");
            for (String parentId : parentIds) {
                String parentNumber = MetadataDao.getNumberById(parentId);
                if (StringUtils.equals(parentNumber, "bos_basetpl") || StringUtils.equals(parentNumber, "bos_billtpl")) {
                    isExtendBaseOrBill = true;
                }
            }
        }
        return isExtendBaseOrBill;
    }

    /**
     * Returns the runtime form's model type, except that a bill or base form whose id differs from
     * its entity id is reported as PCLayout. A BillFormModel form with id X bound to entity Y
     * yields PCLayout, while the form with id Y yields BillFormModel.
     */
    public static String getConfigItemPageType(String pageNumber) {
        AbstractMetadata metadata = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(pageNumber, MetaCategory.Form), MetaCategory.Form);
        String modelType = metadata.getModelType();
        if (metadata instanceof FormMetadata) {
            String formId = metadata.getId();
            String entityId = ((FormMetadata) metadata).getEntityId();
            boolean isPcLayout = (!formId.equals(entityId)) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType));
            if (isPcLayout) {
                return "PCLayout";
            }
        }
        return modelType;
    }

    /**
     * Turns the model's number and name into values for a copy. The name gets the shared suffix
     * from CommonConstant. The number gets _copy, with c_ added first when it is absent, so abc
     * becomes c_abc_copy and c_abc also becomes c_abc_copy.
     */
    public static void copyNumberAndName(IDataModel model) {
        String number = (String) model.getValue("number");
        String name = ((OrmLocaleValue) model.getValue("name")).getLocaleValue();
        String nameSuffix = CommonConstant.getNameSuffix();
        model.setValue("name", name + nameSuffix);
        if (!number.startsWith("c_")) {
            model.setValue("number", "c_" + number + "_copy");
        } else {
            model.setValue("number", number + "_copy");
        }
    }


    /**
     * Returns the display text for the default value of the bill status combo on bill or base
     * forms. The result is null when the model type differs, the entity is not a BillEntityType,
     * the entity has no bill status field, or that field has no default.
     */
    public static String getDefaultDataStatus(String modelType, String entityNumber) {
        String displayName = null;
        if (StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel")) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainEntityType instanceof BillEntityType) {
                BillEntityType dataEntityType = (BillEntityType) mainEntityType;
                String billStatusKey = dataEntityType.getBillStatus();
                if (billStatusKey != null) {
                    DynamicProperty property = dataEntityType.getProperty(billStatusKey);
                    if (property != null) {
                        Object billStatus = ((FieldProp) property).getDefValue();
                        if (billStatus != null) {
                            // The cast requires the bill status property to be a combo. The
                            // default's string form is passed to getItemByName.
                            ComboProp comboProp = (ComboProp) property;
                            displayName = comboProp.getItemByName(billStatus.toString());
                        }
                    }
                }
            }
        }
        return displayName;
    }
}
