// Stand-in of the host platform's API: a base data column of a filter scheme.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class SchemeBaseDataFilterColumn extends FilterColumn {
    private MainEntityType entityType;

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }
}
