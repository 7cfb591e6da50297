// Stand-in of the host platform's API: reads the rows a list shows: its entity's rows that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "*";
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, selectFields,
                filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && (limit < 0 || i < start + limit); i++) {
            DynamicObject row = all.get(i);
            page.add(row);
        }
        return page;
    }
}
