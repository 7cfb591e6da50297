/*
 * Rebuilds the data-summary table: it deletes every existing ricc_datasummary row, then counts the
 * records behind each enabled configuration item and saves one summary row per item. Counting runs
 * item by item: getConfigCollection supplies the enabled items, getConfigCount counts each one,
 * and the four-argument buildOneDataSummary turns the result into a row. An item whose count query
 * throws gets no row; the others are still saved. Exceptions from the delete or the save reach
 * realExecute and are rethrown as RiccBizException.
 */
package kd.sys.ricc.business.datasummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 计算各配置项数据总数
 */
public class DataSummaryTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(DataSummaryTask.class);

    /**
     * The alias entityid is the key that buildOneDataSummary reads back for the entity to count.
     */
    private static final String SELECT_CONFIG_ITEM_FIELDS = "id,number,name,rightpage.number as entityid,configtype";
    /**
     * A single ORM instance per task object, shared by every getConfigCount call in a run.
     */
    private ORM orm = ORM.create();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> paramMap) {
        // The guard key is checked and set before the table is cleared, so a second concurrent run
        // returns early instead of deleting rows the first run is still writing.
        // 判断同时只能有一个后台执行
        if (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
            logger.info("后台更新配置数据统计任务已经在执行了，暂不执行。");
            return;
        }
        try {
            TaskSerailHelper.putTaskKey("ricc_data_summary_task");

            // 清空上一次计算的内容
            DeleteServiceHelper.delete("ricc_datasummary", null);

            // 计算所有配置项目
            calculateAndSaveConfigCount();

        } catch (Exception e) {
            // The guard key is still released by the finally block below before this exception
            // leaves the method.
            throw new RiccBizException("ricc_data_summary calculate error。", e);
        } finally {
            // The key is always removed, even after a failure, so a later run is not blocked; a
            // run that found the key already set has returned before and leaves it to its holder.
            TaskSerailHelper.taskKeyDelete("ricc_data_summary_task");
        }
    }

    // 计算并保存配置项的数据量
    private void calculateAndSaveConfigCount() {
        DynamicObject[] dataSummary = buildOneDataSummary();
        // All rows are written in one call, after every count has been taken, and this runs only
        // after the delete in realExecute has already cleared the table.
        SaveServiceHelper.save(dataSummary);
    }

    // 计算所有启用配置项的数据量，查询失败的配置项跳过
    private DynamicObject[] buildOneDataSummary() {
        DynamicObjectCollection needCountItems = getConfigCollection();
        // Sized to the number of enabled items, but the list can end up shorter because failed
        // items are skipped.
        List<DynamicObject> dataSummaryList = new ArrayList<>(needCountItems.size());
        for (DynamicObject oneCountItem : needCountItems) {
            String name = oneCountItem.getString("name");
            String number = oneCountItem.getString("number");
            String entityId = oneCountItem.getString("entityid");

            int count = getConfigCount(number, entityId);
            // -1 marks a failed query, which keeps it apart from a real count of 0; an item with
            // zero records still gets a row.
            if (count == -1) {
                continue;
            }
            String dataType = oneCountItem.getString("configtype");

            DynamicObject dataSummary = buildOneDataSummary(dataType, number, name, count);
            dataSummaryList.add(dataSummary);
        }
        return dataSummaryList.toArray(new DynamicObject[dataSummaryList.size()]);
    }

    // 查询需要处理的配置实体
    private DynamicObjectCollection getConfigCollection() {

        // Only items whose enable flag is the string "1" are counted.
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection needCountItems =
            QueryServiceHelper.query("ricc_configitems", SELECT_CONFIG_ITEM_FIELDS, qFilter.toArray());
        return needCountItems;
    }

    // 查询配置总数，失败时返回-1
    private int getConfigCount(String number, String entityId) {
        int count = -1;
        try {
            // The first argument is the item number with the prefix "ricc_count_", so number "abc"
            // gives "ricc_count_abc". entityId comes from rightpage.number, and the null filter
            // puts no condition on the count.
            count = orm.count("ricc_count_" + number, entityId, null);
        } catch (Exception e) {
            // The error is logged and swallowed, so one bad item does not abort the whole run.
            logger.error(String.format("查询编码[%s]，实体[%s]配置数据总数失败。", number, entityId), e);
        }
        return count;
    }

    // 制造单个DynamicObject
    private DynamicObject buildOneDataSummary(String dataType, String number, String name, int count) {
        DynamicObject dataSummary = BusinessDataServiceHelper.newDynamicObject("ricc_datasummary");
        dataSummary.set("datatype", dataType);
        dataSummary.set("number", number);
        dataSummary.set("name", name);
        dataSummary.set("count", count);
        // Each row takes its own current time, so rows written in one run can differ by a few
        // milliseconds.
        dataSummary.set("updatetime", System.currentTimeMillis());
        return dataSummary;
    }
}
