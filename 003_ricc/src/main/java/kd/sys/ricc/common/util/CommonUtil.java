/*
 * Static helpers for the ricc module. They upload a local file to the attachment file service and
 * link it to a bill's attachment field, turn list selections into id arrays plus a printable
 * summary, raise download counts on data packets, format exceptions, and read environment and
 * tenant settings. The upload chain runs uploadDataPacket → uploadFileToAttachmentField →
 * uploadFile → createUploadFileMap, and only after the attachment is saved are local temporary
 * directories deleted. afterDownload and saveLog write through SaveServiceHelper, while
 * whetherBatchPack combines the production-environment check with an admin check on the current
 * user from RequestContext.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.exception.RiccBizException;

/**
 * common工具类
 */
public class CommonUtil {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * Throwing here makes even reflective instantiation fail, so callers can only use the static
     * members.
     */
    private CommonUtil() {
        //Utility class
        throw new IllegalStateException("Utility class");
    }

    /**
     * Saves the whole list as ricc_log objects in a single save operation; a null or empty list
     * does nothing.
     */
    public static void saveLog(List<DynamicObject> logs) {
        if (logs != null && !logs.isEmpty()) {
            DynamicObject[] dys = new DynamicObject[logs.size()];
            logs.toArray(dys);
            SaveServiceHelper.saveOperate("ricc_log", dys, OperateOption.create());
        }
    }

    /**
     * 上传文件到文件服务器
     *
     * @param formId         附件所属表单ID
     * @param pkid           附件所属单据的主键
     * @param attachKey      上传到平台的哪个位置
     * @param fileExportPath 要上传的文件目录
     * @param uploadPath     文件服务器的目录,eg:XX/XX
     * @param fileName       文件名,eg: test.doc
     * @return 上传后的附件的单据信息
     */
    public static List<Map<String, Object>> uploadFile(String formId, Object pkid,
                                                                           String attachKey, String fileExportPath, String uploadPath, String fileName) {
        // The path first passes through kd.bos.util.FileUtils.checkFileUrl before the File is
        // built; a missing file stops the upload with a RiccBizException before the file service
        // is contacted.
        FileService fs = FileServiceFactory.getAttachmentFileService();

        String realUrl = null;
        File file = FileUtils.createFile(kd.bos.util.FileUtils.checkFileUrl(fileExportPath));
        if (!file.exists()) {
            throw new RiccBizException(ResManager.loadKDString("上传失败，文件不存在。", "CommonUtil_17", "sys-ricc-common", new Object[0]));
        }
        //上传文件至文件服务器，获取realUrl
        uploadPath += File.separator + fileName;

        // The remote path is uploadPath plus the platform separator plus fileName, for example
        // XX/XX and test.doc give XX/XX/test.doc on a slash system. The stream is closed by
        // try-with-resources, and any failure, including one from opening the stream, is rethrown
        // as a RiccBizException that keeps the cause.
        try (FileInputStream fileInputStream = new FileInputStream(fileExportPath)) {
            FileItem fi = new FileItem(fileName, uploadPath, fileInputStream);
            // The URL returned by the file service, not the local path, becomes the attachment's
            // url entry.
            realUrl = fs.upload(fi);
        } catch (Exception e) {
            String msgTpl = ResManager.loadKDString("上传失败, ", "CommonUtil_30", "sys-ricc-common", new Object[0]);
            throw new RiccBizException(msgTpl, e);
        }
        //构建上传文件的基本信息map,创建附件数据,每个Map代表一个附件
        Map<String, Object> uploadFileMap = createUploadFileMap(formId, pkid.toString(), attachKey, realUrl,
                fileName, file.length(), fileName.substring(fileName.lastIndexOf('.') + 1));
        //一个文件对应一个Map，list中是具体的文件信息
        List<Map<String, Object>> attachments = new ArrayList<>();
        // The type passed on is the text after the last dot, so test.doc gives doc; a name without
        // a dot yields the whole name, because lastIndexOf returns -1. The list holds exactly one
        // map because one file is uploaded per call.
        attachments.add(uploadFileMap);
        return attachments;
    }

    /**
     * 创建上传文件需要的信息map
     *
     * @param formId         附件所属表单ID
     * @param pkid           附件所属单据的主键ID
     * @param attachPanelKey 附件字段标识
     * @param uploadPath     文件服务器的目录,eg:XX
     * @param fileName       文件名,eg: test.doc
     * @param size           文件大小
     * @param type           文件类型
     * @return uploadFileMap
     */
    public static Map<String, Object> createUploadFileMap(String formId, Object pkid, String attachPanelKey, String uploadPath,
                                                          String fileName, long size, String type) {
        // Builds one attachment record as a map of fixed keys. The uploadPath parameter receives
        // the real URL from the file service, status is always success and client always web, and
        // lastModified is the current time in milliseconds. The uid joins the prefix rc-upload-
        // with a global long id from DB.genGlobalLongId, so each call gets a distinct uid, which
        // is logged for tracing.
        Map<String, Object> uploadFileMap = new HashMap<>(16);
        uploadFileMap.put("entityNum", formId);
        uploadFileMap.put("billPkId", String.valueOf(pkid));
        uploadFileMap.put("lastModified", System.currentTimeMillis());
        uploadFileMap.put("uid", "rc-upload-" + DB.genGlobalLongId());
        logger.info("传输包上传文件服务器uid：" + uploadFileMap.get("uid"));
        uploadFileMap.put("attachKey", attachPanelKey);
        uploadFileMap.put("client", "web");
        uploadFileMap.put("name", fileName);
        uploadFileMap.put("url", uploadPath);
        uploadFileMap.put("size", size);
        uploadFileMap.put("type", type);
        uploadFileMap.put("status", "success");
        return uploadFileMap;
    }

    /**
     * 单据关联附件信息
     *
     * @param formId         附件所属表单ID
     * @param pkid           附件所属单据的主键ID
     * @param attachPanelKey 附件字段标识
     * @param fileExportPath 要上传的文件目录
     * @param uploadPath     文件服务器的目录,eg:XX/XX
     * @param fileName       文件名,eg: test.doc
     * @return 返回dy
     */
    public static List<DynamicObject> uploadFileToAttachmentField(String formId, Object pkid,
                                                                  String attachPanelKey, String fileExportPath, String uploadPath, String fileName) {
        // Uploads first, so a failed upload throws before anything is saved; the one-element list
        // is then handed to saveAttachments and its result returned unchanged.
        List<Map<String, Object>> attachments =
                uploadFile(formId, pkid, attachPanelKey, fileExportPath, uploadPath, fileName);
        return AttachmentFieldServiceHelper.saveAttachments(formId, "", attachments);
    }

    /**
     * 上传文件, 更新传输包信息
     *
     * @param pkid        传输包主键
     * @param fileFullPath 要上传的文件目录
     * @param uploadPath  文件服务器的目录,eg:XX/XX
     * @param fileName    文件名,eg: test.doc
     * @return 返回dys
     */
    public static List<DynamicObject> uploadDataPacket(Object pkid, String localTempPath, String fileFullPath, String uploadPath,
                                                       String fileName) {
        // Uploads into the subdatapacketfile field of ricc_datapacket and then removes local
        // files. fileDir is the text before the last separator in fileFullPath; it is deleted
        // separately only when it differs from localTempPath, and localTempPath is always deleted
        // afterwards. Example: localTempPath /tmp/a and file /tmp/a/b/x.zip give fileDir /tmp/a/b,
        // which is deleted, then /tmp/a. Because the upload throws on failure, nothing is deleted
        // when it fails.
        List<DynamicObject> list = uploadFileToAttachmentField("ricc_datapacket", pkid, "subdatapacketfile", fileFullPath, uploadPath, fileName);
        String fileDir = fileFullPath.substring(0, fileFullPath.lastIndexOf(File.separator));
        if (!fileDir.equals(localTempPath)) {
            AppUtils.deleteKd(FileUtils.createFile(fileDir));
        }
        AppUtils.deleteKd(FileUtils.createFile(localTempPath));
        return list;
    }

    /**
     * 将ListSelectedRowCollection转成id数组, 并生成已选项（"'实体名'(共：'数量')"）
     * id：String[]
     * 已选项：String
     *
     * @param selectRow  列表点击选中行
     * @param entityname 实体名字
     * @return 包含id数组和已选项的map
     */
    public static Map<String, Object> getStrArrByRowCollection(ListSelectedRowCollection selectRow, String entityname) {
        // Returns a map with ids as String[] and selectedInfo as text. The title is formatted from
        // CommonConstant.getSelectedTitle() with entityname passed twice, then one line is
        // appended per row: position from 1, number and name separated by two tabs, ending with a
        // space and %n. Example: a first row with number A001 and name Foo adds 1, A001 and Foo
        // separated by tabs. String.valueOf turns a null key into the text null.
        Map<String, Object> resMap = new HashMap<>(2);
        String[] ids = new String[selectRow.size()];
        StringBuilder stringBuilder = new StringBuilder();
        //'实体名'(共：'数量')
        stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
        for (int i = 0; i < selectRow.size(); i++) {
            ids[i] = String.valueOf((Object) selectRow.get(i).getPrimaryKeyValue());
            stringBuilder.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i + 1, selectRow.get(i).getNumber(),
                    selectRow.get(i).getName()));
        }
        resMap.put("ids", ids);
        resMap.put("selectedInfo", stringBuilder.toString());
        return resMap;
    }

    /**
     * 将ListSelectedRowCollection转成id数组, 并生成已选项（"'实体名'(共：'数量')"）
     * id：long[]
     * 已选项:String
     *
     * @param selectRow  列表点击选中行
     * @param entityname 实体名字
     * @return 包含id数组和已选项的map
     */
    public static Map<String, Object> getLongArrByRowCollection(ListSelectedRowCollection selectRow, String entityname) {
        // Works like getStrArrByRowCollection but stores long ids. Each key goes through toString
        // and Long.parseLong, so a non-numeric key throws NumberFormatException and a null key
        // throws NullPointerException.
        Map<String, Object> resMap = new HashMap<>(2);
        long[] ids = new long[selectRow.size()];
        StringBuilder stringBuilder = new StringBuilder();
        //'实体名'(共：'数量')
        stringBuilder.append(String.format(CommonConstant.getSelectedTitle(), entityname, entityname));
        for (int i = 0; i < selectRow.size(); i++) {
            ids[i] = Long.parseLong(selectRow.get(i).getPrimaryKeyValue().toString());
            stringBuilder.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i + 1, selectRow.get(i).getNumber(),
                    selectRow.get(i).getName()));
        }
        resMap.put("ids", ids);
        resMap.put("selectedInfo", stringBuilder.toString());
        return resMap;
    }

    /**
     * 将dynamicObjectCollection转成map<kay, 值>
     *
     * @param key     map中的key
     * @param dynamicObjectCollection 原数组
     * @return 转成map形式
     */
    public static Map<String, DynamicObject> dynamicObjectCollectionToMap(String key, DynamicObjectCollection dynamicObjectCollection) {
        // Keys are the string value of the given property; when two objects share a key, the later
        // one in collection order replaces the earlier.
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject dy : dynamicObjectCollection) {
            map.put(dy.getString(key), dy);
        }
        return map;
    }

    /**
     * 创建附件字段
     *
     * @param dynamicObjectType 服务端动态实体类型
     * @param fbasedataId       fbasedataId
     * @return 附件字段
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType dynamicObjectType, long fbasedataId) {
        // Returns a one-element collection whose object gets a fresh FPKID from ID.genLongId and
        // carries fbasedataId in both fbasedataid and fbasedataid_id.
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        DynamicObject dyFile = new DynamicObject(dynamicObjectType);
        dyFile.set("FPKID", ID.genLongId());
        dyFile.set("fbasedataid", fbasedataId);
        dyFile.set("fbasedataid_id", fbasedataId);
        fileList.add(dyFile);
        return fileList;
    }

    /**
     * 文件URL校验：含有"path="时，只取"path="之后的部分
     *
     * @param url 文件URL
     * @return 处理后的URL
     */
    public static String checkUrl(String url) {
        // Null or empty input is returned unchanged. Example: a?path=x/y.doc becomes x/y.doc. Only
        // the text between the first path= and any later path= is kept.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            if (url.contains("path=")) {
                url = url.split("path=")[1];
            }
        }
        return url;
    }

    /**
     * 解析exception
     *
     * @param exception e
     * @return 解析exception返回
     */
    public static String getExceptionDetailInfo(Throwable exception) {
        // A null argument returns a fixed text instead of throwing. Otherwise the full stack
        // trace, including causes, is printed into a StringWriter and returned as one string. The
        // catch covers the IOException that closing the writers may declare, and returns a
        // localized message instead.
        if (exception == null) {
            return "exception is null";
        }
        String retMsg = "";
        try(StringWriter sw = new StringWriter();
            // try-with-resources 在声明变量后对资源进行管理。
            PrintWriter pw = new PrintWriter(sw)){
            exception.printStackTrace(pw);
            pw.flush();
            sw.flush();
            retMsg = sw.toString();
        } catch (IOException e) {
            String msgTpl = ResManager.loadKDString("exception 解析失败！%s", "CommonUtil_21", "sys-ricc-common", new Object[0]);
            retMsg = String.format(msgTpl, e.getMessage());
        }
        return retMsg;
    }

    /**
     * 增加下载次数
     *
     * @param packetPks 传输包立即导入-主键ID集合
     */
    public static void afterDownload(List<Object> packetPks) {
        // Loads every packet in packetPks and adds one to dltrcount, so 2 becomes 3. Packets with
        // status C are also set to the locked value. All packets are saved in one operation
        // carrying the downloadAndTransfer option, and a failed save throws a RiccBizException
        // listing all error information.
        DynamicObjectType datapacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        DynamicObject[] needAddCountDataPackets = BusinessDataServiceHelper.load(packetPks.toArray(), datapacketType);
        for (DynamicObject needAddCountDataPacket : needAddCountDataPackets) {
            needAddCountDataPacket.set("dltrcount", needAddCountDataPacket.getInt("dltrcount") + 1);
            //状态为C的传输包在下载后加锁
            String status = needAddCountDataPacket.getString("status");
            if (kd.bos.dataentity.utils.StringUtils.equals(status, "C")) {
                needAddCountDataPacket.set("lockedstatus", PacketLockEnum.IS_LOCKED.getVal());
            }
        }
        //标记本次保存为下载次数更新
        OperateOption option = OperateOption.create();
        option.setVariableValue("downloadAndTransfer", Boolean.TRUE.toString());
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", needAddCountDataPackets, option);
        if (!operationResult.isSuccess()) {
            String msgTpl = ResManager.loadKDString("下载次数增加失败！%s", "CommonUtil_31", "sys-ricc-common", new Object[0]);
            throw new RiccBizException(String.format(msgTpl, operationResult.getAllErrorInfo().toString()));
        }
    }

    /**
     * The JVM property exception_showstacktrace set to exactly true wins. Otherwise the cached
     * public parameter showstacktrace decides, cast to Boolean. A null or empty cache, or a
     * missing parameter, gives false.
     */
    public static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if ("true".equals(showStackTrace)) {
            return true;
        }

        // 判断参数，是否允许Exception的StackTrach在信息中输出.
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return (Boolean) isShowStackTrace;
            }
        }
        return false;
    }

    /**
     * Wraps a KDBizException as an Error-level ValidationErrorInfo at data and row index 0,
     * carrying the exception's error code, a localized title and its message. The key is null when
     * obj is null.
     */
    public static ValidationErrorInfo buildOpErrMessage(DynamicObject obj, KDBizException exp) {
        Object pkId = null;
        if (!Objects.isNull(obj)) {
            pkId = obj.getPkValue();
        }
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, exp.getErrorCode().getCode(), ResManager.loadKDString("Ricc操作错误提示", "CommonUtil_28", "sys-ricc-common", new Object[0]), msg, errorLevel);
    }

    /**
     * Looks the key up for the tenant of the current RequestContext, so it needs a request context
     * to be present.
     */
    public static String getTenantProperty(String key) {
        String tenantId = RequestContext.get().getTenantId();
        return SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }

    /**
     * True only when the environment role from SysParaUtil equals the PRD value of EnvRoleEnum.
     */
    public static boolean isProductionEnvironment() {
        String envRole = SysParaUtil.getenvRole();
        return kd.bos.dataentity.utils.StringUtils.equals(envRole, EnvRoleEnum.PRD.getVal());
    }

    /**
     * Batch packing is allowed everywhere outside production; in production it is allowed only
     * when the current user is an admin user.
     */
    public static boolean whetherBatchPack() {
        boolean result = true;
        if (isProductionEnvironment()) {
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (!isAdmin) {
                result = false;
            }
        }
        return result;
    }
}
