/*
 * Picks the Setter for a property by testing its runtime type against a fixed list, first match
 * wins, and falls back to GeneralValuePropSetter. Because the first match wins, a property that is
 * an instance of several listed types gets the setter of the earliest one. Moving a check, for
 * example putting ItemClassProp or FlexProp after BasedataProp, would change the setter chosen for
 * any property that is also a BasedataProp.
 */
package kd.sys.ricc.common.util.setter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class PropSetterFactory {
    /**
     * The private constructor leaves createSetter as the only way to use the class.
     */
    private PropSetterFactory(){}

    public static Setter createSetter(IDataEntityProperty property) {
        if (property instanceof ItemClassProp) {
            return new ItemClassPropSetter((ItemClassProp) property);
        }  else if (property instanceof FlexProp) {
            return new FlexPropSetter((FlexProp)property);
        } else if (property instanceof BasedataProp) {
            return new BasedataPropSetter((BasedataProp) property);
        } else if (property instanceof EntryProp) {
            return new EntryPropSetter((EntryProp) property);
        } else if (property instanceof AttachmentProp) {
            return new AttachmentPropSetter((AttachmentProp) property);
        } else if (property instanceof MulBasedataProp) {
            return new MulBasedataPropSetter((MulBasedataProp)property);
        } else if (property instanceof MuliLangTextProp) {
            return new MuliLangTextPropSetter((MuliLangTextProp)property);
        } else if (property instanceof DateTimeProp) {
            return new DateTimePropSetter((DateTimeProp)property);
        } else if (property instanceof DynamicLocaleProperty) {
            return new DynamicLocalePropertySetter(property);
        } else if (property instanceof BooleanProp) {
            // BooleanPropSetter is built without the property, unlike the other setters.
            return new BooleanPropSetter();
        } else if (property instanceof ComboProp) {
            return new ComboPropSetter((ComboProp) property);
        } else if(property instanceof FieldProp){
            return new FieldPropSetter((FieldProp) property);
        } else {
            // Any property that matches none of the listed types gets the general setter.
            return new GeneralValuePropSetter(property);
        }
    }
}
