// Stand-in of the host platform's API: builds QFilters from a filter condition on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Throws; the platform builds the filter.
     */
    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter");
    }

    public QFilter getQFilter() {
        throw new UnsupportedOperationException("FilterBuilder.getQFilter");
    }
}
