// Stand-in of the host platform's API: a text field with one value per locale (a LocaleString).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    /** A map sets every locale; a plain text sets the current locale and keeps the others. */
    @Override
    public Object convert(DynamicObject owner, Object value) {
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
            return text;
        }
        Object old = owner.getRawValue(getName());
        if (old instanceof LocaleString) {
            text.putAll((LocaleString) old);
        }
        text.setLocaleValue(value == null ? null : value.toString());
        return text;
    }
}
