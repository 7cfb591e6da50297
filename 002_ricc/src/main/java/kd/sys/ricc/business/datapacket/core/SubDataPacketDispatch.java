/*
 * Moves configuration data into and out of transfer packets by picking an implementation class for
 * a configuration item and handing the work to it. Export reads the item, builds a parameter map,
 * runs the chosen ISubDataPacket singleton, uploads the file it produced and returns an unsaved
 * sub-packet entry row inside the output params. Import fills in default key fields and form ids,
 * then passes a copy of the caller's map to the implementation. Saving is a separate step:
 * saveSubDataPacket or saveBatchSubDataPacket appends entry rows to the owning packet after a
 * total size check, and removes the newly uploaded attachments when the check or the save fails.
 * getPluginByImportType is the routing rule that both export and import use.
 */
package kd.sys.ricc.business.datapacket.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.microservice.MicroServiceImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>@title:SubDataPacketDispatch</p >
 * <p>@description:传输包插件调度方法</p >
 */
public class SubDataPacketDispatch {

    private static final Log logger = LogFactory.getLog(SubDataPacketDispatch.class);

    /**
     * Fully qualified class names. getPluginByImportType returns one of these or a custom class
     * name, and that same string is the key for the TypesContainer singleton lookup and for the
     * equals checks in exportPacket and importPacket.
     */
    private static final String SERIALIZED_PLUGIN = JsonDataPacketImpl.class.getName();

    private static final String STANDARD_PLUGIN = ExcelDataPacketImpl.class.getName();
    private static final String MICROSERVICE_PLUGIN = MicroServiceImpl.class.getName();

    /**
     * Field name read from the ricc_initconfig record in setKeyFields.
     */
    private static final String DEFAULT_KEY_FIELDS = "defaultkeyfields";
    /**
     * Used as the primary key field name of entry rows and upload results, and as the value of the
     * default key fields setting that selects id matching.
     */
    private static final String NEI_MA = "id";

    /**
     * Private and throwing, so even reflective construction fails; every member is static.
     */
    private  SubDataPacketDispatch(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Shared localized message for a missing configuration item, used by both export and import.
     */
    public static String getNotFoundGuideData() {
        return ResManager.loadKDString("找不到对应的基础配置中心数据。", "SubDataPacketDispatch_0", "sys-ricc-platform");
    }

    /**
     * @param packetType    包类型
     * @param guideId       导引页id
     * @param selectPacket  选择包
     * @param selectRows    选择行
     * @param pageId        页面标识
     * @param custParam     自定义参数
     * @return : kd.sys.ricc.business.datapacket.core.model.SdpOutputParams
     * @description 导出引用引出传输包
     * @methodName exportPacket
     */
    public static SdpOutputParams exportPacket(String packetType, Object guideId, ListSelectedRow selectPacket, ListSelectedRowCollection selectRows, String pageId, Map<String, Object> custParam, AddPacketProgress addPacketProgress) {
        // Each early return below hands back this object with failure text appended; the caller
        // decides how to present it.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 查询基础配置中心
        DynamicObject guide = ConfigItemHelper.queryGuideById(guideId, packetType);
        if (guide == null) {
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s，配置项id：%2$s", "SubDataPacketDispatch_1", "sys-ricc-platform"), getNotFoundGuideData(), guideId), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        String exportPlugin;
        try {
            // Unknown or incomplete import types throw RiccBizException here; the message becomes
            // the output's error text instead of propagating.
            exportPlugin = getPluginByImportType(packetType, guide);
        } catch (Exception e) {
            logger.error(String.format("获取配置项打包实现时出现异常，guideId: %s", guideId),e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        // Working directory the implementation writes into; it is deleted again if the
        // implementation reports failure.
        String localPath = FileUtils.generateLocalPath();
        File localFile = FileUtils.checkAndCreateDir(localPath);
        String guideNumber = guide.getString("number");
        String importTemplateId = guide.getString("importtemplateid");
        String formid = guide.getString("formid");
        String bizAppId = guide.getString("bizappid");
        String pageEnterParams = guide.getString("pageenterparam");

        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setSelectRows(selectRows);
        sdpInputParams.setAddPacketProgress(addPacketProgress);

        Map<String, Object> param = new HashMap<>(16);
        param.put("pageId", pageId);
        param.put("guidenumber", guideNumber);
        param.put("entitynumber", formid);
        // For configuration packets the target entity may differ from the guide form. Example:
        // formid A with entityid B gives entitynumber B, while an empty entityid keeps A.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            String entityId = guide.getString("entityid");
            if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formid, entityId)) {
                param.put("entitynumber", entityId);
            }
        }
        param.put("entityname", guide.getString("name"));
        param.put("importtemplateid", importTemplateId);
        param.put("pageenterparam", pageEnterParams);
        param.put("bizappid", bizAppId);
        // Only the microservice implementation receives the raw plugin JSON, which
        // getPluginByImportType has already checked for appid and servicename.
        if (exportPlugin.equals(MICROSERVICE_PLUGIN)) {
            param.put("serviceconfig", guide.getString("plugin"));
        }
        param.put("custparam", custParam);

        sdpInputParams.setParam(param);
        // 调用插件进行数据处理
        try {
            // 获取同一类型下同一个对象
            ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);

            // The implementation's result replaces the output object; if it throws, the earlier
            // object is kept and marked failed instead.
            sdpOutputParams = service.exportPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error("exportPacket 导入传输包发生异常", e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("调用插件 %s 失败！", "SubDataPacketDispatch_2", "sys-ricc-platform"), exportPlugin), e);
            sdpOutputParams.setSuccess(false);
        }
        // 如果业务数据打包失败，则直接返回sdpOutputParams来前端来处理异常情况
        if (!sdpOutputParams.isSuccess()) {
            // On failure the local working directory is removed when present, and the
            // implementation's result is returned as is, with nothing uploaded.
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_3", "sys-ricc-platform"),guideNumber));


        // 业务数据打包成功，将.json或者excel文件上传到文件服务器的子传输包附件字段
        int lastIndexOf = sdpOutputParams.getExportFilePath().lastIndexOf(46);
        // The suffix runs from the last character 46, '.', in the export path to its end; for a
        // path ending in data.json and guide number G1 the name becomes G1_ plus the current
        // milliseconds plus .json. A path without that character makes lastIndexOf return -1 and
        // substring throw.
        String suffix = sdpOutputParams.getExportFilePath().substring(lastIndexOf);
        String fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;
        // Remote path is the configured save path joined directly with the selected packet's
        // number.
        String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();
        logger.info("实施配置项：" + guideNumber + "上传到文件服务器文件地址：" + sdpOutputParams.getExportFilePath());

        // 上传数据包到文件服务器
        List<DynamicObject> list = CommonUtil.uploadDataPacket(selectPacket.getPrimaryKeyValue(), localPath, sdpOutputParams.getExportFilePath(), uploadPath, fileName);

        // A null or empty upload result leaves no attachment record, so no file id exists to build
        // an entry row from.
        if (list == null || list.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("上传文件失败，请重试！\n", "SubDataPacketDispatch_4", "sys-ricc-platform"), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_3", "sys-ricc-platform"),guideNumber));

        // Only the first returned record's id is used as the attachment id of the entry row.
        long fileId = list.get(0).getLong(NEI_MA);
        logger.info("实施配置项：" + guideNumber + "，上传到文件服务器文件id：" + fileId);
        int relyLevel;
        // Basedata packets get a fixed level of -1; every other type copies relylevel from the
        // guide.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            // 基础数据的依赖层级默认写-1
            relyLevel = -1;
        } else {
            relyLevel = guide.getInt("relylevel");
        }
        // 创建子传输包
        DynamicObject subDataPacket = SubDataPacketDispatch.createEntryRow(packetType, guideId, relyLevel, fileId, fileName, custParam,sdpOutputParams.getSelectedInfo());
        // The new row is only returned in the params and is not persisted here; saving it is left
        // to the caller, for example via saveSubDataPacket.
        sdpOutputParams.getParam().put("subDataPacket", subDataPacket);
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_3", "sys-ricc-platform"),guideNumber));
        return sdpOutputParams;
    }


    /**
     * @param packetType     包类型
     * @param param          前台传的参数
     * @return : kd.sys.ricc.business.datapacket.core.model.SdpOutputParams
     * @description 导入引用引出传输包
     * @methodName importPacket
     */
    public static SdpOutputParams importPacket(String packetType, Map<String, Object> param) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null map ends the call with only the input error message appended.
        if (param == null) {
            sdpOutputParams.append(ResManager.loadKDString("输入参数异常，请确认。", "SubDataPacketDispatch_5", "sys-ricc-platform"));
            return sdpOutputParams;
        }
        // 基础配置中心数据
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        // The caller must put the configuration record under guideInfo; without it the call ends
        // as not found.
        if (guideInfo == null) {
            sdpOutputParams.append(SubDataPacketDispatch.getNotFoundGuideData(), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // Key field defaults apply only to ricc_configitems records using excel or json.
        // setKeyFields runs outside any try, so its RiccBizException reaches the caller rather
        // than the output params.
        String typeName = guideInfo.getDataEntityType().getName();
        // 如果是基础配置中心表数据，当替换规则唯一值为空时，设置默认的替换规则唯一值
        if (StringUtils.equals(typeName, "ricc_configitems")) {
            String importType = guideInfo.getString("importtype");
            if (StringUtils.equals(importType, "excel") || StringUtils.equals(importType, "json")) {
                setKeyFields(guideInfo);
            }
        }

        String exportPlugin;
        try {
            exportPlugin = getPluginByImportType(packetType, guideInfo);
        } catch (Exception e) {
            logger.error("获取引入引出插件发生异常", e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        SdpInputParams sdpInputParams = new SdpInputParams();
        // A copy, so the keys added below for the Excel implementation, and anything the
        // implementation writes into the map, leave the caller's map unchanged.
        Map<String, Object> paramMap = new HashMap<>(param.size());
        paramMap.putAll(param);

        sdpInputParams.setParam(paramMap);

        // 调用基础业务数据导入实现类
        try {
            // Only the Excel implementation receives form id, app id, item number, packet type and
            // page type; the other implementations get the caller's keys alone.
            if (exportPlugin.equals(STANDARD_PLUGIN)) {
                String formId = guideInfo.getString("page.number");
                if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
                    // 基础配置项parentId 是导引页的formId，查引用单据时路由到entityId单据
                    String entityId = guideInfo.getString("page.basedatafield.number");
                    logger.info(String.format("ricc_packetdispatch, formid:[%s], entityid:[%s]", formId, entityId));
                    // Same routing as in export: a non-empty entityid that differs from the page
                    // form number replaces it, so the app id and billFormId come from that entity.
                    if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formId, entityId)) {
                        formId = entityId;
                    }
                }
                String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
                sdpInputParams.getParam().put("appId", appId);
                sdpInputParams.getParam().put("billFormId", formId);
                // 配置项标识
                sdpInputParams.getParam().put("configItemNumber", guideInfo.getString("number"));
                sdpInputParams.getParam().put("packetType", packetType);
                String pageType = guideInfo.getString("pagetype");
                // A custom page type is replaced by the item's custompage value, so the
                // implementation sees the concrete page and not the word custom.
                if ("custom".equals(pageType)) {
                    pageType = guideInfo.getString("custompage");
                }
                sdpInputParams.getParam().put("pageType", pageType);

            }
            // 获取同一类型下同一个对象
            ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            sdpOutputParams = service.importPacket(sdpInputParams);
        } catch (Exception e) {
            // Any exception here, including the metadata lookup above, becomes a failed result
            // that names the implementation class.
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("调用插件 %s 进行数据处理发生异常。", "SubDataPacketDispatch_6", "sys-ricc-platform"), exportPlugin), e);
            sdpOutputParams.setSuccess(false);
        }
        return sdpOutputParams;
    }

    /**
     * @param guideInfo 配置项信息
     * @description 设置默认的替换规则唯一值
     * @methodName setKeyFields
     **/
    private static void setKeyFields(DynamicObject guideInfo) {
        // Changes guideInfo in place, and only when keyfields is blank or holds nothing but
        // commas, for example ",,".
        DynamicObject page = guideInfo.getDynamicObject("page");
        String entityNumber = page.getString("basedatafield.number");
        String keyFields = guideInfo.getString("keyfields");
        if (StringUtils.isBlank(keyFields) || keyFields.replace(",", "").length() == 0) {
            // 未填写替换规则的唯一值，按参数设置中的默认匹配字段设置替换规则唯一值
            DynamicObject initConfig = BusinessDataServiceHelper.loadSingleFromCache(1367275628033736704L, "ricc_initconfig");
            String defaultKeyFields = (String) initConfig.get(DEFAULT_KEY_FIELDS);
            // Id matching sets the plain value id, with no surrounding commas.
            if (StringUtils.equals(defaultKeyFields, NEI_MA)) {
                keyFields = "id";
            } else {
                QFilter numberFilter = new QFilter("number", "=", entityNumber);
                // The form's model type decides whether number and main org fields are looked up;
                // for any other model type the map stays empty and the blank check below throws.
                DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
                String modelType = formMeta.getString("modeltype");
                Map<String, String> numberAndMainOrg = new HashMap<>(2);

                // 基础资料、单据表体有编码字段
                if (StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel")) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    numberAndMainOrg = ConfigItemHelper.getNumberAndMainOrg(mainEntityType);
                }
                // 获取到实体中的编码字段
                String numberField = numberAndMainOrg.get("numberField");
                if (StringUtils.isBlank(numberField)) {
                    String guideName = guideInfo.getString("name");
                    throw new RiccBizException(String.format(ResManager.loadKDString("配置项%s未设置数据替换规则的唯一值，根据参数设置中同步默认匹配字段为：编码+创建组织，该配置项未设置编码字段，请修改数据替换规则的唯一值。", "SubDataPacketDispatch_13", "sys-ricc-platform"), guideName));
                }
                String mainOrg = numberAndMainOrg.get("mainOrg");
                // Key fields are a comma-wrapped list. Example: numberField number with mainOrg
                // createorg gives ",number,createorg,", and without a main org it gives
                // ",number,".
                if (StringUtils.isNotBlank(mainOrg)) {
                    // 有主组织字段时，替换规则的唯一值设置为：编码、主组织
                    keyFields = ',' + numberField + ',' + mainOrg + ',';
                } else {
                    // 无主组织字段时，替换规则的唯一值设置为：编码
                    keyFields = ',' + numberField + ',';
                }
            }
            // Written back so the implementation sees the resolved key fields in the guideInfo it
            // receives.
            guideInfo.set("keyfields", keyFields);
        }
    }


    /**
     * @param packetType    包类型
     * @param guideId       配置项id
     * @param relyLevel     依赖层级
     * @param fileId        文件id
     * @param fileName      文件名
     * @param custParam     自定义参数
     * @param selectedInfo  选择数据
     * @return : kd.bos.dataentity.entity.DynamicObject
     * @description 创建子传输包分录
     * @methodName createEntryRow
     */
    public static DynamicObject createEntryRow(String packetType, Object guideId, int relyLevel, long fileId, String fileName, Map<String, Object> custParam, String selectedInfo) {
        // New primary key taken from the t_ricc_subdatapacket sequence; the row is built in memory
        // on the subdatapacket entry type and is not saved here.
        long id = DB.genLongId("t_ricc_subdatapacket");
        DynamicObject subDataPacket = ORM.create().newDynamicObject("ricc_datapacket.subdatapacket");
        // Creation and update times share one millisecond value.
        long lastModified = System.currentTimeMillis();
        subDataPacket.set(NEI_MA, id);
        subDataPacket.set("bizobject", guideId);
        // Only CONFIG and BASEDATA set subpackettype; other packet types leave it unset.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_configitems");
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_basedata_item");
        }
        subDataPacket.set("entrycreatetime", lastModified);
        subDataPacket.set("entryupdatetime", lastModified);
        subDataPacket.set("entrystatus", PacketEntryStatusEnum.NORMAL.getVal());
        subDataPacket.set("relylevel", relyLevel);
        subDataPacket.set("filename", fileName);
        String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
        // 摘要字段只保留前25个字符，完整内容存入对应的_tag字段
        subDataPacket.set("packetdata", selectedInfoNoBlank.length() > 25 ? selectedInfoNoBlank.substring(0, 25) + "..." : selectedInfoNoBlank);
        subDataPacket.set("packetdata_tag", selectedInfo);
        // custParam is serialized with fastjson, and the same 25-character summary rule applies to
        // that text; the full JSON goes to custparam_tag.
        String custParamStr = JSON.toJSONString(custParam);
        String custParamStrNoBlank = StringUtils.replaceBlank(custParamStr);
        subDataPacket.set("custparam", custParamStrNoBlank.length() > 25 ? custParamStrNoBlank.substring(0, 25) + "..." : custParamStrNoBlank);
        subDataPacket.set("custparam_tag", custParamStr);
        // Holds the uploaded file id in an attachment collection of the entry's subdatapacketfile
        // type; getNewAttachments later reads fbasedataid from its first element.
        MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(subDataPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), fileId);
        logger.info("文件list" + fileList);
        subDataPacket.set("subdatapacketfile", fileList);
        return subDataPacket;
    }

    /**
     * @param selectedPacketId 传入包id
     * @param subDataPacket    子传输包分录动态对象
     * @description 保存子传输包
     */
    public static void saveSubDataPacket(Object selectedPacketId, DynamicObject subDataPacket) {
        // Rejects a blank packet id, then wraps the single row in a one-element list for the batch
        // save.
        if (StringUtils.isBlank(selectedPacketId)) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(subDataPacket);
        saveBatchSubDataPacket(selectedPacketId, list);
    }

    /**
     * @param selectedPacketId 所属传输包标识
     * @param subDataPackets   子传输包
     * @description 批量添加子传输包
     */
    public static synchronized void saveBatchSubDataPacket(Object selectedPacketId, List<DynamicObject> subDataPackets) {
        // The method is synchronized on the class, so appends in this JVM cannot interleave and
        // hand out clashing seq values. An empty list is rejected before anything loads, and
        // attachments are collected before the size check so that a rejected check can delete
        // them.
        if (subDataPackets.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }

        // 根据传输包id加载传输包动态对象
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedPacketId, "ricc_datapacket");

        // 获取子传输包分录
        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");

        // 获取收到添加的包的所有附件的bd_Attachment对象,用于删除
        List<DynamicObject> newAttachments = getNewAttachments(subDataPackets);


        // 添加并校验当前添加包的总大小，不允许超过系统限制大小
        validatePacketFileSize(dCollection, newAttachments);

        // 将新的子传输包追加到原有所属传输包数据上
        int subpacketcount = dynamicObject.getInt("subpacketcount");
        // subpacketcount is a stored counter raised by the batch size; it is separate from the
        // entry collection size used for seq.
        int addSize = subDataPackets.size();
        // 更新包内子传输包个数
        dynamicObject.set("subpacketcount", subpacketcount + addSize);

        // 设置序号
        int seq = dCollection.size();
        // Seq continues after the current entries: with 3 rows and 2 new ones, the new rows get 4
        // and 5.
        for (int i = 0; i < addSize; i++) {
            DynamicObject subDataPacket = subDataPackets.get(i);
            subDataPacket.set("seq", seq + i + 1);
            dCollection.add(subDataPacket);
        }

        // 保存子传输包
        dynamicObject.set("subdatapacket", dCollection);
        // Saves the whole packet through the standard save operation. On failure the attachments
        // uploaded for these rows are deleted, and both the error and validation texts go into the
        // exception.
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[]{dynamicObject}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            // 保存失败删除所有新创建的附件以及bd_attachment
            deleteNewAttachments(newAttachments);
            throw new RiccBizException(String.format(ResManager.loadKDString("添加子传输包失败。%1$s%2$s", "SubDataPacketDispatch_8", "sys-ricc-platform"), operationResult.getAllErrorInfo().toString(),operationResult.getAllErrorOrValidateInfo().toString()));
        }
    }

    /**
     * @param subDataPackets 将要添加的包
     * @return : java.util.List<kd.bos.dataentity.entity.DynamicObject>
     * @description 获得所有待新增的子传输包的附件对象
     */
    private static List<DynamicObject> getNewAttachments(List<DynamicObject> subDataPackets) {
        // Each sub packet needs at least one file row, because get(0) reads it; only that first
        // row's fbasedataid is collected.
        List<Object> attachmentIds = new ArrayList<>();
        subDataPackets.forEach(subPacket -> {
            Object attachmentId = ((DynamicObject) subPacket.getDynamicObjectCollection("subdatapacketfile").get(0)).get("fbasedataid");
            attachmentIds.add(attachmentId);
        });
        QFilter attachmentFilter = new QFilter("id", "in", attachmentIds);
        // Results come back as a map keyed by id, so a repeated id yields a single attachment
        // record.
        Map<Object, DynamicObject> dyColl = BusinessDataServiceHelper.loadFromCache("bd_attachment", new QFilter[]{attachmentFilter});
        return new ArrayList<>(dyColl.values());
    }

    /**
     * @param dCollection    子传输包所在传输包原有附件
     * @param newAttachments 将要添加的传输包附件
     * @return : void
     * @description 校验传输包大小，超过限制抛出异常
     */
    private static void validatePacketFileSize(DynamicObjectCollection dCollection, List<DynamicObject> newAttachments) {
        // 获取系统最大限制大小
        int packSizeLimit = SysParaUtil.getPackSizeLimit();

        // Running total compared with the limit after converting it from MB. It covers existing
        // entries not marked INVALID that have a loaded file record, plus every new attachment.
        int allFileSize = 0;
        // 当前传输包原有附件大小
        for (DynamicObject entry : dCollection) {
            String entryStatus = entry.getString("entrystatus");
            if (!StringUtils.equals(entryStatus, PacketEntryStatusEnum.INVALID.getVal())) {
                DynamicObjectCollection attachments = (DynamicObjectCollection) entry.get("subdatapacketfile");
                if (!attachments.isEmpty()) {
                    DynamicObject attachment = (DynamicObject) attachments.get(0);
                    DynamicObject fileBaseData = attachment.getDynamicObject("fbasedataid");
                    if (fileBaseData != null) {
                        int fileSize = fileBaseData.getInt("size");
                        allFileSize += fileSize;
                    }
                }
            }
        }

        // 待新增文件大小
        allFileSize += newAttachments.stream().mapToInt(attachment -> attachment.getInt("size")).sum();

        // Example: a limit of 50 gives 52428800. Existing files of 40 MB plus a new 15 MB exceed
        // it, so the new attachments are deleted and the message reports 50 MB; existing entries
        // are untouched.
        if (allFileSize > packSizeLimit * 1024 * 1024) {
            // 本次文件上传失败，删除新建的附件
            deleteNewAttachments(newAttachments);
            String msgTpl = ResManager.loadKDString("添加到传输包失败，为保障系统稳定性，传输包的总文件大小不得超过%dMB， 请添加到新的传输包传输或联系管理员在【参数设置】中调整限制", "SubDataPacketDispatch_12", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, packSizeLimit));
        }
    }

    /**
     * @param newAttachments 当前新增的传输包的附件对象
     * @return : void
     * @description 当前传输包新增失败，将当前传输包附件删除
     */
    private static void deleteNewAttachments(List<DynamicObject> newAttachments) {
        // Removes each stored file that still exists, then deletes the bd_attachment rows by
        // primary key, so both the file service and the attachment table drop the rejected
        // uploads.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        newAttachments.forEach(att -> {
            String url = att.getString("url");
            if (fileService.exists(url)) {
                fileService.delete(url);
            }
        });
        List<Object> attIds = newAttachments.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DeleteServiceHelper.delete("bd_attachment", new QFilter("id", "in", attIds).toArray());
    }

    /**
     * @param packetType 包类型
     * @param guide      基础配置项导引页动态对象
     * @return : java.lang.String
     * @description 通过导引页获取实现类
     * @methodName getPluginByImportType
     */
    public static String getPluginByImportType(String packetType, DynamicObject guide) {
        // Basedata packets always use the Excel implementation, whatever the item's importtype
        // says.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return STANDARD_PLUGIN;
        }
        String importType = guide.getString("importtype");
        String guideName = guide.getString("name");
        String customConfig = guide.getString("plugin");
        String plugin = "";
        // A null importtype makes the string switch throw NullPointerException, which exportPacket
        // and importPacket both catch as a failure.
        switch (importType) {
            // custom returns the plugin field itself as the class name, which the callers resolve
            // through TypesContainer.
            case "custom":
                if (StringUtils.isEmpty(customConfig)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】设置的是自定义引入引出需要填写插件，请修改对应的基础配置中心项，填写二开插件。", "SubDataPacketDispatch_9", "sys-ricc-platform"), guideName));
                }
                plugin = customConfig;
                break;
            case "excel":
                plugin = STANDARD_PLUGIN;
                break;
            case "json":
                plugin = SERIALIZED_PLUGIN;
                break;
            // microService keeps the plugin field as JSON and requires non-empty appid and
            // servicename keys in it; exportPacket later passes the same JSON on as serviceconfig.
            case "microService":
                plugin = MICROSERVICE_PLUGIN;
                String serviceConfig = guide.getString("plugin");
                JSONObject obj = JSON.parseObject(serviceConfig);
                String appNumber = obj.getString("appid");
                String serviceName = obj.getString("servicename");
                if (StringUtils.isEmpty(appNumber) || StringUtils.isEmpty(serviceName)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】设置的是微服务引入引出，请确认对应的基础配置中心项是否填写微服务所在应用及微服务服务名。", "SubDataPacketDispatch_10", "sys-ricc-platform"), guideName));
                }
                break;
            // Unrecognized types leave plugin empty and reach the error below.
            default:
        }
        if (StringUtils.isEmpty(plugin)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】中未设置引入引出方式，请维护后再操作。", "SubDataPacketDispatch_11", "sys-ricc-platform"), guideName));
        }
        return plugin;
    }
}
