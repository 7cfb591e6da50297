// Stand-in of the host platform's API: a flexible (auxiliary) property reference.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
