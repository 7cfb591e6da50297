// Stand-in of the host platform's API: a filter condition as it is kept in text (JSON): the
// filter and its description.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private String exprDesc = "";
    private FilterCondition filterCondition = new FilterCondition();

    /** The condition as a user reads it. */
    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc == null ? "" : exprDesc;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
