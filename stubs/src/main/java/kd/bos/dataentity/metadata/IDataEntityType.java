// Stand-in of the host platform's API: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();
}
