// Stand-in of the host platform's API: a print count field of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<Object> {
}
