// Stand-in of the host platform's API: a DataSet grouped by fields, with aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet count(String alias);

    DataSet finish();
}
