/*
 * Exports the records of one entity to a JSON file, and imports such a file back, saving its
 * records in batches inside transactions. On export, exportPacket loads the selected rows, or
 * every row matching the custom filter, one batch at a time. getDataMap turns each record into a
 * map that holds its plain field values under "data" and its referenced base data under "bd", plus
 * one section per entry. These maps are keyed by record id, an "entityType" entry is added, and
 * the whole map is written to one file. On import, importPacket reads that file through the
 * attachment file service and strips "entityType". batchProcess then walks the remaining ids in
 * batches: batchImport matches each record to an existing one by key fields or id, fills it
 * through JsonImportHelper and saves it with the chosen BatchSaveType. Protected hooks let
 * subclasses change the batch sizes, key fields, transaction propagation and save type, and add
 * work around each batch.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * json动态序列化方式子包
 *
 */
public class JsonDataPacketImpl implements ISubDataPacket {
    /**
     * Position of the number inside the four-element array that getBdPropertiesMap writes for a
     * single base data field: [base entity id, number field name, primary key, number].
     * getDataUniqueStr and getPropValueFromDataMap read this slot to match records by key field.
     */
    public static final Integer NUMBER_VAL_INDEX = 3;
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);
    /**
     * 批量处理的大小
     */
    private static final int BATCH_SIZE = 3000;
    /**
     * 内容
     */
    private static final String CONTENT = "content";
    /**
     * 要求的基础资料关键字段
     */
    private static final String NUMBER_FIELD = "numberField";
    /**
     * 文件名后缀
     */
    private static final String FILE_SUFFEX_JSON = ".json";

    /**
     * A null input returns a new, untouched output object. With no rows selected, every row
     * matching the custom filters is exported, and no selected-info listing is built. The file is
     * named after the current time in milliseconds with a ".json" suffix and written under the
     * input's local path. The output carries that path only when the write succeeds.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if (sdpInputParams == null) {
            return sdpOutputParams;
        }
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        Map<String, Object> custParam = sdpInputParams.getParam();
        String entityName = (String) custParam.get("entityname");
        // 实体类型
        String entityNumber = getEntityNumber(custParam);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean isAllExport = false;
        // An empty selection means a full export. isAllExport then suppresses the per-record
        // listing that getSelectedInfo would otherwise build.
        if (selectRows.isEmpty()) {
            // there are no selected datas,so query all datas
            logger.info("json动态序列化方式批量导出数据开始");
            String filters = getFilters(custParam);
            selectRows = CommonQuery.getAllSelectDatas(entityNumber, filters);
            isAllExport = true;
        }
        int totalSize = selectRows.size();
        logger.info("json动态序列化方式导出数据,总数：" + totalSize);
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Each list returned here is loaded and serialized separately in the loop below, rather
        // than all records at once.
        List<List<ListSelectedRow>> spitBatchList = BatchSplitUtil.splitBatch(selectRows, getExportBatchSize());
        StringBuilder stringBuilder = new StringBuilder();
        // Header of the selected-info text. getSelectedInfo appends one line per exported record
        // below it, and it is only used when rows were selected explicitly.
        stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        // Sized for one entry per record plus the "entityType" key that is added after the loop.
        HashMap<String, Object> contentMap = new HashMap<>(totalSize + 1);
        if (!selectRows.isEmpty()) {
            int orderNum = 0;
            int completeCountStart = 0;
            // 分批导出
            for (List<ListSelectedRow> oneBatchList : spitBatchList) {
                // Primary keys of this batch, in row order, are what
                // BusinessDataServiceHelper.load needs to fetch full records.
                Object[] ids = new Object[oneBatchList.size()];
                for (int j = 0; j < oneBatchList.size(); j++) {
                    ids[j] = oneBatchList.get(j).getPrimaryKeyValue();
                }
                DynamicObject[] dyos = BusinessDataServiceHelper.load(ids, entityType);
                // completeCountStart is passed in so that progress keeps counting across batches
                // instead of restarting at zero for each batch.
                Map<String, Object> oneSplitContentMap = getDataMap(dyos, addPacketProgress, totalSize, completeCountStart);
                if (!isAllExport) {
                    orderNum = getSelectedInfo(entityNumber, stringBuilder, orderNum, dyos);
                }
                // Advances by the full batch size, not by the number of records loaded. With a
                // batch size of 3000, the second batch reports progress from 3001 onward. Only the
                // last batch can be shorter, so the difference never reaches a later batch.
                completeCountStart += getExportBatchSize();
                // 导出一批后置操作，如处理结果字段等
                afterBatchExport(dyos, oneSplitContentMap);
                // Entries are keyed by the record id string, so a later entry with the same key
                // replaces an earlier one.
                contentMap.putAll(oneSplitContentMap);
            }
            // 记录选中的数据信息
            if (!isAllExport) {
                sdpOutputParams.setSelectedInfo(stringBuilder.toString());
            }

        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("数据处理已完成，正在生成文件...", "JsonDataPacketImpl_5", "sys-ricc-platform", new Object[0]));
        //文件名
        String filename = System.currentTimeMillis() + FILE_SUFFEX_JSON;
        // importPacket requires this key. It removes the key before treating every other key as a
        // record id.
        contentMap.put("entityType", entityType.getName());
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
        logger.info("json动态序列化方式导出数据,本地文件地址：" + fullFilePath);
        try {
            logger.info("json动态序列化方式导出数据,写入文件map大小：" + contentMap.size());
            // Any exception from the write is caught below. In that case success is set false and
            // no export path is set.
            FileUtils.writeMap2File(fullFilePath, contentMap);
        } catch (Exception e) {
            logger.error("json动态序列化方式写入文件出错，" + e);
            String errMsg = ResManager.loadKDString("json动态序列化方式写入文件出错　\n", "JsonDataPacketImpl_6", "sys-ricc-platform", new Object[0]);
            sdpOutputParams.append(errMsg, e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSuccess(true);
        return sdpOutputParams;
    }

    /**
     * 自定义查询过滤条件
     *
     * @param custParam
     * @return 查询过滤条件
     */
    protected String getFilters(Map<String, Object> custParam) {
        // Filters are read from a nested "custparam" map. If that value is absent or not a Map,
        // null is returned and passed on to the full-export query.
        Object custParamObject = custParam.get("custparam");
        String filters = null;
        if (custParamObject instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) custParamObject;
            filters = (String) param.get("filters");
        }

        return filters;
    }

    public int getSelectedInfo(String entityNumber, StringBuilder stringBuilder, int orderNum, DynamicObject[] dyos) {
        if ("srm_audit_org".equals(entityNumber)) {
            for (DynamicObject dy : dyos) {
                stringBuilder.append(String.format(
                        "%1$s\t\t%2$s\t\t%3$s %n",
                        ++orderNum, dy.get("org.number"), dy.get("org.name")));
            }
        } else {
            // Which fields to print is decided from the first record of the batch only, so this
            // relies on the array holding at least one record.
            DynamicObject d = dyos[0];
            String numberProp = null;
            String nameProp = null;
            if (d.containsProperty("number")) {
                numberProp = "number";
            } else if (d.containsProperty("billno")) {
                numberProp = "billno";
            }
            if (d.containsProperty("name")) {
                nameProp = "name";
            }
            for (DynamicObject dy : dyos) {
                stringBuilder.append(String.format(
                        "%1$s\t\t%2$s\t\t%3$s %n",
                        ++orderNum, numberProp != null ? dy.get(numberProp) : null, nameProp != null ? dy.get(nameProp) : null));
            }
        }
        return orderNum;
    }

    /**
     * Reads the file location, file name and key fields from the input parameters, then checks
     * that the file exists and has a ".json" suffix, and parses it. After the beforeImportPacket
     * hook, it imports in either rollback or resume mode. Every failure path returns early with a
     * message appended to the output. The final success flag depends only on whether any error
     * text was recorded.
     */
    @SuppressWarnings("all")
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        String fileName = (String) sdpInputParams.getParam().get("fileName");
        // Key fields come from the guide info record. A non-empty value from getKeyFields in a
        // subclass replaces them.
        String keyFields = ((DynamicObject) sdpInputParams.getParam().get("guideInfo")).getString("keyfields");
        String pluginKeyFields = getKeyFields();
        if (StringUtils.isNotEmpty(pluginKeyFields)) {
            keyFields = pluginKeyFields;
        }
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        fileUrl = CommonUtil.checkUrl(fileUrl);
        FileService fs = FileServiceFactory.getAttachmentFileService();
        JSONObject dataMap = null;
        // 文件存在
        if (fs.exists(fileUrl)) {
            // The suffix check is case-sensitive, so a name ending in ".JSON" is rejected.
            if (!fileName.endsWith(FILE_SUFFEX_JSON)) {
                String msgTpl = ResManager.loadKDString("文件“%s”无法识别为json文件，请重新打包进行传输同步或联系管理员进行处理", "JsonDataPacketImpl_23", "sys-ricc-platform", new Object[0]);
                return sdpOutputParams.append(String.format(msgTpl, fileName));
            }

            // try-with-resources closes the stream on every path. Read failures and parse failures
            // are reported with different messages.
            try (InputStream in = fs.getInputStream(fileUrl)) {
                String resStr = FileUtils.inputStreamToString(in);
                dataMap = JSON.parseObject(resStr);
            } catch (IOException e) {
                logger.error(e);
                return sdpOutputParams.append(ResManager.loadKDString("文件读取发生异常。", "JsonDataPacketImpl_8", "sys-ricc-platform", new Object[0]), e);
            } catch (JSONException e) {
                logger.error(e);
                return sdpOutputParams.append(ResManager.loadKDString("子包数据转换json失败。", "JsonDataPacketImpl_9", "sys-ricc-platform", new Object[0]), e);
            }
            // keySet of a Map is a view, so removing "entityType" below also removes it from
            // idSet, leaving only record ids to import.
            Set<String> idSet = dataMap.keySet();
            String entryentity = null;
            // A missing or null "entityType" rejects the whole file before any hook or batch runs.
            if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
                entryentity = String.valueOf(dataMap.remove("entityType"));
                // The default hook only sets success to true. An override that leaves success
                // false stops the import here, before any data is touched.
                beforeImportPacket(sdpInputParams, sdpOutputParams);
                if (!sdpOutputParams.isSuccess()) {
                    return sdpOutputParams;
                }

                Object synmode = sdpInputParams.getParam().get("synmode");

                BatchSaveType batchSaveType = getBatchSaveType();
                // Only the exact value "RollbackOnError" selects all-or-nothing mode. An absent
                // synmode, or any other value, uses resume mode, where each batch commits or rolls
                // back on its own.
                if (synmode != null && "RollbackOnError".equals(String.valueOf(synmode))) {
                    // 回滚模式
                    synOnBatchRollbackMode(sdpOutputParams, dataMap, entryentity, idSet, keyFields, batchSaveType);
                } else {
                    // 继续模式
                    synOnBatchResumeMode(sdpOutputParams, dataMap, entryentity, idSet, keyFields, batchSaveType);
                }
                // Success depends on the error buffer alone. A batch that was rolled back has
                // appended text, so it makes the whole import fail, but a run with no recorded
                // text counts as successful.
                boolean success = sdpOutputParams.getError().length() <= 0;
                sdpOutputParams.setSuccess(success);
                return sdpOutputParams;
            } else {
                return sdpOutputParams.append(String.format(ResManager.loadKDString("文件%s中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏", "JsonDataPacketImpl_11", "sys-ricc-platform", new Object[0]), fileName));
            }
        } else {// 文件不存在
            return sdpOutputParams.append(String.format(ResManager.loadKDString("根据地址%s没有获取到有效的文件", "JsonDataPacketImpl_10", "sys-ricc-platform", new Object[0]), fileUrl));
        }
    }

    /**
     * Runs every batch inside one new outer transaction. If batchProcess leaves any error text, a
     * RiccBizException is thrown on purpose so the catch marks the outer transaction for rollback.
     * The generic message is added only when nothing more specific was recorded.
     */
    public void synOnBatchRollbackMode(final SdpOutputParams outputParams, final JSONObject dataMap, final String entityName, final Set<String> idSet, final String keyFields, final BatchSaveType batchSaveType) {
        final int totalSize = idSet.size();
        logger.info("引入开始， size：" + totalSize);

        // 同步模式为回滚同步，出现异常(仅记录错误日志由上层处理)或出错时无条件回滚
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                batchProcess(outputParams, dataMap, entityName, idSet, totalSize, keyFields, batchSaveType);
                // Batch failures are caught inside batchProcess and never thrown, so the error
                // text is the only signal left that the whole import must be undone.
                if (!StringUtils.isEmpty(outputParams.getErrorStr())) {
                    throw new RiccBizException();
                }
            } catch (Exception ex) {
                logger.error(ex);
                txHandle.markRollback();
                if (StringUtils.isEmpty(outputParams.getErrorStr())) {
                    outputParams.append(String.format(ResManager.loadKDString("json分批处理发生未知错误，错误信息：%1$s", "JsonDataPacketImpl_25", "sys-ricc-platform", new Object[0]), ex.getMessage()), ex);
                }
            }
        }
    }

    /**
     * Passes straight to batchProcess with no enclosing transaction. Batches that succeeded stay
     * saved even when later batches fail.
     */
    public void synOnBatchResumeMode(final SdpOutputParams outputParams, final JSONObject dataMap, final String entityName
            , final Set<String> idSet, final String keyFields, final BatchSaveType batchSaveType) {
        final int totalSize = idSet.size();
        logger.info("引入开始， size：" + totalSize);

        // 继续模式下仅按批次控制事务，不整体回滚
        batchProcess(outputParams, dataMap, entityName, idSet, totalSize, keyFields, batchSaveType);
    }

    /**
     * 数据分批处理
     *
     * @param outputParams
     * @param dataMap
     * @param entityName
     * @param idSet
     * @param totalSize
     * @param keyFields
     * @param batchSaveType
     */
    private void batchProcess(final SdpOutputParams outputParams
            , final JSONObject dataMap, final String entityName, final Set<String> idSet, final int totalSize, final String keyFields, final BatchSaveType batchSaveType) {
        // 批量处理中的当前数据游标
        int i = 0;
        // Cumulative count over all committed batches. A batch that is rolled back adds nothing.
        int successCount = 0;
        List<Object> ids = new ArrayList<>(getImportBatchSize());
        // Each id from the file is converted by JsonImportHelper.idCovert before use. The same
        // converted values key the lookups in batchImport.
        for (Object id : idSet) {
            ids.add(JsonImportHelper.idCovert(entityName, id));
            // Flushes when the counter reaches a multiple of the import batch size or the last id.
            // For example, 7000 ids with a batch size of 3000 flush at 3000, 6000 and 7000.
            if (++i % getImportBatchSize() == 0 || i == totalSize) {
                // Each batch gets its own transaction handle, built from getImportTransactionType.
                // The handle closes before ids is cleared.
                try (TXHandle txHandle = getImportTransaction()) {
                    try {
                        // The before-hook, the import and the after-hook all run inside the batch
                        // transaction, so an exception from either hook also rolls back the batch.
                        beforeBatchImport(ids, dataMap, outputParams);
                        int batchSuccessCount = batchImport(entityName, ids, dataMap, outputParams, keyFields, batchSaveType);
                        // 该方法未有异常情况抛出，因此要在此处处理回滚
                        afterBatchImport(ids, dataMap, outputParams);
                        // When a batch saves only some of its rows, the whole batch is rolled
                        // back and adds nothing to successCount, as does a batch that throws.
                        if (batchSuccessCount < ids.size()) {
                            txHandle.markRollback();
                        } else {
                            successCount += batchSuccessCount;
                        }
                        // i here is the number of ids read so far, not a batch index, and
                        // successCount is the running total.
                        logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, successCount));
                    } catch (RiccBizException bizEx) {
                        logger.error("json分批处理发生RiccBizException出错", bizEx);
                        txHandle.markRollback();
                        // A business exception carries its own message, which is recorded as-is.
                        // Other exceptions are wrapped in a generic message below.
                        outputParams.append(bizEx.getMessage(), bizEx.getMessage());
                    } catch (Exception ex) {
                        logger.error("json分批处理出错", ex);
                        txHandle.markRollback();
                        outputParams.append(String.format(ResManager.loadKDString("json分批处理发生未知错误，错误信息：%1$s", "JsonDataPacketImpl_25", "sys-ricc-platform", new Object[0]), ex.getMessage()), ex);
                    }
                }
                // The list is reused for the next batch, so it must be cleared after the
                // transaction closes.
                ids.clear();
            }
        }
        // A summary of totals is put at the front of the error text. For example, 7000 ids with
        // one 3000-row batch rolled back report 4000 successes out of 7000.
        if (totalSize != successCount) {
            outputParams.getError().insert(0, String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条数据,错误数据出错原因：", "JsonDataPacketImpl_12", "sys-ricc-platform", new Object[0]), totalSize, successCount));
        }
        // failedCount includes every row of a rolled-back batch, including rows that had saved
        // before the rollback.
        Map<String, Object> param = new HashMap<>(2);
        param.put("successCount", successCount);
        param.put("failedCount", totalSize - successCount);
        outputParams.setParam(param);
        logger.info(String.format("共%1$s条数据，处理成功%2$s条数据！", totalSize, successCount));
    }


    /**
     * Builds one map per record that holds "data" (all field values), "bd" (header base data
     * references) and one key per entry property with that entry's base data. Records go in load
     * order, keyed by their id string. A record whose data has no "id" is left out of the result
     * but still counted in progress.
     */
    public Map<String, Object> getDataMap(DynamicObject[] dyos, AddPacketProgress addPacketProgress, int totalSize, int completeCountStart) {
        int size = dyos.length;
        Map<String, Object> contentMap;
        // 保持数据的顺序
        Map<String, Object> idAndContentMap = new LinkedHashMap<>(size);
        for (DynamicObject dyo : dyos) {
            contentMap = new HashMap<>(8);
            // 这两个实体不序列化ricc_schemeentry分录
            String name = dyo.getDataEntityType().getName();
            // Clearing the collection changes the loaded object itself, so afterBatchExport also
            // receives these records without their ricc_schemeentry rows.
            if ("ricc_basedata_item".equals(name) || "ricc_configitems".equals(name)) {
                dyo.getDynamicObjectCollection("ricc_schemeentry").clear();
            }
            Map<String, Object> dataMap = DynamicObjectUtil.object2Map(dyo);
            // 实体中所有基础资料的整合及entry的处理的map
            Map<String, Object> bdMap = getBdPropertiesMap(dyo);
            // 分录中的基础资料数据
            contentMap.putAll((HashMap<String, Object>) bdMap.get("entry"));
            contentMap.put("data", dataMap);
            contentMap.put("bd", bdMap.get("head"));
            if (dataMap.get("id") != null) {
                idAndContentMap.put(String.valueOf(dataMap.get("id")), contentMap);
            }
            // 计算进度
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, ++completeCountStart);
        }

        return idAndContentMap;
    }

    /**
     * 获取基础资料map对象
     *
     * @param dyo
     * @return
     */
    private Map<String, Object> getBdPropertiesMap(DynamicObject dyo) {
        //包含head与entry
        Map<String, Object> bdMap = new HashMap<>();
        // Single and multi-select base data references on the header go into bdheadMap. Entry and
        // sub-entry references go into bdentryMap. Both are returned under "head" and "entry".
        HashMap<String, Object> bdheadMap = new HashMap<>();
        HashMap<String, Object> bdentryMap = new HashMap<>();
        if (dyo != null) {
            DataEntityPropertyCollection proptiesCol = dyo.getDataEntityType().getProperties();
            // Only header properties are scanned here. AssistantProp values are excluded from the
            // single base data branch, although the instanceof check treats them as base data.
            for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
                //单选基础资料字段,0 type:1 numberField:2 id:3 number
                if (!(iDataEntityProperty instanceof AssistantProp) && iDataEntityProperty instanceof BasedataProp) {
                    String numberField = getBasedataPropNumberField(iDataEntityProperty);
                    Object bd = dyo.get(iDataEntityProperty);
                    if (bd != null) {
                        DynamicObject bdObj = (DynamicObject) bd;
                        // If the referenced object lacks the number field, an empty string is
                        // stored. That empty value is still used as the match value on import.
                        String number = bdObj.containsProperty(numberField) ? bdObj.getString(numberField) : "";
                        // For example, a reference with primary key 1001 and number A01 is stored
                        // as [base entity id, number field name, "1001", "A01"]. Index 3 is what
                        // NUMBER_VAL_INDEX reads back.
                        String[] baseInfo = new String[]{((BasedataProp) iDataEntityProperty).getBaseEntityId(), numberField, bdObj.getPkValue().toString(), number};
                        bdheadMap.put(iDataEntityProperty.getName(), baseInfo);
                    }
                    //多选基础资料
                } else if (iDataEntityProperty instanceof MulBasedataProp) {
                    // Multi-select references are stored as a map with "type", the number field
                    // name and "content", a list of [primary key, number] pairs. An empty or null
                    // collection is left out entirely.
                    String numberField = ((MulBasedataProp) iDataEntityProperty).getNumberProp();
                    Object bd = dyo.get(iDataEntityProperty);
                    if (bd != null) {
                        DynamicObjectCollection bds = (DynamicObjectCollection) bd;
                        if (!bds.isEmpty()) {
                            HashMap<String, Object> bdContentMap = new HashMap<>();
                            String refBosType = ((MulBasedataProp) iDataEntityProperty).getBaseEntityId();
                            bdContentMap.put("type", refBosType);
                            bdContentMap.put(NUMBER_FIELD, numberField);
                            List<Object> mulBdList = new ArrayList<>(bds.size());
                            for (DynamicObject o2 : bds) {
                                //基础资料动态实体
                                DynamicObject refDyo = (DynamicObject) o2.get(o2.getDataEntityType().getProperties().get(1));
                                String number = refDyo.containsProperty(numberField) ? refDyo.getString(numberField) : "";
                                String[] values = new String[]{String.valueOf(refDyo.getPkValue()), number};
                                mulBdList.add(values);
                            }
                            bdContentMap.put(CONTENT, mulBdList);
                            bdheadMap.put(iDataEntityProperty.getName(), bdContentMap);
                        }
                    }
                } else if (iDataEntityProperty instanceof EntryProp) {
                    //entry
                    getEntryBdMap(dyo, bdentryMap, iDataEntityProperty);
                }
            }
        }
        bdMap.put("head", bdheadMap);
        bdMap.put("entry", bdentryMap);
        return bdMap;
    }

    /**
     * 获取基础资料的关键字段
     *
     * @param iDataEntityProperty
     * @return
     */
    private String getBasedataPropNumberField(IDataEntityProperty iDataEntityProperty) {
        // Starts from the declared number property name. If a mapped number property exists, its
        // name is used instead.
        String numberField = ((BasedataProp) iDataEntityProperty).getNumberProp();
        //获取number映射属性,优先取此方法获取的属性
        IDataEntityProperty numbProp = ((BasedataProp) iDataEntityProperty).getNumbProp();
        if (!Objects.isNull(numbProp)) {
            numberField = numbProp.getName();
        }
        return numberField;
    }

    /**
     * entry基础资料字段获取map对象
     *
     * @param dyo
     * @param bdentryMap
     * @param iDataEntityProperty
     */
    private void getEntryBdMap(DynamicObject dyo, HashMap<String, Object> bdentryMap, IDataEntityProperty iDataEntityProperty) {
        //单据体
        DynamicObjectCollection entrys = dyo.getDynamicObjectCollection(iDataEntityProperty);
        // Holds one section per base data field of this entry. It is stored under the entry name
        // even when the entry has no rows, giving an empty map.
        HashMap<String, Object> entrydataMap = new HashMap<>();
        if (entrys != null && !entrys.isEmpty()) {
            //根据第一个entry 判断类型-根据基础资料类型
            DataEntityPropertyCollection properties = entrys.get(0).getDataEntityType().getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                //非辅助字段
                if (!(entityProperty instanceof AssistantProp) && entityProperty instanceof BasedataProp) {
                    //  获取number字段(关键字段)
                    String numberField = getBasedataPropNumberField(entityProperty);

                    HashMap<String, Object> bdContentMap = new HashMap<>();
                    //普通的基础资料字段内容
                    bdContentMap.put("type", ((BasedataProp) entityProperty).getBaseEntityId());
                    bdContentMap.put(NUMBER_FIELD, numberField);

                    List<Object> entrybdvalueList = new ArrayList<>(entrys.size());
                    //所有基础资料的entry共用type、refBosType,只存储不同的id值
                    boolean containNumber = ((BasedataProp) entityProperty).getDynamicComplexPropertyType().getProperties().containsKey(numberField);
                    for (Iterator iterator = entrys.iterator(); iterator.hasNext(); ) {
                        DynamicObject o2 = (DynamicObject) iterator.next();
                        DynamicObject bd = (DynamicObject) o2.get(entityProperty);
                        if (bd != null) {
                            String number = containNumber ? bd.getString(numberField) : "";
                            String[] values = new String[]{String.valueOf(bd.getPkValue()), number};
                            entrybdvalueList.add(values);
                        } else {
                            // A null placeholder keeps the content aligned with the rows: index k
                            // of the list always belongs to entry row k.
                            entrybdvalueList.add(null);
                        }
                    }
                    bdContentMap.put(CONTENT, entrybdvalueList);
                    entrydataMap.put(entityProperty.getName(), bdContentMap);
                } else if (entityProperty instanceof SubEntryProp) {
                    // Sub-entry base data is collected only when the first row's sub-entry
                    // collection is non-empty.
                    DynamicObjectCollection subentrys = entrys.get(0).getDynamicObjectCollection(entityProperty);
                    HashMap<String, Object> subEntryDataMap = new HashMap<>();
                    if (subentrys != null && !subentrys.isEmpty()) {
                        getSubEntryBdProperties(entrys, entityProperty, subentrys, subEntryDataMap);
                    }
                    // Sub-entry sections go straight into bdentryMap under the sub-entry property
                    // name, beside the entry sections rather than inside them.
                    bdentryMap.put(entityProperty.getName(), subEntryDataMap);
                }
            }
        }
        bdentryMap.put(iDataEntityProperty.getName(), entrydataMap);
    }

    /**
     * 根据子单据体的类型获取数据
     * 实体中子单据体的map对象
     *
     * @param entrys        父单据体
     * @param entityProperty    父字段
     * @param subentrys     子单据
     * @param subEntryDataMap subEntryDataMap
     */
    private void getSubEntryBdProperties(DynamicObjectCollection entrys, IDataEntityProperty entityProperty, DynamicObjectCollection subentrys, HashMap<String, Object> subEntryDataMap) {
        // Field layout is read from the first sub-entry row and then applied to the sub-rows of
        // every parent row.
        DataEntityPropertyCollection subPropties = subentrys.get(0).getDataEntityType().getProperties();
        for (IDataEntityProperty subProperty : subPropties) {
            //子单据体中的基础资料
            if (!(subProperty instanceof AssistantProp) && subProperty instanceof BasedataProp) {
                String numberField = getBasedataPropNumberField(subProperty);
                HashMap<String, Object> bdContentMap = new HashMap<>();
                bdContentMap.put("type", ((BasedataProp) subProperty).getBaseEntityId());
                bdContentMap.put(NUMBER_FIELD, numberField);

                //所有基础资料的entry共用type、refBosType,只存储不同的id值
                boolean containNumber = ((BasedataProp) subProperty).getDynamicComplexPropertyType().getProperties().containsKey(numberField);
                // Content is nested: one list per parent row, each holding one [primary key,
                // number] pair or null per sub-row. For example, parents with two sub-rows and
                // with none give [[pair, pair], []].
                List<Object> entrybdvalueList = new ArrayList<>(entrys.size());
                // 父单据体
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(entityProperty);
                    List<Object> subentrybdvalueList = new ArrayList<>(entrys.size());
                    if (subEntrys != null && !subEntrys.isEmpty()) {
                        for (DynamicObject subEntry : subEntrys) {
                            DynamicObject bd = (DynamicObject) subEntry.get(subProperty);
                            if (bd != null) {
                                String number = containNumber ? bd.getString(numberField) : "";
                                String[] values = new String[]{String.valueOf(bd.getPkValue()), number};
                                subentrybdvalueList.add(values);
                            } else {
                                subentrybdvalueList.add(null);
                            }
                        }
                    }
                    // A parent with no sub-rows still adds an empty list, so parent positions stay
                    // aligned with the entry rows.
                    entrybdvalueList.add(subentrybdvalueList);
                }
                bdContentMap.put(CONTENT, entrybdvalueList);
                subEntryDataMap.put(subProperty.getName(), bdContentMap);
            }
        }
    }

    /**
     * 特殊字段在引入前手动填充
     *
     * @param currentObj
     */
    private void specialFieldFill(DynamicObject currentObj) {
        // Fills header fields that the generic mapping leaves unset. It runs after
        // map2DynamicObject so it sees the imported values.
        if (currentObj != null) {
            String entityName = currentObj.getDynamicObjectType().getName();
            if ("ism_interorgsettlerule".equals(entityName)) {
                // The header currency is copied from the first entry row's currencysource, and
                // only when the entry has rows.
                if (!currentObj.getDynamicObjectCollection("entryentity").isEmpty()) {
                    currentObj.set("currencysrc", currentObj.getDynamicObjectCollection("entryentity").get(0).get("currencysource"));
                }
                // 期间中的年份单独赋值
            } else if ("bd_periodoutline_tree".equals(entityName)) {
                // The year value is copied to periodyear1 so both fields hold the same value after
                // import.
                currentObj.set("periodyear1", currentObj.get("periodyear"));
            }
        }
    }

    /**
     * 批量保存（实体数据级别）
     *
     * @param entityName
     * @param saveDy
     * @param sdpOutputParams
     * @return 数据保存成功的记录
     */
    private int doBatchSave(final String entityName, final List<DynamicObject> saveDy, final SdpOutputParams sdpOutputParams, final BatchSaveType batchSaveType) {
        // Selects the save path. AUTO, and any value other than SAVE or SAVE_OPERATE, falls
        // through to batchSaveAuto.
        int success = 0;

        switch (batchSaveType) {
            case SAVE:
                success = batchSaveByDbSave(entityName, saveDy, sdpOutputParams);
                break;
            case SAVE_OPERATE:
                success = batchSaveBySaveOperate(entityName, saveDy, sdpOutputParams);
                break;
            default:
                success = batchSaveAuto(entityName, saveDy, sdpOutputParams);
                break;
        }
        return success;
    }

    /**
     * 自动保存
     *
     * @param entityName
     * @param saveDy
     * @param sdpOutputParams
     * @return
     */
    private int batchSaveAuto(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success;
        // 根据实体是否有保存操作选择保存方式
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityName);
        if (operations.getSave() == null) {
            // 无保存操作时通过SaveServiceHelper.save()保存
            success = batchSaveByDbSave(entityName, saveDy, sdpOutputParams);
        } else {
            success = batchSaveBySaveOperate(entityName, saveDy, sdpOutputParams);
        }
        return success;
    }

    /**
     * 通过save()保存
     *
     * @param entityName
     * @param saveDy
     * @param sdpOutputParams
     * @return
     */
    private int batchSaveByDbSave(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success = 0;
        try {
            // The success count is the number of objects returned. An exception leaves it at 0,
            // which makes batchProcess roll back a non-empty batch.
            Object[] saveObjects = SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
            success = saveObjects.length;
        } catch (Exception e) {
            logger.error(e);
            String error = String.format(ResManager.loadKDString("json通过SaveServiceHelper.save()方法保存实体标识为“%1$s”的数据出现异常。", "JsonDataPacketImpl_24", "sys-ricc-platform", new Object[0]), entityName);
            sdpOutputParams.append(error, e);
        }
        return success;
    }

    /**
     * 通过保存‘保存’操作保存
     *
     * @param entityName      实体
     * @param saveDy          待保存
     * @param sdpOutputParams 包输出参数
     * @return 保存成功的记录数
     */
    private int batchSaveBySaveOperate(String entityName, List<DynamicObject> saveDy, SdpOutputParams sdpOutputParams) {
        int success = 0;
        // isStrict is set to "false" and importtag_of_datasource to "true" for every entity. Two
        // configuration entities also get ignorenumbeginwithc so their numbers may start with C.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("importtag_of_datasource", "true");
        // 配置项与配置树允许编码以C开头
        boolean isConfigItemsOrTree = StringUtils.equals("ricc_configitems", entityName)
                || StringUtils.equals("ricc_configtree", entityName);
        if (isConfigItemsOrTree) {
            option.setVariableValue("ignorenumbeginwithc", "true");
        }
        // The result starts as failed, so if saveOperate throws, the failure message below is
        // still appended and the count comes from this empty result.
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        try {
            result = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            logger.error(e);
            String error = String.format(ResManager.loadKDString("实体标识为“%1$s”保存操作执行时出现异常。", "JsonDataPacketImpl_18", "sys-ricc-platform", new Object[0]), entityName);
            sdpOutputParams.append(error, e);
        }
        if (!result.isSuccess()) {
            String message = ResManager.loadKDString("实体标识为“%1$s”数据保存操作执行失败：%2$s", "JsonDataPacketImpl_19", "sys-ricc-platform", new Object[0]);
            // The message always includes all error and validation text. When the result has its
            // own message, that message is put in front of it.
            String error = String.format(message, entityName, result.getAllErrorOrValidateInfo());
            if (!StringUtils.isEmpty(result.getMessage())) {
                error = String.format(message, entityName, result.getMessage() + result.getAllErrorOrValidateInfo());
            }
            sdpOutputParams.append(error);
            sdpOutputParams.append("\n");
        }
        // Counts only the primary keys the operation reports as saved. Any shortfall against the
        // batch size makes batchProcess roll back the whole batch.
        success = result.getSuccessPkIds().size();
        return success;
    }

    /**
     * 批次导入，单批次事务控制
     *
     * @param entityName
     * @param ids             批次中的id
     * @param dataMap
     * @param outputParams
     * @param keyFields
     * @param batchSaveType
     */
    protected int batchImport(final String entityName, final List<Object> ids, final JSONObject dataMap
            , final SdpOutputParams outputParams, final String keyFields, final BatchSaveType batchSaveType) {

        // Only records whose fields were mapped without an exception are added here and saved.
        List<DynamicObject> saveDyList = new ArrayList<>();
        // The key field string is trimmed and a leading comma, if any, is dropped before splitting. For
        // example, ",number,name" gives {number, name}. Each entry of this set must match a field
        // name on the entity.
        Set<String> keyFieldsSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst("^,", "").split(",")));
        // Existing records matched by key fields, keyed by the same concatenated string that
        // getDataUniqueStr builds. Both methods walk the same keyFieldsSet, so the field order
        // matches.
        Map<String, DynamicObject> idsMap = loadDynamicObject2Map(entityName, dataMap, ids, keyFieldsSet);
        //优化映射参考map设置变量
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // A second lookup by the file's own ids, used when no key-field match exists.
        QFilter idFilter = new QFilter("id", "in", ids);
        Map<Object, DynamicObject> tarDataIdMap = BusinessDataServiceHelper.loadFromCache(entityName, idFilter.toArray());
        JsonImportHelper helper = new JsonImportHelper(entityName);
        // Match order: key-field match first, then a record with the same id, otherwise a new
        // record that keeps the id from the file.
        for (Object id : ids) {
            Map<String, Object> alldata = (Map<String, Object>) dataMap.get(id);
            String key = getDataUniqueStr(dataMap, keyFieldsSet, entityType, id);
            DynamicObject idVal = idsMap.get(key);
            DynamicObject dataIdObject = tarDataIdMap.get(id);
            //先判断是否已存在
            boolean isNew;
            DynamicObject dyo;
            if (idVal != null) {
                dyo = idVal;
                isNew = false;
            } else if (dataIdObject != null) {
                dyo = dataIdObject;
                isNew = false;
            } else {
                dyo = BusinessDataServiceHelper.newDynamicObject(entityName);
                // A new record takes the id from the file, so a later import of the same file
                // finds it through the id lookup.
                dyo.set("id", id);
                isNew = true;
            }
            //成功导入数据
            boolean isSuccess = false;
            LocaleString displayName = dyo.getDynamicObjectType().getDisplayName();
            try {
                // The helper is told whether the target is new before mapping. One helper instance
                // is reused for every record of the batch.
                helper.setIsNew(isNew);
                helper.map2DynamicObject(dyo, alldata);
                specialFieldFill(dyo);
                // A record whose mapping throws is skipped with an error. The saved count then
                // falls short of the batch size and the batch is rolled back.
                isSuccess = true;
            } catch (RiccBizException e) {
                logger.error(e);
                String msgTpl = ResManager.loadKDString("【%1$s】(%2$s)的字段赋值出现异常 %n", "JsonDataPacketImpl_20", "sys-ricc-platform", new Object[0]);
                outputParams.append(String.format(msgTpl, displayName, entityName), e);
            } catch (Exception e) {
                logger.error(id + "字段赋值出现未检查到的异常：", e);
                String msgTpl = ResManager.loadKDString("【%1$s】(%2$s)的字段赋值出现未检查的异常 %n", "JsonDataPacketImpl_21", "sys-ricc-platform", new Object[0]);
                String errorMsg = String.format(msgTpl, displayName, entityName);
                outputParams.append(errorMsg, e);
            }
            if (isSuccess) {
                saveDyList.add(dyo);
            }
        }
        // Returns the count reported by the chosen save path, which batchProcess compares against
        // the number of ids in the batch.
        return doBatchSave(entityName, saveDyList, outputParams, batchSaveType);

    }

    /**
     * 获取广义唯一字符串
     *
     * @param dataMap
     * @param keyFieldsSet
     * @param entityType
     * @param id
     * @return
     */
    private String getDataUniqueStr(JSONObject dataMap, Set<String> keyFieldsSet, MainEntityType entityType, Object id) {
        // Concatenates the key values with no separator, so number "A1" with name "B" gives "A1B".
        // A missing base data value adds nothing. A multi-language field uses its zh_CN text, and
        // a missing plain field appends the text "null".
        StringBuilder srcKey = new StringBuilder();
        // Records in the file are keyed by id string, so the converted id is turned back into a
        // string for the lookup.
        JSONObject allData = (JSONObject) dataMap.getJSONObject(id.toString());
        JSONObject bdObject = allData.getJSONObject("bd");
        JSONObject dataObject = allData.getJSONObject("data");
        for (String key : keyFieldsSet) {
            IDataEntityProperty property = entityType.getProperties().get(key);
            if (property instanceof BasedataProp) {
                JSONArray jsonArray = bdObject.getJSONArray(key);
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    srcKey.append(jsonArray.toArray()[NUMBER_VAL_INDEX]);
                }
            } else if (property instanceof MuliLangTextProp) {
                JSONObject jsonObject = dataObject.getJSONObject(key);
                if (jsonObject != null) {
                    srcKey.append(jsonObject.get("zh_CN"));
                }
            } else {
                srcKey.append(dataObject.get(key));
            }
        }
        return srcKey.toString();
    }

    /**
     * 按关键字段加载已有数据为map对象
     *
     * @param entityName
     * @param dataMap
     * @param ids
     * @param keyFieldsSet
     * @return
     */
    private Map<String, DynamicObject> loadDynamicObject2Map(final String entityName, final JSONObject dataMap, List<Object> ids, final Set<String> keyFieldsSet) {
        // Only key fields that exist on the entity are queried. If none remain, the filter is null
        // and an empty map is returned, so matching falls back to ids.
        Set<IDataEntityProperty> queryKeyProps = getQueryKeyProps(entityName, keyFieldsSet);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        QFilter filter = getKeyFieldFilter(dataMap, ids, queryKeyProps);
        Map<String, DynamicObject> idsMap = new HashMap<>(4);
        if (filter != null) {
            // Loads every record matching the key-field filter, then rebuilds each record's key
            // string the same way as getDataUniqueStr.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
            for (DynamicObject dy : dynamicObjects) {
                StringBuilder tarKey = new StringBuilder();
                for (String key : keyFieldsSet) {
                    IDataEntityProperty property = entityType.getProperties().get(key);
                    if (property instanceof BasedataProp) {
                        // For base data the existing record's key part is the referenced object's
                        // "number" property, compared against the number taken from the file.
                        tarKey.append(((DynamicObject) dy.get(key)).get("number"));
                    } else if (property instanceof MuliLangTextProp) {
                        tarKey.append(((Map<String, ?>) dy.get(key)).get("zh_CN"));
                    } else {
                        tarKey.append(dy.getString(key));
                    }
                    // The map entry is written after each key field is appended, so a record is
                    // stored under each partial key as well as the full key.
                    idsMap.put(tarKey.toString(), dy);
                }
            }
        }
        return idsMap;
    }

    /**
     * 构建qfilter查询对象
     *
     * @param dataMap
     * @param ids
     * @param queryKeyProps
     * @return
     */
    private QFilter getKeyFieldFilter(JSONObject dataMap, List<Object> ids, Set<IDataEntityProperty> queryKeyProps) {
        // Builds one "in" condition per key property and joins them with AND. Base data fields
        // compare on their ".number" subfield. Values that are null in the file are dropped from
        // each set.
        QFilter filter = null;
        for (IDataEntityProperty prop : queryKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            for (Object id : ids) {
                Object keyFieldValue = getPropValueFromDataMap(id.toString(), prop, dataMap);
                if (Objects.nonNull(keyFieldValue)) {
                    valueSet.add(keyFieldValue);
                }
            }
            String propName = prop.getName();
            if (prop instanceof BasedataProp) {
                propName = prop.getName() + ".number";
            }
            if (filter == null) {
                filter = new QFilter(propName, "in", valueSet);
            } else {
                filter.and(new QFilter(propName, "in", valueSet));
            }
        }
        return filter;
    }

    /**
     * 有效属性获取
     *
     * @param entityName
     * @param keyFieldsSet
     * @return
     */
    private Set<IDataEntityProperty> getQueryKeyProps(String entityName, Set<String> keyFieldsSet) {
        // Keeps the entity properties whose names appear in the key field set. Names that are not
        // on the entity are dropped without any message.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        Set<IDataEntityProperty> queryKeyProps = new HashSet<>(4);
        for (IDataEntityProperty property : properties) {
            for (String keyField : keyFieldsSet) {
                if (property.getName().equals(keyField)) {
                    queryKeyProps.add(property);
                }
            }
        }
        return queryKeyProps;
    }

    /**
     * 从map中获取对应属性的值
     *
     * @param id
     * @param prop
     * @param dataMap
     * @return
     */
    private Object getPropValueFromDataMap(String id, IDataEntityProperty prop, JSONObject dataMap) {
        // Uses the same extraction rules as getDataUniqueStr, but returns the single value for use
        // in the query filter.
        Object keyFiledValue = null;
        String name = prop.getName();
        JSONObject bdObject = dataMap.getJSONObject(id).getJSONObject("bd");
        JSONObject dataObject = dataMap.getJSONObject(id).getJSONObject("data");
        if (prop instanceof MuliLangTextProp) {
            JSONObject jsonObject = dataObject.getJSONObject(name);
            if (jsonObject != null) {
                keyFiledValue = jsonObject.get("zh_CN");
            }
        } else if (prop instanceof BasedataProp) {
            JSONArray jsonArray = bdObject.getJSONArray(name);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                keyFiledValue = jsonArray.toArray()[NUMBER_VAL_INDEX];
            }
        } else {
            keyFiledValue = dataObject.get(name);
        }
        return keyFiledValue;
    }

    /**
     * 根据getImportTransactionType()获取事务控制句柄
     *
     * @return
     */
    private TXHandle getImportTransaction() {
        // REQUIRES_NEW, REQUIRED and NESTED map to their handles. Every other propagation value
        // gives a notSupported handle.
        Propagation importTransactionType = getImportTransactionType();
        TXHandle txHandle = null;
        switch (importTransactionType) {
            case REQUIRES_NEW:
                txHandle = TX.requiresNew();
                break;
            case REQUIRED:
                txHandle = TX.required();
                break;
            case NESTED:
                txHandle = TX.nested();
                break;
            default:
                txHandle = TX.notSupported();
                break;
        }
        return txHandle;
    }

    /**
     * 导入前置
     *
     * @param sdpInputParams
     * @param sdpOutputParams
     */
    protected void beforeImportPacket(final SdpInputParams sdpInputParams, final SdpOutputParams sdpOutputParams) {
        // importPacket checks success right after this call, so an override can stop the import by
        // leaving success false.
        sdpOutputParams.setSuccess(true);
    }


    /**
     * 该包获取批次数据后，导出后置
     *
     * @param batchData
     * @param batchContentMap
     */
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
    }

    /**
     * 批处理过程中获取批次数据及批次数据id后，导入前置
     *
     * @param idList
     * @param dataMap
     * @param outputParams
     */
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {

    }

    /**
     * 批处理过程中批次数据处理结束后，导入后置
     *
     * @param idList
     * @param dataMap
     * @param outputParams
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {

    }

    /**
     * 业务模型对应的实体标识
     *
     * @param customParam
     * @return 实体标识
     */
    protected String getEntityNumber(Map<String, Object> customParam) {
        // The entity number used for metadata and queries is read separately from "entityname",
        // which is only used in the listing title.
        return (String) customParam.get("entitynumber");
    }

    /**
     * 关键字段描述，重写后根据关键字段批量查询数据，加速关键字段查询
     *
     * @return 关键字段，id不包括
     * 多个字段以逗号隔开
     */
    protected String getKeyFields() {
        // An empty result means the key fields from the guide info record are used instead.
        return "";
    }

    /**
     * 导出时分批大小
     *
     * @return BATCH_SIZE
     */
    protected int getExportBatchSize() {
        // Default size of each export batch, and how far the progress counter advances per batch
        // in exportPacket.
        return BATCH_SIZE;
    }

    /**
     * 导入时分批大小
     *
     * @return BATCH_SIZE
     */
    protected int getImportBatchSize() {
        // Default number of ids per import batch, and therefore per batch transaction.
        return BATCH_SIZE;
    }

    /**
     * 获取导入事务传播特性
     *
     * @return TX.getPropagation()
     */
    protected Propagation getImportTransactionType() {
        // The default reuses TX.getPropagation(). getImportTransaction maps the result to a
        // handle.
        return TX.getPropagation();
    }

    /**
     * 获取批量数据保存方式
     *
     * @return BatchSaveType
     */
    protected BatchSaveType getBatchSaveType() {
        // AUTO lets batchSaveAuto decide the save path from the entity's save operation.
        return BatchSaveType.AUTO;
    }

    /**
     * Chosen per import through getBatchSaveType; doBatchSave switches on it to pick the save
     * path.
     */
    public enum BatchSaveType {
        /**
         * 自动获取保存方式
         */
        AUTO,
        /**
         * 数据库层save()保存方式
         */
        SAVE,
        /**
         * 数据保存操作方式
         */
        SAVE_OPERATE;
    }

}
