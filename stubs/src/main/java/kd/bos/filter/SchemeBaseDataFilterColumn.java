// Stand-in of the host platform's API: a base data column of a filter scheme.
package kd.bos.filter;

public class SchemeBaseDataFilterColumn extends FilterColumn {
    public SchemeBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
