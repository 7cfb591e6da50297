// Part of the stand-in of the host platform (the host engine behind the kd.bos.* stand-in).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;

/**
 * The host's entity and form definitions: one JSON file per form id, forms/&lt;id&gt;.json on the
 * class path. "fields" maps each field key to its kind ("text", "mltext", "combo A,B",
 * "boolean", "integer", "long", "decimal", "date", "basedata &lt;entity&gt;",
 * "mulbasedata &lt;entity&gt;", "attachment", "itemclass &lt;typefield&gt;", "flex &lt;entity&gt;", "creator", "modifier",
 * "createdate", "modifydate"; "=value" at the end gives a default), or to an
 * object of fields for an entry. Every type but a dynamic form's (no data of its own) gets a primary key "id" (long unless
 * declared) and every entry row a "seq". "type" is bill, basedata, base or dynamic; "table", "app", "name",
 * "formPlugins", "listPlugins", "operations" and "columns" (see Tables) describe the form; a layout names its form's "entity".
 */
public final class Definitions {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Definitions() {
    }

    /** Metadata of a form that the host is given (a scenario's business forms), in the file format. */
    private static final Map<String, JSONObject> GIVEN = new ConcurrentHashMap<>();
    /** The definition files read so far. */
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

    public static void register(String formId, JSONObject definition) {
        GIVEN.put(formId, definition);
        TYPES.remove(formId);
    }

    public static boolean exists(String formId) {
        return formId != null && (TYPES.containsKey(formId) || GIVEN.containsKey(formId)
                || Definitions.class.getResource(path(formId)) != null);
    }

    public static JSONObject definition(String formId) {
        if (!exists(formId)) {
            throw new KDBizException(String.format("实体 %s 的元数据不存在。", formId));
        }
        if (GIVEN.containsKey(formId)) {
            return GIVEN.get(formId);
        }
        return FILES.computeIfAbsent(formId, Definitions::read);
    }

    private static JSONObject read(String formId) {
        try (InputStream in = Definitions.class.getResourceAsStream(path(formId))) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String path(String formId) {
        return "/forms/" + formId + ".json";
    }

    public static MainEntityType entity(String formId) {
        MainEntityType type = TYPES.get(formId);
        if (type == null) {
            type = build(formId, definition(formId));
            TYPES.putIfAbsent(formId, type);
            type = TYPES.get(formId);
        }
        return type;
    }

    private static MainEntityType build(String formId, JSONObject def) {
        String kind = def.getString("type");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(formId)
                : "basedata".equals(kind) ? new BasedataEntityType(formId) : new MainEntityType(formId);
        type.setDisplayName(new LocaleString(def.getString("name") == null ? formId : def.getString("name")));
        type.setAlias(def.getString("table"));
        type.setAppId(def.getString("app"));
        type.getDefinition().putAll(def);
        addStrings(type.getFormPlugins(), def, "formPlugins");
        addStrings(type.getListPlugins(), def, "listPlugins");
        JSONObject operations = def.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, op) -> type.getOperations().put(key, (JSONObject) op));
        }
        addFields(type, def.getJSONObject("fields"), !"dynamic".equals(kind));
        return type;
    }

    private static void addStrings(List<String> target, JSONObject def, String key) {
        if (def.getJSONArray(key) != null) {
            target.addAll(def.getJSONArray(key).toJavaList(String.class));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean keyed) {
        JSONObject own = fields == null ? new JSONObject() : fields;
        if (keyed) {
            FieldProp id = new FieldProp("id", "text".equals(own.get("id")) ? String.class : Long.class);
            id.setPrimaryKey(true);
            type.addProperty(id);
        }
        if (type instanceof EntryType) {
            type.addProperty(new FieldProp("seq", Integer.class));
        }
        List<String> localeFields = new ArrayList<>();
        for (Map.Entry<String, Object> field : own.entrySet()) {
            if ("id".equals(field.getKey())) {
                continue;
            }
            DynamicProperty property;
            if (field.getValue() instanceof JSONObject) {
                EntryType rowType = new EntryType(field.getKey());
                addFields(rowType, (JSONObject) field.getValue(), true);
                EntryProp entry = type instanceof EntryType ? new SubEntryProp() : new EntryProp();
                entry.setItemType(rowType);
                property = entry;
            } else {
                String[] spec = field.getValue().toString().split("=", 2);
                property = field(spec[0]);
                if (spec.length > 1 && property instanceof FieldProp) {
                    ((FieldProp) property).setDefValue(spec[1]);
                }
                if (property instanceof MuliLangTextProp) {
                    localeFields.add(field.getKey());
                }
            }
            property.setName(field.getKey());
            type.addProperty(property);
            addRefId(type, property);
        }
        if (!localeFields.isEmpty()) {
            DynamicObjectType rowType = new DynamicObjectType("multilanguagetext");
            rowType.addProperty(new FieldProp("localeid", String.class));
            localeFields.forEach(name -> rowType.addProperty(new FieldProp(name, String.class)));
            DynamicLocaleProperty locales = new DynamicLocaleProperty();
            locales.setName("multilanguagetext");
            locales.setItemType(rowType);
            type.addProperty(locales);
        }
    }

    private static DynamicProperty field(String spec) {
        String[] parts = spec.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "text":
                return new FieldProp(null, String.class);
            case "mltext":
                return new MuliLangTextProp();
            case "combo":
                ComboProp combo = new ComboProp();
                if (arg != null) {
                    for (String value : arg.split(",")) {
                        combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(value)));
                    }
                }
                return combo;
            case "boolean":
                return new BooleanProp();
            case "integer":
                return new FieldProp(null, Integer.class);
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateTimeProp();
            case "basedata":
                return basedata(new BasedataProp(), arg);
            case "flex":
                return basedata(new FlexProp(), arg);
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(arg);
                return itemClass;
            case "mulbasedata":
                return mulBasedata(new MulBasedataProp(), arg);
            case "attachment":
                return mulBasedata(new AttachmentProp(), "bd_attachment");
            case "creator":
                return new CreaterProp();
            case "modifier":
                return new ModifierProp();
            case "createdate":
                return new CreateDateProp();
            case "modifydate":
                return new ModifyDateProp();
            default:
                throw new IllegalArgumentException("unknown field kind: " + spec);
        }
    }

    /** A reference field's id is also a property of its own, "field_id", as the platform's types have it. */
    private static void addRefId(DynamicObjectType type, DynamicProperty property) {
        if (property instanceof BasedataProp) {
            type.addProperty(new RefIdProp((BasedataProp) property));
        }
    }

    /** The "field_id" property: reads and writes the id that the reference field holds. */
    private static final class RefIdProp extends DynamicSimpleProperty {
        private final BasedataProp ref;

        RefIdProp(BasedataProp ref) {
            this.ref = ref;
            setName(ref.getName() + "_id");
        }

        @Override
        public Class<?> getPropertyType() {
            IDataEntityProperty pk = Definitions.exists(ref.getBaseEntityId()) ? ref.getRefIdProp() : null;
            return pk == null ? Long.class : pk.getPropertyType();
        }

        @Override
        public Object newDefaultValue(DynamicObject owner) {
            return null;
        }

        @Override
        public Object getValue(Object dataEntity) {
            return ref.getRefId((DynamicObject) dataEntity);
        }

        /** A blank text id is the empty id of a text key, kept as "" (a reference to nothing). */
        @Override
        public void setValue(Object dataEntity, Object value) {
            if (value instanceof String && ((String) value).trim().isEmpty()) {
                ((DynamicObject) dataEntity).setRawValue(ref.getName(), "");
            } else {
                ref.setValue(dataEntity, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        }
    }

    private static BasedataProp basedata(BasedataProp prop, String entity) {
        prop.setBaseEntityId(entity);
        return prop;
    }

    private static MulBasedataProp mulBasedata(MulBasedataProp prop, String entity) {
        prop.setBaseEntityId(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity + "_rows");
        FieldProp id = new FieldProp("pkid", Long.class);
        id.setAlias("FPKID");
        id.setPrimaryKey(true);
        rowType.addProperty(id);
        BasedataProp ref = basedata(new BasedataProp(), entity);
        ref.setName("fbasedataid");
        rowType.addProperty(ref);
        addRefId(rowType, ref);
        prop.setItemType(rowType);
        return prop;
    }

    /** The form ids of the definitions the host was given. */
    static java.util.Set<String> given() {
        return GIVEN.keySet();
    }
}
