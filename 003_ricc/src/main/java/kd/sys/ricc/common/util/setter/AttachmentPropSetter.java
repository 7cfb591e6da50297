/*
 * Handles attachment fields for the setter interface. Reading a value into a map is delegated to a
 * MulBasedataPropSetter built from the same attachment property. The schema describes the field as
 * ENTRIES of bd_attachment. Requirement maps accept only scalar selectors. Writing into an object
 * and copying by property value leave everything unchanged.
 */
package kd.sys.ricc.common.util.setter;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;

/**
 * 附件类型字段取值处理
 */
public class AttachmentPropSetter implements Setter{

	private AttachmentProp attachmentProp;
	
    private MulBasedataPropSetter setter;

    public AttachmentPropSetter(AttachmentProp attachmentProp) {
        this.attachmentProp = attachmentProp;
        // The delegate is built once here and reused for every setMapValue call.
        setter = new MulBasedataPropSetter(attachmentProp);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property,
                            DynamicObject obj) {
        setter.setMapValue(map, requires, property, obj);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("data_type", "ENTRIES");
        map.put("data_schema", "bd_attachment");
        // The field is nullable exactly when the attachment property is not marked as mandatory.
        map.put("is_nullable", !attachmentProp.isMustInput());
        map.put("label", ResManager.loadKDString("附件", "AttachmentPropSetter_4", "sys-ricc-common"));
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // A Map here means nested properties of the attachment were requested, and that throws;
        // any other value, including null, is copied into dbRequires unchanged.
        if(value instanceof Map){
            throw new KDBizException(String.format(ResManager.loadKDString("不支持苍穹附件字段%s引用属性取值，请将相关字段移除。如需同步附件，请配置集成方案字段映射实现。", "AttachmentPropSetter_5", "sys-ricc-common"),property));
        }
        dbRequires.put(property, value);
    }

    @Override
    public void setMapValByPropertyVal(Map<String, Object> targetMap, String propertyKey, Map<String, Object> propertyValueMap, Set<String> ignorePropertyKeySet) {
        // 附件字段不处理
    }
}
