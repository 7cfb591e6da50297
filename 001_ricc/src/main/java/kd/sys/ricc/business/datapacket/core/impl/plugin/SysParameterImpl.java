/*
 * Packages system and public parameters into a JSON file and restores them from such a file.
 * Export reads the saved parameter rows for the chosen parameter ids, drops rows outside the
 * chosen organizations, narrows each row's data to the chosen fields, adds organization and
 * account-book numbers beside the ids, writes the list to a file under the local path and builds a
 * summary table. Import reads the file back, checks console permission once if any entry has an
 * app id, and resolves organization and account-book numbers to current ids in one batch query
 * each. It then validates and saves each entry in turn, counting successes. Numbers rather than
 * ids are what import matches on, so entries can be rebound to the target system's records.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * Each call builds its own result object; the ORM instance is the only instance state and is used
 * only by the export query.
 */
public class SysParameterImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(SysParameterImpl.class);

    /**
     * Upper-case constants are column names of the stored parameter rows, while the lower-case
     * ones are keys of each entry map written to and read from the packet file.
     */
    private static final String F_ORG_ID = "FORGID";
    private static final String F_PARAM_ID = "FPARAMID";
    private static final String APP_ID = "appid";
    private static final String F_ACCT_BOOK_ID = "FACCTBOOKID";
    private static final String ORG_NUMBER = "orgnumber";
    private static final String ACCT_BOOK_NUMBER = "acctbooknumber";
    private final ORM orm = ORM.create();

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();

        @SuppressWarnings("unchecked")
        Map<String, Object> customParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");

        Set<String> paramIdSet = customParam.keySet();
        QFilter paramIdQf = new QFilter(F_PARAM_ID, "in", paramIdSet);
        DynamicObjectCollection sysParameterCollection = orm.query("bos_svc_sysparameter",
            "ID,FORGID,FDATA,FLOCKFIELDS,FVIEWTYPEID,FPARAMID,FACCTBOOKID", paramIdQf.toArray());
        // No rows means none of the chosen parameters has been saved yet, so export fails with a
        // message and no file is written.
        if (sysParameterCollection == null || sysParameterCollection.isEmpty()) {
            sdpOutputParams.setSuccess(false);
            sdpOutputParams
                .append(ResManager.loadKDString("找不到需要打包的系统参数数据，请确认勾选的系统参数是否已经保存。", "SysParameterImpl_0",
                    "sys-ricc-business", new Object[0]));
            return sdpOutputParams;
        }

        // The selected-field, organization and account-book lookups are built once for all rows,
        // so the loop below runs no per-row queries.
        Map<String, String> selectedFieldsMap = getSelectedFieldsMap(paramIdSet);
        Map<Long, String> orgIdNumberMap = getEntityIdNumberMap(sysParameterCollection, F_ORG_ID, "bos_org");
        Map<Long, String> acctBookIdNumberMap =
            getEntityIdNumberMap(sysParameterCollection, F_ACCT_BOOK_ID, "bd_accountbookstype");

        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        int total = sysParameterCollection.size();
        int complete = 0;
        List<Map<String, Object>> parameterList = new ArrayList<>();
        // Rows outside the chosen organizations come back as empty maps and are skipped; they
        // still count in total but not in complete, so with 4 rows and one skipped the last report
        // is 3 of 4.
        for (DynamicObject sysParameter : sysParameterCollection) {
            String paramId = sysParameter.getString(F_PARAM_ID);
            @SuppressWarnings("unchecked")
            Map<String, String> parameterCustomMap = (Map<String, String>) customParam.get(paramId);
            Map<String, Object> dataMap =
                getParameterDataMap(parameterCustomMap, selectedFieldsMap, orgIdNumberMap, acctBookIdNumberMap,
                    sysParameter);
            if (dataMap.isEmpty()) {
                continue;
            }
            parameterList.add(dataMap);
            complete++;
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, complete);
        }
        String parameterListStr = JSON.toJSONString(parameterList);
        // The file name is the current epoch milliseconds plus ".json", placed in the caller's
        // local folder.
        String filename = System.currentTimeMillis() + ".json";
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
        logger.info("系统参数导出数据,本地文件地址：" + fullFilePath);

        // A write failure returns a failed result carrying the exception message and sets no
        // export path.
        try {
            logger.info("系统参数导出数据,写入文件大小：" + parameterList.size());
            FileUtils.writeStr2File(fullFilePath, parameterListStr);
        } catch (Exception e) {
            logger.error("SysParameterImpl.exportPacket 系统参数写入文件出错。", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(
                ResManager.loadKDString("系统参数写入文件出错 %1$s", "SysParameterImpl_1", "sys-ricc-business", new Object[0]),
                e.getMessage()), e);
            return sdpOutputParams;
        }
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSuccess(true);

        // The summary is built only after a successful write and reuses the organization
        // id-to-number map from above.
        String selectedInfo = writeSelectedInfo(parameterList, orgIdNumberMap);
        sdpOutputParams.setSelectedInfo(selectedInfo);
        
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // "fileUrl" locates the packet in the attachment file service; "guideInfo" only supplies
        // the display name used in the read-error message.
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        int successCount = 0;
        int total = 0;
        List<Map<String, Object>> parameterList;
        // The stream is closed by try-with-resources, and a read failure returns before any entry
        // is validated or saved.
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            String resStr = FileUtils.inputStreamToString(inputStream);
            parameterList =
                JSON.parseObject(resStr, new TypeReference<List<Map<String, Object>>>() {
		});
        } catch (IOException e) {
            logger.error("导入系统参数读取文件数据异常", e);
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }

        // A non-empty app id marks an app system parameter, while an empty one marks a public
        // parameter. Console permission is checked once for the whole import, and public-parameter
        // entries are checked one by one in isRightParam. Every entry must carry the app id key.
        boolean hasSysParameter =
            parameterList.stream().anyMatch(p -> !StringUtils.isEmpty(p.get(APP_ID).toString()));
        if (hasSysParameter) {
            String sysEntityName =
                ResManager.loadKDString("系统参数", "SysParameterImpl_12", "sys-ricc-business", new Object[0]);
            boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "cts",
                "bos_parameterconsole", sysEntityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
            if (!hashPermissions) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
        }

        // Numbers from all entries are resolved in a single query per entity. Entries without the
        // key are left out, and isRightParam then reads them with an empty-string default.
        List<String> orgNumberList = parameterList.stream().filter(p -> p.containsKey(ORG_NUMBER))
            .map(p -> p.get(ORG_NUMBER).toString()).collect(Collectors.toList());
        Map<String, Long> currentOrgMap = getCurrentEntityNumberIdMap(orgNumberList, "bos_org");

        List<String> acctBookNumberList = parameterList.stream().filter(p -> p.containsKey(ACCT_BOOK_NUMBER))
            .map(p -> p.get(ACCT_BOOK_NUMBER).toString()).collect(Collectors.toList());
        Map<String, Long> currentAcctBookMap = getCurrentEntityNumberIdMap(acctBookNumberList, "bd_accountbookstype");

        // Total counts every entry, including those that fail validation, so a rejected entry
        // lowers the success ratio just like a failed save.
        for (Map<String, Object> parameterMap : parameterList) {
            total = total + 1;
            if (!isRightParam(parameterMap, currentOrgMap, currentAcctBookMap, sdpOutputParams)) {
                continue;
            }

            boolean isSuccess = saveSysParam(parameterMap, currentOrgMap, currentAcctBookMap, sdpOutputParams);
            if (isSuccess) {
                successCount += 1;
            }
        }
        // Three outcomes: all saved is success. Some saved prefixes the error text with the
        // counts, for example total 5 and success 3. None saved prefixes it with the total alone.
        // An empty file gives total 0 and successCount 0, which counts as success.
        if (successCount == total) {
            sdpOutputParams.setSuccess(true);
        } else if (successCount > 0) {
            sdpOutputParams.getError()
                .insert(0,
                    String.format(
                        ResManager.loadKDString("存在导入不成功的系统参数，总数：%1$s,成功数：%2$s %n", "SysParameterImpl_7",
                            "sys-ricc-business", new Object[0]),
                        total, successCount));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError()
                .insert(0, String.format(
                    ResManager.loadKDString("系统参数导入全部不成功，总数：%s %n", "SysParameterImpl_8", "sys-ricc-business", new Object[0]),
                    total));
            sdpOutputParams.setSuccess(false);
        }
        // The counts are returned to the caller alongside the error text, with failed computed as
        // total minus successes.
        Map<String, Object> params = new HashMap<>(2);
        params.put("successCount", successCount);
        params.put("failedCount", total - successCount);
        sdpOutputParams.setParam(params);
        return sdpOutputParams;
    }

    /**
     * Maps each enabled console entry's id to its selected-fields string. Ids that are disabled or
     * missing are absent, so the export map gets null for them.
     */
    private Map<String, String> getSelectedFieldsMap(Set<String> paramIdSet) {
        // one bind placeholder per parameter id
        String inParamIdStr =
            paramIdSet.stream().map(s -> "?").collect(Collectors.joining(","));
        String sql = "SELECT FID, FSELECTEDFIELDS FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FID in ("
            + inParamIdStr + ")";

        // Ids are bound in the set's iteration order, which is the same order the placeholders
        // were generated in, since the set is not changed in between.
        return DB.query(DBRoute.of("sys"), sql, paramIdSet.toArray(), rs -> {
            Map<String, String> selectedFieldsMap = new HashMap<>(16);
            while (rs.next()) {
                selectedFieldsMap.put(rs.getString("FID"), rs.getString("FSELECTEDFIELDS"));
            }
            return selectedFieldsMap;
        });
    }

    /**
     * 获取参数数据中实体 id 和编码的映射
     */
    private Map<Long, String> getEntityIdNumberMap(DynamicObjectCollection parameterCollection, String fieldKey,
        String entityId) {
        // Ids of zero or below mean the row has no organization or account book and are dropped.
        // An empty set returns without querying.
        Set<Long> entityIdSet = parameterCollection.stream().filter(parameter -> parameter.getLong(fieldKey) > 0L)
            .map(parameter -> parameter.getLong(fieldKey)).collect(Collectors.toSet());
        if (entityIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("id", "in", entityIdSet);
        // Ids that no longer exist in the entity get no key, so later lookups for them return
        // null.
        DynamicObjectCollection entityColl = QueryServiceHelper.query(entityId, "id,number", qFilter.toArray());
        Map<Long, String> entityIdNumberMap = new HashMap<>(entityColl.size());
        entityColl.forEach(object -> entityIdNumberMap.put(object.getLong("id"), object.getString("number")));
        return entityIdNumberMap;
    }

    private Map<String, Object> getParameterDataMap(Map<String, String> parameterCustomMap,
        Map<String, String> selectedFieldsMap, Map<Long, String> orgIdNumberMap, Map<Long, String> acctBookIdNumberMap,
        DynamicObject sysParameter) {
        // "org" is a comma-separated list of organization ids with empty pieces dropped, so "" or
        // "," means no restriction. With "100,,200" the set is {100, 200}, and a row of
        // organization 300 returns an empty map and is skipped.
        String orgIdString = parameterCustomMap.get("org");
        Set<String> orgIdSet =
            Arrays.stream(orgIdString.split(",")).filter(orgIdStr -> orgIdStr.length() > 0).collect(Collectors.toSet());
        String orgId = sysParameter.getString(F_ORG_ID);
        if (!orgIdSet.isEmpty() && !orgIdSet.contains(orgId)) {
            return Collections.emptyMap();
        }
        String fieldsStr = parameterCustomMap.get("fields");
        String parameterFormId = parameterCustomMap.get("paramobj");
        String fData = sysParameter.getString("FDATA");
        // Only the parameter data is narrowed to the chosen fields; the lock fields and view type
        // are copied whole.
        String parameterData = transferFieldsFilter(fieldsStr, parameterFormId, fData);

        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("orgid", orgId);
        dataMap.put("orgnumber", orgIdNumberMap.get(Long.parseLong(orgId)));
        dataMap.put("data", parameterData);
        dataMap.put("lockfields", sysParameter.get("FLOCKFIELDS"));
        dataMap.put("viewtypeid", sysParameter.get("FVIEWTYPEID"));
        long acctBookId = sysParameter.getLong(F_ACCT_BOOK_ID);
        dataMap.put("acctbookid", acctBookId);
        // The account-book number is written only for a positive book id; import reads the key
        // with an empty default.
        if (acctBookId > 0) {
            dataMap.put("acctbooknumber", acctBookIdNumberMap.get(acctBookId));
        }
        String paramId = sysParameter.get(F_PARAM_ID).toString();
        dataMap.put("paramid", paramId);
        // Null when the console entry is not enabled, because getSelectedFieldsMap only loads
        // enabled entries.
        dataMap.put("selectedfields", selectedFieldsMap.get(paramId));
        dataMap.put(APP_ID, parameterCustomMap.get(APP_ID));
        return dataMap;
    }

    /**
     * 转换字段过滤，然后得到转换后的系统/公共参数数据
     */
    private String transferFieldsFilter(String fieldsStr, String parameterFormId, String parameterData) {
        // An empty fields string, or fields that match no form control, leave the data unchanged.
        // "_Type_" is added so the type marker survives the filter: keys [a] on {a:1, b:2,
        // _Type_:x} give {a:1, _Type_:x}.
        if (!StringUtils.isEmpty(fieldsStr)) {
            List<String> needTransferFieldKeyList = getFieldKeyById(fieldsStr, parameterFormId);
            if (!needTransferFieldKeyList.isEmpty()) {
                needTransferFieldKeyList.add("_Type_");
                @SuppressWarnings("unchecked")
                Map<String, Object> parameterDataMap = (Map<String, Object>) JSON.parseObject(parameterData, Map.class);
                Set<Map.Entry<String, Object>> parameterDataEntrySet = parameterDataMap.entrySet();

                Map<String, Object> filterDataMap = new HashMap<>(needTransferFieldKeyList.size());
                for (Map.Entry<String, Object> parameterDataEntry : parameterDataEntrySet) {
                    if (needTransferFieldKeyList.contains(parameterDataEntry.getKey())) {
                        filterDataMap.put(parameterDataEntry.getKey(), parameterDataEntry.getValue());
                    }
                }
                parameterData = JSON.toJSONString(filterDataMap);
            }
        }

        return parameterData;
    }

    /**
     * Turns the comma-separated field ids into control keys, taking the first field control whose
     * field id matches. Basedata fields also add "key_id", so both the object and its id are kept.
     * Order follows fieldsStr, and an id with no matching control adds nothing.
     */
    private List<String> getFieldKeyById(String fieldsStr, String parameterFormId) {
        List<String> result = new ArrayList<>();
        String[] fields = fieldsStr.split(",");

        // The form and entity metadata are both looked up by the same parameter form number; the
        // entity tells whether a matched key is a basedata field.
        FormMetadata formMetadata = (FormMetadata) MetadataDao
            .readMeta(MetadataDao.getIdByNumber(parameterFormId, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(parameterFormId, MetaCategory.Entity),
                MetaCategory.Entity);

        formMetadata.createIndex();
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (int i = 0; i < fields.length; i++) {
            for (ControlAp<?> ap : controlAps) {
                if (!(ap instanceof FieldAp)) {
                    continue;
                }
                FieldAp fap = (FieldAp)ap;
                if (!fap.getFieldId().equals(fields[i])) {
                    continue;
                }
                String fieldKey = ap.getKey();
                result.add(fieldKey);
                if (entityMetadata.getFieldByKey(fieldKey) instanceof BasedataField) {
                    result.add(fieldKey + "_id");
                }
                break;
            }
        }
        return result;
    }

    /**
     * 根据编码列表获取当前系统实体编码和ID 的映射
     */
    private Map<String, Long> getCurrentEntityNumberIdMap(List<String> orgNumberList, String entityId) {
        // An empty list returns without querying. Numbers missing from the current system get no
        // key, which isRightParam reports as a missing organization or account book. Duplicate
        // numbers collapse into one map entry.
        if (orgNumberList.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter qFilter = new QFilter("number", "in", orgNumberList);
        DynamicObjectCollection orgColl = QueryServiceHelper.query(entityId, "id,number", qFilter.toArray());
        Map<String, Long> orgNumberAndIdMap = new HashMap<>(orgColl.size());
        orgColl.forEach(org -> orgNumberAndIdMap.put(org.getString("number"), org.getLong("id")));
        return orgNumberAndIdMap;
    }

    /**
     * 拼接提示信息 序号 系统参数应用 系统参数组织
     */
    private String writeSelectedInfo(List<Map<String, Object>> parameterList, Map<Long, String> orgIdNumberMap) {
        // A header line, then one line per exported entry: running index, app name and
        // organization number.
        StringBuilder selectedInfo =
            new StringBuilder(ResManager.loadKDString("序号 \t 系统参数应用 \t 系统参数组织\n", "SysParameterImpl_6", "sys-ricc-business", new Object[0]));
        // Every exported entry carries the app id key, so each one can be read here. All app names
        // are then fetched in a single query.
        List<String> appidList =
            parameterList.stream().map(parameterMap -> parameterMap.get(APP_ID).toString()).collect(Collectors.toList());
        // 查询appidname
        QFilter qFilter = new QFilter("id", "in", appidList);
        DynamicObjectCollection entityColl =
            QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name", qFilter.toArray());
        Map<String, String> appIdNameMap = new HashMap<>(entityColl.size());
        entityColl.forEach(object -> appIdNameMap.put(object.getString("id"), object.getString("name")));

        int num = 1;
        for (Map<String, Object> sysParameter : parameterList) {
            // An app or organization that was not found prints as "null", since String.format
            // renders a null argument that way.
            selectedInfo
                .append(String.format("%1$s\t\t%2$s\t\t%3$s %n", num, appIdNameMap.get(sysParameter.get(APP_ID).toString()),
                    orgIdNumberMap.get(Long.parseLong(sysParameter.get("orgid").toString()))));
            num++;
        }

        return selectedInfo.toString();
    }

    /**
     * Appends one message and returns false at the first failing check, in this order: data
     * parses, app has published parameters, organization exists, organization has the view type,
     * account book exists. Entries with a blank app id skip these checks and only face the
     * public-parameter template permission check.
     */
    private boolean isRightParam(Map<String, Object> parameterMap, Map<String, Long> currentOrgMap,
        Map<String, Long> currentAcctBookMap, SdpOutputParams sdpOutputParams) {
        String data = parameterMap.get("data").toString();
        String appId = parameterMap.get(APP_ID).toString();
        String orgNumber = parameterMap.getOrDefault(ORG_NUMBER, "").toString();
        long acctBookId = Long.parseLong(parameterMap.get("acctbookid").toString());
        String acctBookNumber = parameterMap.getOrDefault(ACCT_BOOK_NUMBER, "").toString();

        @SuppressWarnings("unchecked")
        Map<String, Object> fileSysParamDataMap = (Map<String, Object>) JSON.parseObject(data, Map.class);

        String paramId = parameterMap.get("paramid").toString();
        // Messages fall back to the parameter id as both app number and name when the app id is
        // empty or unknown to the metadata cache.
        AppInfo appInfo = StringUtils.isEmpty(appId) ? null : EntityMetadataCache.getAppInfo(appId);
        String appInfoNumber = paramId;
        String appInfoName = paramId;
        if (appInfo != null) {
            appInfoNumber = appInfo.getNumber();
            appInfoName = appInfo.getName().getLocaleValue();
        }
        // Data that parses to no object is rejected before any app lookup, so saveSysParam never
        // has to merge null data.
        if (fileSysParamDataMap == null) {
            String errorMsg = String.format(ResManager.loadKDString(
                "导入应用编码“%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。系统参数数据为空，请确认是否属于异常数据 %n", "SysParameterImpl_9",
                "sys-ricc-business", new Object[0]),
                appInfoNumber, appInfoName, orgNumber);
            sdpOutputParams.append(errorMsg);
            return false;
        }

        if (StringUtils.isNotBlank(appId)) {
            // A null result means the app has no enabled parameter object, so there is nothing in
            // the current system to save into.
            ParamPublishObject param = ParameterReader.getParameterObject(null, appId);
            if (param == null) {
                String msgTpl = ResManager.loadKDString(
                    "导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。该应用暂无已启用的系统参数，请联系管理员确认应用是否已经发布系统参数。 %n", "SysParameterImpl_10",
                    "sys-ricc-business", new Object[0]);
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName));
                return false;
            }

            Long orgId = currentOrgMap.get(orgNumber);
            // 对组织是否存在进行判断
            if (orgId == null) {
                String msgTpl = ResManager.loadKDString(
                    "导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。当前系统不存在组织编码为”%3$s”的组织信息，请确认。 %n", "SysParameterImpl_2",
                    "sys-ricc-business", new Object[0]);
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber));
                return false;
            }

            // 对职能是否存在进行判断
            String viewTypeNumber = parameterMap.get("viewtypeid").toString();
            // An empty view type or "0" means the entry is not tied to an organization function,
            // so no check is made.
            if (StringUtils.isNotEmpty(viewTypeNumber) && !"0".equals(viewTypeNumber)) {
                boolean orgHasViewType = OrgUnitServiceHelper.checkOrgFunction(orgId, viewTypeNumber);
                if (!orgHasViewType) {
                    String msgTpl = ResManager.loadKDString(
                        "导入应用编码“%1$s”，应用名称”%2$s”的系统参数失败。组织编码为”%3$s”的组织不存在职能编码为“%4$s”的职能，请确认。 %n",
                        "SysParameterImpl_11", "sys-ricc-business", new Object[0]);
                    sdpOutputParams
                        .append(String.format(msgTpl, appInfoNumber, appInfoName, orgNumber, viewTypeNumber));
                    return false;
                }
            }

            // 对账簿类别是否存在进行判断
            if (acctBookId != 0L && currentAcctBookMap.get(acctBookNumber) == null) {
                String msgTpl = ResManager.loadKDString(
                    "导入应用编码“%1$s“，应用名称“%2$s“的系统参数失败。当前系统不存在账簿编码为“%3$s“的账簿类型信息，请确认。%n", "SysParameterImpl_3",
                    "sys-ricc-business", new Object[0]);
                sdpOutputParams.append(String.format(msgTpl, appInfoNumber, appInfoName, acctBookNumber));
                return false;
            }
        } else {
            String entityName = ResManager.loadKDString("公共参数", "SysParameterImpl_13", "sys-ricc-business", new Object[0]);
            return DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), "cts",
                "bos_publicparametertpl", entityName, sdpOutputParams, "47150e89000000ac", "4715a0df000000ac");
        }
        return true;
    }

    /**
     * Runs only after isRightParam has passed, so the organization number, and the book number
     * when the book id is positive, are expected to be in the current maps.
     */
    private boolean saveSysParam(Map<String, Object> parameterMap, Map<String, Long> currentOrgMap,
        Map<String, Long> currentAcctBookMap, SdpOutputParams sdpOutputParams) {
        String data = parameterMap.get("data").toString();
        String appId = parameterMap.get(APP_ID).toString();
        @SuppressWarnings("unchecked")
        Map<String, Object> fileSysParamDataMap = (Map<String, Object>) JSON.parseObject(data, Map.class);
        // A blank app id routes the entry to the public parameters, skipping the organization,
        // view type and account-book handling below.
        if (StringUtils.isBlank(appId)) {
            return savePublicParameter(fileSysParamDataMap, sdpOutputParams);
        }

        String viewTypeId = parameterMap.get("viewtypeid").toString();
        String orgNumber = parameterMap.getOrDefault(ORG_NUMBER, "").toString();
        long acctBookId = Long.parseLong(parameterMap.get("acctbookid").toString());
        String acctBookNumber = parameterMap.getOrDefault(ACCT_BOOK_NUMBER, "").toString();

        long orgId = currentOrgMap.get(orgNumber);
        // The book id from the file is replaced by the current system's id for the same number,
        // while 0 stays 0.
        if (acctBookId > 0) {
            acctBookId = currentAcctBookMap.get(acctBookNumber);
        }
        // The current system's parameter id is used for the query and the saves, not the one in
        // the file; the log line shows both.
        ParamPublishObject param = ParameterReader.getParameterObject(null, appId);
        String paramId = param.getId();
        logger.info("文件中的paramid" + parameterMap.get("paramid") + "当前系统查询到的paramid" + paramId);

        // Stored values are kept for keys the file lacks, and file values win where both have a
        // key: stored {a:1, b:2} and file {b:3} give {a:1, b:3}.
        Map<String, Object> sysParamDataMap = querySysParamData(orgId, viewTypeId, paramId, acctBookId);
        if (sysParamDataMap == null || sysParamDataMap.isEmpty()) {
            sysParamDataMap = fileSysParamDataMap;
        } else {
            sysParamDataMap.putAll(fileSysParamDataMap);
        }

        // Saves the parameter, then the selected fields, then the lock fields. An exception in any
        // step reports the entry as failed even if an earlier step has already been written.
        try {
            String sysParameterJsonData = JSON.toJSONString(sysParamDataMap);
            ParameterWriter.saveSystemParameter(null, appId, viewTypeId, orgId, acctBookId, sysParameterJsonData);
            String selectedFields = parameterMap.getOrDefault("selectedfields", "").toString();
            saveSysParameterSelectedFields(paramId, selectedFields);
            String lockFields = parameterMap.getOrDefault("lockfields", "").toString();
            saveLockFields(viewTypeId, orgId, acctBookId, paramId, lockFields);
            return true;
        } catch (Exception e) {
            // The error message uses the current app's number and name together with the
            // organization number from the file.
            AppInfo appInfo = EntityMetadataCache.getAppInfo(appId);

            String msg = String.format(ResManager.loadKDString(
                "导入应用编码”%1$s”，应用名称”%2$s”，组织编码为”%3$s”的系统参数失败。%4$s %n", "SysParameterImpl_5", "sys-ricc-business",
                new Object[0]), appInfo.getNumber(), appInfo.getName(), orgNumber, e.getMessage());
            sdpOutputParams.append(msg, e);
            logger.error(msg, e);
        }
        return false;
    }

    /**
     * Public parameters are loaded from the cache and overlaid with the file's values; "_Type_" is
     * removed first so the file's type marker is not merged in as a parameter.
     */
    private boolean savePublicParameter(Map<String, Object> fileSysParamDataMap, SdpOutputParams sdpOutputParams) {
        Map<String, Object> publicParamMap = SystemParamServiceHelper.loadPublicParametersFromCache();
        fileSysParamDataMap.remove("_Type_");
        publicParamMap.putAll(fileSysParamDataMap);
        ParamOperationResult paramOperationResult = SystemParamServiceHelper.savePublicParameter(publicParamMap);
        if (!paramOperationResult.isSuccess()) {
            sdpOutputParams
                .append(String.format(ResManager.loadKDString("导入公共参数失败。%s %n", "SysParameterImpl_4", "sys-ricc-business", new Object[0]),
                    paramOperationResult.getMesseage()));
        }
        return paramOperationResult.isSuccess();
    }

    /**
     * An empty string leaves the console entry untouched. The update runs in its own new
     * transaction, so it commits independently of any surrounding one.
     */
    private void saveSysParameterSelectedFields(String paramId, String selectedFields) {
        if (StringUtils.isEmpty(selectedFields)) {
            return;
        }
        String sql = "update T_BAS_SYSPARACONSOLE set FSELECTEDFIELDS=? where FENABLED='1' and FID=?";
        List<SqlParameter> param = new ArrayList<>();
        param.add(new SqlParameter(12, selectedFields));
        param.add(new SqlParameter(12, paramId));
        try (TXHandle h = TX.requiresNew()) {
            DB.update(DBRoute.basedata, sql, param.toArray(new SqlParameter[param.size()]));
        }
    }

    /**
     * An empty string leaves the lock fields untouched. Only an existing row matching
     * organization, view type, account book and parameter id is updated.
     */
    private void saveLockFields(String viewTypeId, Long orgId, long acctBookId, String paramId, String lockFields) {
        if (StringUtils.isEmpty(lockFields)) {
            return;
        }
        String sql =
            "update T_BAS_SYSPARAMETER set FLOCKFIELDS=? where FORGID=? and FVIEWTYPEID=? and FACCTBOOKID=? and FPARAMID=?";
        List<SqlParameter> params = new ArrayList<>();
        params.add(new SqlParameter(":FORGID", -5, orgId));
        params.add(new SqlParameter(":FVIEWTYPEID", 12, viewTypeId));
        params.add(new SqlParameter(":FACCTBOOKID", -5, acctBookId));
        params.add(new SqlParameter(":FPARAMID", 12, paramId));
        // The lock-fields value is inserted at index 0 so the bind order matches the placeholders:
        // lock fields first, then organization, view type, account book and parameter id.
        params.add(0, new SqlParameter(":FLOCKFIELDS", 12, lockFields));
        DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * A null view type matches any row whose view type is not null. No row, or empty data, gives
     * an empty map, and the caller then saves the file data as it is.
     */
    private Map<String, Object> querySysParamData(Long orgId, String viewType, String paramId, long acctBookId) {
        QFilter qViewType = new QFilter("FVIEWTYPEID", "is not null", "");
        if (viewType != null) {
            qViewType = new QFilter("FVIEWTYPEID", "=", viewType);
        }
        QFilter qParamId = new QFilter(F_PARAM_ID, "=", paramId);
        QFilter qOrgId = new QFilter(F_ORG_ID, "=", orgId);
        QFilter qAccBookId = new QFilter(F_ACCT_BOOK_ID, "=", acctBookId);
        QFilter[] qf = new QFilter[] {qViewType, qParamId, qOrgId, qAccBookId};
        // The filters match on organization, view type, parameter id and account book, and
        // queryOne takes a single row, which the caller merges with the file data.
        DynamicObject sysParameter = QueryServiceHelper.queryOne("bos_svc_sysparameter", "id,FDATA", qf);
        if (sysParameter == null) {
            return Collections.emptyMap();
        }
        String sysParameterData = sysParameter.getString("FDATA");
        if (StringUtils.isEmpty(sysParameterData)) {
            return Collections.emptyMap();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> sysParamData = (Map<String, Object>) JSON.parseObject(sysParameterData, Map.class);
        return sysParamData;
    }
}
