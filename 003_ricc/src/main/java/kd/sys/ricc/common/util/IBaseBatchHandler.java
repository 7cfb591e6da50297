package kd.sys.ricc.common.util;

import java.util.List;

/**
 * 分批回调处理
 * @param <T> 需要批量处理的数据集
 */
@FunctionalInterface
public interface IBaseBatchHandler<T> {
    /**
     * 搜集完一批后再进行，需要批量进行的逻辑
     * @param ts 批量传入数据集
     */
    void handle(List<T> ts);
}
