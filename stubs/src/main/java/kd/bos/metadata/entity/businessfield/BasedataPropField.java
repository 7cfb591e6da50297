// Stand-in of the host platform's API: a field showing a property of a referenced base data of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
}
