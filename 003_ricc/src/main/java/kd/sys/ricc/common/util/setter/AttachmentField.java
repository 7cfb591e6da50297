/*
 * Exposes the fixed name "FIELD" both as a constant and through getName.
 */
package kd.sys.ricc.common.util.setter;

public class AttachmentField {

    public static final String FIELD_STR = "FIELD";

    public String getName(){
        return FIELD_STR;
    }
}
