// Stand-in of the host platform's API: the "multilanguagetext" rows of an entity, one per locale,
// each holding the text of every multi-language field in that locale.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new LocaleDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }

    /** The rows are read from the locale texts that the multi-language fields hold. */
    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject owner = (DynamicObject) dataEntity;
        DynamicObjectType itemType = getDynamicCollectionItemPropertyType();
        TreeSet<String> locales = new TreeSet<>();
        for (IDataEntityProperty field : itemType.getProperties()) {
            Object text = owner.getDataEntityType().getProperties().containsKey(field.getName())
                    ? owner.get(field.getName()) : null;
            if (text instanceof LocaleString) {
                locales.addAll(((LocaleString) text).keySet());
            }
        }
        DynamicObjectCollection rows = newCollection(owner);
        for (String locale : locales) {
            DynamicObject row = new DynamicObject(itemType);
            row.set("localeid", locale);
            for (IDataEntityProperty field : itemType.getProperties()) {
                Object text = "localeid".equals(field.getName()) ? null : owner.get(field.getName());
                if (text instanceof Map) {
                    row.set(field.getName(), ((Map<?, ?>) text).get(locale));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        throw new UnsupportedOperationException("DynamicLocaleProperty.setValue");
    }
}
