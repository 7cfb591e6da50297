// Stand-in of the host platform's API: reads form and entity metadata.
package kd.bos.metadata.dao;

import java.util.List;

import host.DataCenter;
import host.Definitions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A form's metadata is built from its entity definition (host.Definitions); its id is the id of the
 * bos_formmeta row with the form's number (an entity's that of its bos_entityobject row), else the
 * form id itself.
 */
public class MetadataDao {
    /**
     * Builds form and entity metadata on the fly from the host's entity definitions and its
     * bos_formmeta and bos_entityobject rows, rather than loading metadata saved by the platform's
     * designer, so a form holds just a root control and one control per entity property, and an id
     * that is neither a row nor a definition gives null.
     */
    static final String FORM_META = "bos_formmeta";
    static final String ENTITY_META = "bos_entityobject";

    private MetadataDao() {
    }

    /** The metadata id of a form number, null when the host knows no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        if (category == MetaCategory.Entity) {
            DynamicObject entity = row(ENTITY_META, "number", number);
            if (entity != null) {
                return entity.getString("id");
            }
        }
        DynamicObject form = row(FORM_META, "number", number);
        if (form != null) {
            return form.getString("id");
        }
        return Definitions.exists(number) ? number : null;
    }

    /** The form number of a metadata id, null when the host knows no such metadata. */
    public static String getNumberById(String id) {
        if (id == null) {
            return null;
        }
        DynamicObject form = find(FORM_META, id);
        if (form != null) {
            return form.getString("number");
        }
        DynamicObject entity = find(ENTITY_META, id);
        if (entity != null) {
            return entity.getString("number");
        }
        return Definitions.exists(id) ? id : null;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The metadata of the id; design and runtime metadata are the same in the host. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        String number = getNumberById(id);
        if (number == null) {
            return null;
        }
        DynamicObject form = find(FORM_META, id);
        String entityId = id;
        String entityNumber = number;
        if (form != null) {
            Object ref = form.get("basedatafield_id");
            if (!BasedataProp.isEmptyId(ref)) {
                entityId = ref.toString();
                DynamicObject entity = DataCenter.current().find(ENTITY_META, ref);
                entityNumber = entity == null ? number : entity.getString("number");
            }
        }
        if (category == MetaCategory.Entity) {
            return entityMetadata(id, entityNumber, form);
        }
        return formMetadata(id, Definitions.exists(number) ? number : entityNumber, entityId, form);
    }

    private static DynamicObject find(String entity, String id) {
        return Definitions.exists(entity) ? DataCenter.current().find(entity, id) : null;
    }

    private static DynamicObject row(String entity, String field, String value) {
        if (!Definitions.exists(entity)) {
            return null;
        }
        for (DynamicObject row : DataCenter.current().rows(entity)) {
            if (value.equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    private static void describe(AbstractMetadata meta, String id, MainEntityType type, DynamicObject form) {
        meta.setId(id);
        String modelType = form == null ? null : form.getString("modeltype");
        if (modelType == null || modelType.isEmpty()) {
            modelType = type instanceof BillEntityType ? "BillFormModel"
                    : type instanceof BasedataEntityType ? "BaseFormModel" : "DynamicFormModel";
        }
        meta.setModelType(modelType);
        meta.setInheritPath(form == null ? null : form.getString("inheritpath"));
    }

    private static EntityMetadata entityMetadata(String id, String number, DynamicObject form) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        EntityMetadata meta = new EntityMetadata();
        describe(meta, id, type, form);
        addItems(meta.getItems(), type, id);
        return meta;
    }

    private static void addItems(List<EntityItem<?>> items, DynamicObjectType type, String parentId) {
        ISimpleProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == pk || "seq".equals(property.getName()) || property instanceof DynamicLocaleProperty) {
                continue;
            }
            EntityItem<?> item = item((DynamicProperty) property);
            item.setId(property.getName());
            item.setKey(property.getName());
            item.setName(property.getDisplayName());
            item.setParentId(parentId);
            items.add(item);
            if (item instanceof EntryEntity) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                addItems(((EntryEntity) item).getItems(), rowType, item.getId());
                items.addAll(((EntryEntity) item).getItems());
            }
        }
    }

    /** The item kind that matches the property; every property of the host is saved. */
    private static EntityItem<?> item(DynamicProperty property) {
        if (property instanceof EntryProp) {
            EntryEntity entry = new EntryEntity();
            String table = ((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias();
            entry.setTableName(table == null ? property.getName() : table);
            return entry;
        }
        Field<?> field;
        if (property instanceof AttachmentProp) {
            field = new AttachmentField();
        } else if (property instanceof MulBasedataProp) {
            MulBasedataField mul = new MulBasedataField();
            mul.setTableName(property.getAlias());
            field = mul;
        } else if (property instanceof ComboProp) {
            ComboField combo = new ComboField();
            for (ValueMapItem value : ((ComboProp) property).getComboItems()) {
                combo.getItems().add(new ComboItem(value.getValue(), value.getName()));
            }
            field = combo;
        } else if (property instanceof BooleanProp) {
            field = new CheckBoxField();
        } else if (property instanceof FlexProp) {
            field = new FlexField();
        } else if (property instanceof ModifierProp) {
            field = new ModifierField();
        } else if (property instanceof BasedataProp) {
            field = new BasedataField();
        } else {
            // Any other property, including a date range, picture or radio one, becomes a plain
            // Field here, whereas the platform's metadata keeps the field type chosen in the
            // designer.
            field = new Field<Object>();
        }
        field.setFieldName(property.getAlias());
        return field;
    }

    /**
     * None of the panels, toolbars or plug-ins a designed form may have appear here: each control
     * hangs under the root or under its entry's container, and a missing display name falls back
     * to the key.
     */
    private static FormMetadata formMetadata(String id, String number, String entityId, DynamicObject form) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        FormMetadata meta = new FormMetadata();
        describe(meta, id, type, form);
        meta.setEntityId(entityId);
        FormAp root = new FormAp();
        root.setId(id);
        root.setKey(type.getName());
        root.setName(type.getDisplayName());
        meta.getItems().add(root);
        EntityMetadata entity = new EntityMetadata();
        addItems(entity.getItems(), type, id);
        for (EntityItem<?> item : entity.getItems()) {
            ControlAp<?> ap;
            if (item instanceof Field) {
                FieldAp fieldAp = new FieldAp();
                fieldAp.setFieldId(item.getId());
                ap = fieldAp;
            } else {
                ap = new ContainerAp<Object>();
            }
            ap.setId(item.getId());
            ap.setKey(item.getKey());
            ap.setName(item.getName() == null ? new LocaleString(item.getKey()) : item.getName());
            ap.setParentId(item.getParentId());
            meta.getItems().add(ap);
        }
        meta.createIndex();
        return meta;
    }
}
