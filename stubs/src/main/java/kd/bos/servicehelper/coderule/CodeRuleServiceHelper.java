// Stand-in of the host platform's API: code rules, which give new objects their numbers.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.DataCenter;
import host.Definitions;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;

/**
 * A rule is a bos_coderule row: "bizobjectid" names the entity it numbers, "enable" switches it,
 * and its "ruleentry" rows build the number in order. An entry's "attributetype" is "16" for the
 * serial number ("length" digits, zero padded, starting at "initial", counting by "step"), "2" for
 * the current date in the "value" pattern, "3" for the value of the object's field named by
 * "value", anything else for the constant text "value". Serials are counted per rule and per text
 * of the other entries (the "sort item value") in bos_coderule_maxserial rows of the data center,
 * so each data center numbers on its own.
 */
public class CodeRuleServiceHelper {
    static final String RULE = "bos_coderule";
    static final String MAX_SERIAL = "bos_coderule_maxserial";
    private static final String SERIAL = "16";
    private static final String DATE = "2";
    private static final String FIELD = "3";

    private CodeRuleServiceHelper() {
    }

    /** The next number for the object by the enabled rule of its entity; null when there is none. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        DynamicObject rule = ruleOf(entityNumber);
        if (rule == null) {
            return null;
        }
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("ruleentry");
        List<String> parts = new ArrayList<>();
        StringBuilder sortItem = new StringBuilder();
        DynamicObject serialEntry = null;
        for (DynamicObject entry : entries) {
            String type = entry.getString("attributetype");
            if (SERIAL.equals(type)) {
                serialEntry = entry;
                parts.add(null);
                continue;
            }
            String part = text(type, entry.getString("value"), dataEntity);
            parts.add(part);
            sortItem.append(part);
        }
        StringBuilder number = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                long serial = nextSerial(rule.getString("id"), sortItem.toString(), serialEntry);
                String digits = String.valueOf(serial);
                for (int i = digits.length(); i < serialEntry.getInt("length"); i++) {
                    number.append('0');
                }
                number.append(digits);
            } else {
                number.append(part);
            }
        }
        return number.toString();
    }

    private static String text(String type, String value, DynamicObject dataEntity) {
        if (DATE.equals(type)) {
            return new SimpleDateFormat(value == null || value.isEmpty() ? "yyyyMMdd" : value).format(new Date());
        }
        if (FIELD.equals(type)) {
            if (dataEntity == null || value == null || !dataEntity.containsProperty(value)) {
                return "";
            }
            Object field = dataEntity.get(value);
            if (field instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) field;
                field = ref.containsProperty("number") ? ref.getString("number") : ref.getPkValue();
            }
            return field == null ? "" : field.toString();
        }
        return value == null ? "" : value;
    }

    static DynamicObject ruleOf(String entityNumber) {
        if (!Definitions.exists(RULE)) {
            return null;
        }
        for (DynamicObject rule : DataCenter.current().rows(RULE)) {
            if (entityNumber.equals(rule.getString("bizobjectid")) && rule.getBoolean("enable")) {
                return rule;
            }
        }
        return null;
    }

    private static long nextSerial(String ruleId, String sortItemValue, DynamicObject entry) {
        DataCenter dc = DataCenter.current();
        synchronized (dc) {
            DynamicObject counter = maxSerial(ruleId, sortItemValue);
            int step = Math.max(1, entry.getInt("step"));
            long serial;
            if (counter == null) {
                counter = EntityMetadataCache.getDataEntityType(MAX_SERIAL).createInstance();
                counter.set("coderuleid", ruleId);
                counter.set("sortitemvalue", sortItemValue);
                serial = Math.max(1, entry.getInt("initial"));
            } else {
                int counterStep = counter.getInt("step");
                serial = counter.getLong("maxserial") + (counterStep > 0 ? counterStep : step);
            }
            counter.set("maxserial", serial);
            dc.save(counter);
            return serial;
        }
    }

    static DynamicObject maxSerial(String ruleId, String sortItemValue) {
        for (DynamicObject row : DataCenter.current().rows(MAX_SERIAL)) {
            if (ruleId.equals(row.getString("coderuleid")) && sortItemValue.equals(row.getString("sortitemvalue"))) {
                return row;
            }
        }
        return null;
    }

    /** The rules (as data lines for a package's preinsdata folder), one file per rule. */
    public static List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> ruleIds) {
        List<CoderuleFile> files = new ArrayList<>();
        DcJsonSerializer serializer = new DcJsonSerializer(binder());
        for (String id : ruleIds) {
            DynamicObject rule = DataCenter.current().find(RULE, id);
            if (rule != null) {
                List<String> lines = new ArrayList<>();
                lines.add(serializer.serializeToString(rule, null));
                files.add(new CoderuleFile(RULE + "_" + rule.getString("number"), lines));
            }
        }
        return files;
    }

    /** The rules of the entities whose forms (bos_formmeta) belong to the apps. */
    public static List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        if (!Definitions.exists(RULE)) {
            return rules;
        }
        for (DynamicObject rule : DataCenter.current().rows(RULE)) {
            String appId = appOf(rule.getString("bizobjectid"));
            if (appId != null && appIds.contains(appId)) {
                rules.add(new CodeRuleInfo(rule.getString("id"), rule.getLocaleString("name").getLocaleValue()));
            }
        }
        return rules;
    }

    private static String appOf(String formNumber) {
        for (DynamicObject form : DataCenter.current().rows("bos_formmeta")) {
            if (formNumber != null && formNumber.equals(form.getString("number"))) {
                return form.getString("bizappid");
            }
        }
        return null;
    }

    private static DynamicObjectSerializationBinder binder() {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(EntityMetadataCache.getDataEntityType(RULE));
        binder.setSerializeDefaultValue(true);
        return binder;
    }
}
