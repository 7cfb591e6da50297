// Stand-in of the host platform's API: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
