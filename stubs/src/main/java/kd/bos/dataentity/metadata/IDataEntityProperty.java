// Stand-in of the host platform's API: one property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
