/*
 * Turns a nested requires map for a bill entity into a comma-separated list of dotted field paths.
 * toPlainRequires first passes the caller's map through filterRequires, which keeps only keys that
 * match entity properties and lets each property's Setter write its entry into a fresh map.
 * innerPlainRequires then walks that filtered map recursively, following entry and basedata
 * properties into their child types and prefixing each key with its parent path. Setter failures
 * surface as RiccBizException.
 */
package kd.sys.ricc.common.util.setter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * A util we used to flatten a N-level requires map.
 */
public class SQLUtil {
    private SQLUtil() {
    }

    /**
     * Generate plain requires when the requires is a map contains sub-entity.
     *
     * @param entity   the bill number
     * @param parent   the parent property key.
     * @param requires the property keys.
     * @return the plain format requires.
     * @throws kd.sys.ricc.exception.RiccBizException if any Exception occurs.
     */
    public static String toPlainRequires(String entity, String parent,
                                         Map<String, Object> requires) {
        Map<String, Object> dbRequires = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        filterRequires(entityType, dbRequires, requires);
        // Example: with parent null and requires {name:1, org:{number:1}}, where org is a basedata
        // property, the set holds "name", "org.number" and "org.id". The order in the joined
        // string follows HashSet iteration and is not fixed.
        Set<?> set = innerPlainRequires(entityType, parent, dbRequires);
        return StringUtils.join(set, ",");
    }

    /**
     * A key is silently dropped when it has no matching property, or when its property is neither
     * an entry passing isEntryProp nor has an alias for which D.s returns non-null. Any exception
     * from creating or running a setter is rethrown as RiccBizException, naming the field and the
     * cause detail.
     */
    public static void filterRequires(IDataEntityType type,
                                      Map<String, Object> dbRequires, Map<String, Object> requires) {
        DataEntityPropertyCollection properties = type.getProperties();
        for (String name : requires.keySet()) {
            IDataEntityProperty property = (IDataEntityProperty) properties.get(name);
            if (property != null && (isEntryProp(property) || D.s(property.getAlias()) != null)) {
                try {
                    Setter setter = PropSetterFactory.createSetter(property);
                    setter.setRequiresMap(name, dbRequires, requires);
                } catch (Exception e) {
                    String text = String
                            .format(ResManager.loadKDString("字段“%1$s”的取数设置不符合要求，原因：%2$s",
                                    "SQLUtil_5", "sys-ricc-common"), name,
                                    CommonUtil.getExceptionDetailInfo(e));
                    throw new RiccBizException(text, e);
                }
            }
        }
    }

    /**
     * True only for an EntryProp whose row type's alias gives a non-null result from D.s.
     */
    private static boolean isEntryProp(IDataEntityProperty property) {
        return property instanceof EntryProp
                && D.s(((EntryProp) property)
                .getDynamicCollectionItemPropertyType()
                .getAlias()) != null;
    }

    private static Set<String> innerPlainRequires(DynamicObjectType entityType,
                                                 String parent, Map<String, Object> requires) {
        Set<String> set = new HashSet<>();
        Iterator<Map.Entry<String, Object>> iterator = requires.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String field = entry.getKey();
            // Top-level keys keep their bare name; nested keys are joined to the parent path with
            // a dot.
            String fullField = parent == null ? field : parent + "." + field;
            Object value = entry.getValue();
            DynamicProperty property = entityType.getProperty(field);
            // Keys unknown to the current type are skipped without error.
            if (property != null) {
                if (property instanceof MulBasedataProp) {
                    setMulBaseDataRequires(property, set, fullField, value);
                } else if (!(value instanceof Map)
                        || property instanceof MuliLangTextProp) {
                    set.add(fullField);
                } else {
                    Map<String, Object> childRequires = (Map<String, Object>) value;
                    // The child's "id" is always requested so each nested object can be
                    // identified; this changes the child map in place.
                    childRequires.put("id", 1);
                    DynamicObjectType type = null;
                    if (property instanceof EntryProp) {
                        type = ((EntryProp) property)
                                .getDynamicCollectionItemPropertyType();
                    } else if (property instanceof BasedataProp) {
                        String name = ((BasedataProp) property)
                                .getDynamicComplexPropertyType().getName();
                        type = MetadataServiceHelper.getDataEntityType(name);
                    } else {
                        type = entityType;
                    }
                    set.addAll(innerPlainRequires(type, fullField, childRequires));
                }
            }
        }
        return set;
    }

    private static void setMulBaseDataRequires(DynamicProperty property,
                                              Set<String> set, String fullField, Object value) {
        // Multi-select basedata holds many values, so nested reference fields are rejected.
        if (value instanceof Map) {
            throw new RiccBizException(ResManager
                    .loadKDString("多选基础资料为多值，不支持取引用属性.",
                            "SQLUtil_6", "sys-ricc-common"));
        }
        // Attachments map to fpkid and fbasedataid, and other multi-select basedata to pkid and
        // fbasedataid.id; for example, "tags" gives "tags.pkid" and "tags.fbasedataid.id".
        if (property instanceof AttachmentProp) {
            set.add(fullField + ".fpkid");
            set.add(fullField + ".fbasedataid");
        } else {
            set.add(fullField + ".pkid");
            set.add(fullField + ".fbasedataid.id");
        }
    }
}
