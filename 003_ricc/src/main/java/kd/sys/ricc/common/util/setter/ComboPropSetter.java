/*
 * Moves combo field values unchanged between objects and maps, and describes the field as an ENUM.
 * The ENUM's constants are built from the property's combo items. Its schema id is produced by
 * IscUtil.mur32 from the parent entity name joined to the property name, so the same combo under
 * another parent gets its own id.
 */
package kd.sys.ricc.common.util.setter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.sys.ricc.common.util.IscUtil;

public class ComboPropSetter implements Setter {
    private ComboProp comboProp;
    public ComboPropSetter(ComboProp comboProp) {
        this.comboProp = comboProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        List<ValueMapItem> vItems = comboProp.getComboItems();
        Map<String,Object> constantMap = new HashMap<>();
        Iterator<ValueMapItem> iterator = vItems.iterator();
        while (iterator.hasNext()){
            ValueMapItem item = iterator.next();
            // Items that are null, or whose name gives null through D.s, are left out; if two
            // items share a name, the later item's value replaces the earlier one in the
            // name-to-value map.
            if(item==null || D.s(item.getName())==null){
                continue;
            }
            constantMap.put(D.s(item.getName()),item.getValue());
        }
        map.put("data_type","ENUM");
        // For example, parent "bd_x" and property "status" give the input "bd_x.status".
        map.put("data_schema", IscUtil.mur32(parentEntityName+"."+comboProp.getName()));
        map.put("consts",constantMap);
        map.put("is_nullable", !comboProp.isMustInput());
        map.put("label", comboProp.getDisplayName().toString());
    }

    /**
     * @param targetMap            targetMap
     * @param propertyKey          propertyKey
     * @param propertyValueMap     propertyValueMap
     * @param ignorePropertyKeySet ignorePropertyKeySet
     */
    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        // Copied without checking against the combo items; a missing key produces a null entry.
        targetMap.put(propertyKey, propertyValueMap.get(propertyKey));
    }
}
