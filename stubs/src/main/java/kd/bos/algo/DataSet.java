// Stand-in of the host platform's API: rows of a query that can be grouped and read once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
