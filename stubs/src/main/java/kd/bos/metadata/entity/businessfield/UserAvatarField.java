// Stand-in of the host platform's API: a user avatar field of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<Object> {
}
