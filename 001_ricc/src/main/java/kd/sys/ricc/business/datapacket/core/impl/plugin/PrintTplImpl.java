/*
 * Exports and imports print templates for a data packet. Export checks the export permission and
 * collects template ids: every row matching the configured export filters when nothing is
 * selected, otherwise the selected rows of type B. It has tplImpExp build the archive, copies the
 * result from the temp file cache into a timestamped zip under the local path, and reports
 * progress. Import checks the import permission, feeds the uploaded attachment to a new
 * PrintTplImpExp, and turns the returned counts into messages and success/failed totals. Both
 * methods set success by whether any error text was appended to the output.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @desciption: 打印模板 Business Logic Layer Implement.
 */
public class PrintTplImpl implements ISubDataPacket {
    private static final Log logger = LogFactory.getLog(PrintTplImpl.class);

    /**
     * 打印模板业务标识
     */
    private final static String BOS_MANAGE_PRINT_TPL = "bos_manageprinttpl";
    /**
     * Field read from each full-export query row, holding the referenced template id as a string
     * that feeds tplidList.
     */
    private static final String PRINT_TPL_ID_ID = "printtplid_id";

    /**
     * Instance used only by exportPacket; importPacket creates its own PrintTplImpExp.
     */
    private final PrintTplImpExp tplImpExp = new PrintTplImpExp();

    /**
     * Permission item passed to checkPermissions on export; the import item below is used in the
     * same way by importPacket.
     */
    private static final String PRINT_EXPORT_PERM = "2/B5HI/S4MOW";
    private static final String PRINT_IMPORT_PERM = "2/B541DS7VZW";

    /**
     * 导出方法.
     * 根据需求适配实现
     *
     * @param sdpInputParams 参数
     * @return 导出结果
     * @see SdpInputParams
     * @see SdpOutputParams
     */
    @SuppressWarnings("java:S1141")
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> customParam = sdpInputParams.getParam();
        String entityName = (String) customParam.get("entityname");
        String appId = (String) customParam.get("bizappid");

        // checkPermissions receives sdpOutputParams so it can record its own message; on false the
        // method only marks failure and returns.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, BOS_MANAGE_PRINT_TPL, entityName, sdpOutputParams, PRINT_EXPORT_PERM);
        if (!hashPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        List<String> tplidList = new ArrayList<>();
        Object[] primaryKeyValues = sdpInputParams.getSelectRows().getPrimaryKeyValues();
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

        boolean isFullExport = false;
        // An empty primary key array means no row was ticked, so every template passing the
        // configured export filters is exported.
        if (primaryKeyValues.length <= 0) {
            isFullExport = true;
        }
        // Applied only on the selective path; the full export query below does not add this type
        // condition.
        QFilter newTplFilter = new QFilter("type", "=", "B");
        if (isFullExport) {
            DynamicObjectCollection tpls = QueryServiceHelper.query(BOS_MANAGE_PRINT_TPL, PRINT_TPL_ID_ID, ConfigItemHelper.getExportAllFiltersByNumber(BOS_MANAGE_PRINT_TPL));
            tpls.forEach(x -> tplidList.add(x.getString(PRINT_TPL_ID_ID)));
        } else {
            Map<Object, DynamicObject> cacheObjs = BusinessDataServiceHelper.loadFromCache(BOS_MANAGE_PRINT_TPL, "printtplid.id, printtplid.number, printtplid.name", newTplFilter.and("id", "in", primaryKeyValues).toArray());
            // Any selected id that does not load under the type B filter aborts the whole export.
            // For example, 3 selected and 2 loaded appends the message and returns before anything
            // is exported.
            if (primaryKeyValues.length > cacheObjs.size()) {
                logger.error("勾选数据存在旧模板，旧模板不支持导出。");
                sdpOutputParams.append(ResManager.loadKDString("勾选数据存在旧模板，旧模板不支持导出。", "PrintTplImpl_0",
                        "sys-ricc-business", new Object[0]));
                return sdpOutputParams;
            }
            // 勾选信息填写
            StringBuilder selectedInfo = new StringBuilder(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
            int i = 1;
            for (Map.Entry<Object, DynamicObject> entry : cacheObjs.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                tplidList.add(entryValue.getString(PRINT_TPL_ID_ID));
                DynamicObject printtplInfo = entryValue.getDynamicObject("printtplid");
                // Each summary line holds a running index starting at 1, then the template number
                // and name, separated by double tabs and ended by a platform newline.
                selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i++, printtplInfo.getString("number"), printtplInfo.getString("name")));
            }
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        }

        // The target path is fixed before export so that it can be reported on the output even if
        // the download later fails.
        String locafile = sdpInputParams.getLocalPath() + File.separator + System.currentTimeMillis() + ".zip";
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = null;
        try {
            // Returns a key into the temp file cache. A thrown exception is logged and recorded,
            // and url stays null.
            url = tplImpExp.doExport(tplidList, 5000);
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导出异常。", "PrintTplImpl_1",
                    "sys-ricc-business", new Object[0]), e);
        }
        // A null or empty url stops here, whether it came from an exception or from an empty
        // return, so no download is attempted.
        if (StringUtils.isEmpty(url)) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // Copies the cached archive in 1 KB chunks; try-with-resources closes both streams even
        // when a read or write throws.
        try (InputStream inStream = downLoad.getInputStream(url);
             FileOutputStream fileOutputStream = new FileOutputStream(locafile)) {
            byte[] bytes = new byte[1024];
            int read;
            while ((read = inStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("下载打印模板出现异常。", "PrintTplImpl_2",
                    "sys-ricc-business", new Object[0]), e);
        }
        //设置返回结果

        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        sdpOutputParams.setExportFilePath(locafile);
        //上报进度
        ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, sdpInputParams.getSelectRows().size(), sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    /**
     * 导入方法.
     * 根据需求适配实现
     *
     * @param sdpInputParams 参数
     * @return 导入结果
     * @see SdpInputParams
     * @see SdpOutputParams
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> inputParam = sdpInputParams.getParam();
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // guideInfo supplies the entity name and its page's business app id for the permission
        // check.
        DynamicObject guide = (DynamicObject) inputParam.get("guideInfo");
        String entityName = guide.getString("name");
        String appId = guide.getString("page.bizappid");
        // Import passes an extra permission code ahead of PRINT_IMPORT_PERM, unlike the export
        // check.
        boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(),
                appId, BOS_MANAGE_PRINT_TPL, entityName, sdpOutputParams, "47150e89000000ac", PRINT_IMPORT_PERM);
        if (!hashPermissions) {
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        String fileUrl = (String) inputParam.get("fileUrl");
        AbstractImpExp<PrintTplService, PrintTplMetaXml> impExpService = new PrintTplImpExp();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            // The result map is read through the keys success, count and message, where message
            // holds a list of error strings.
            Map<String, Object> result = impExpService.doImport(inputStream);
            int success = (Integer) result.get("success");
            int count = (Integer) result.get("count");
            @SuppressWarnings("unchecked")
            List<String> errMsg = (List<String>) result.get("message");
            // A count of zero means no template was parsed, and all messages are joined by
            // newlines. With success also zero, the next check does not add a second message.
            if (count == 0) {
                String showMsg = ResManager.loadKDString("打印模板解析失败！%s",
                        "PrintTplImpl_3", "sys-ricc-business", new Object[0]);
                showMsg = String.format(showMsg, StringUtils.join(errMsg.toArray(), "\n"));
                sdpOutputParams.append(showMsg);
            }
            // For example, count 5 and success 3 yields a message of 5 templates with 3 imported
            // plus the reasons, and failedCount is set to 2.
            if (success != count) { // 导入模板存在异常
                String showMsg = ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。失败原因：\n%3$s",
                        "PrintTplImpl_6", "sys-ricc-business", new Object[0]);
                showMsg = String.format(showMsg, count, success, StringUtils.join(errMsg.toArray(), "\n"));
                sdpOutputParams.append(showMsg);
            }
            Map<String, Object> param = new HashMap<>(2);
            param.put("successCount", success);
            param.put("failedCount", count - success);
            sdpOutputParams.setParam(param);
        } catch (IOException e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导入出现异常。",
                    "PrintTplImpl_5", "sys-ricc-business", new Object[0]), e);
        }

        // Success is true only when none of the messages above was appended.
        boolean success = sdpOutputParams.getError().length() <= 0;
        sdpOutputParams.setSuccess(success);
        return sdpOutputParams;
    }
}
