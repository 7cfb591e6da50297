// Stand-in of the host platform's API: a data entity type made of dynamic properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
