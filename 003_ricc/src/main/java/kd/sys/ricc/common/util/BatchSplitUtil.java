/*
 * Splits a list into consecutive chunks of at most a given size and can pass each chunk in turn to
 * a handler. The chunks are subList views of the source list, so the source must stay structurally
 * unchanged while they are in use.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

public class BatchSplitUtil {

    /**
     * Used whenever a caller passes a batch size of zero or below.
     */
    private static final int DEFAULT_LIMIT = 1000;


    /**
     * Chunks are handed over in list order on the calling thread; an empty source still produces
     * one empty chunk, so the handler runs once.
     */
    public  static <T> void handle(List<T> srcList, int batchSize, IBaseBatchHandler handler) {
        List<List<T>> partitionList = splitBatch(srcList, batchSize);
        for (List<T> list : partitionList) {
            handler.handle(list);
        }
    }

    public static <T> List<List<T>> splitBatch(List<T> selectedRows, int billBatchSize) {
        if (billBatchSize <= 0) {
            billBatchSize = DEFAULT_LIMIT;
        }
        int selectedSize = selectedRows.size();
        List<List<T>> selectedRowsGroups = new ArrayList<>(1);
        if (selectedSize <= billBatchSize) {
            selectedRowsGroups.add(selectedRows.subList(0, selectedSize));
        } else {
            int subBatchAllCount = 0;
            while (subBatchAllCount < selectedSize) {
                // With 2500 items and size 1000 the bounds are 0–1000, 1000–2000 and 2000–2500;
                // Math.min keeps the last chunk inside the list.
                List<T> subSelectedRows = selectedRows.subList(subBatchAllCount, Math.min(billBatchSize + subBatchAllCount, selectedSize));
                subBatchAllCount += subSelectedRows.size();
                selectedRowsGroups.add(subSelectedRows);
            }
        }
        return selectedRowsGroups;
    }

    @FunctionalInterface
    public interface IBaseBatchHandler<T> {
        public void handle(List<T> items);
    }
}
