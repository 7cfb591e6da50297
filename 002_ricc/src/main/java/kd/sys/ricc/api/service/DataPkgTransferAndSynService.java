/*
 * Receives a transfer packet sent by another data center as a hex-encoded zip, saves it as the
 * local packet of the same number, and for the sync methods imports its sub packets here.
 * checkParam rejects a call with blank data or packetNumber. doService then runs unzip, savePacket
 * and, for the sync method names, syncSubPackets, and turns any exception into status 1.
 * uploadPacket reuses unzip and savePacket for a zip uploaded by hand. Every reply is an
 * ApiResult.success whose data is the status code and whose message is the serialized LogRecorder,
 * so callers must read the outcome from data.
 */
package kd.sys.ricc.api.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.api.ApiArgs;
import kd.sys.ricc.api.RiccWebApiService;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.constant.SynStatus;
import kd.sys.ricc.common.constant.TransferType;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.log.LogRecorder;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 传输包传输及同步接口：接收源数据中心传来的传输包（hex编码的zip），保存为本数据中心的传输包；
 * 同步类的方法再把其中的子传输包逐个引入本数据中心。
 * <p>
 * 返回的 data：0 传输成功；1 传输或同步发生异常；3 传输成功，有子传输包同步失败；4 传输成功，同步全部成功。
 * message 为序列化的 LogRecorder，同步时其 entryLogs 为各子传输包的同步日志（执行日志的同步分录）。
 */
public class DataPkgTransferAndSynService extends RiccWebApiService {

    private static final Log logger = LogFactory.getLog(DataPkgTransferAndSynService.class);

    /**
     * 传输包复制到本数据中心时不带过来的字段：分录另行保存，引用的数据只在源数据中心有效
     */
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList(CommonConstant.DATAPACKETENTRY, "creator", "packetversion", "destdatacenter"));

    @Override
    protected void checkParam(ApiArgs apiArgs) {
        Map<String, Object> params = apiArgs.getParams();
        // Both values are needed: data carries the zip, and packetNumber names the packet in the
        // failure message. The reply is still a success result with data 1, so the status lives
        // only in data.
        if (StringUtils.isBlank(params.get("data")) || StringUtils.isBlank(params.get("packetNumber"))) {
            LogRecorder logRecorder = new LogRecorder().append(ResManager.loadKDString("传输包数据为空，无法传输。",
                    "DataPkgTransferAndSynService_0", "sys-ricc-platform", new Object[0]));
            setResult(apiArgs, "1", logRecorder);
            apiArgs.setCancel(true);
        }
    }

    @Override
    protected void doService(ApiArgs apiArgs) {
        Map<String, Object> params = apiArgs.getParams();
        // Only the two sync method names trigger syncing. Any other value, including null, saves
        // the packet and returns 0, because the constants are the ones calling equals.
        String methodName = (String) params.get("methodName");
        String packetNumber = (String) params.get("packetNumber");
        LogRecorder logRecorder = new LogRecorder();
        String result;
        try {
            // A malformed hex string, a damaged zip or a missing packet JSON throws here and ends
            // in the catch below with status 1.
            Map<String, byte[]> files = unzip(Hex.decode((String) params.get("data")));
            // The packet is saved before any sync, also for the sync-only method. A sub packet
            // that reports failure therefore still leaves the transferred packet in place and
            // yields 3.
            DynamicObject packet = savePacket(files, packetNumber, PacketDataSourceTypeEnum.DATASOURCE_TRANSFER.getVal());
            if (TransferType.TRANSFERANDSYN.equals(methodName) || TransferType.ONLYSYN.equals(methodName)) {
                result = syncSubPackets(packet, logRecorder);
            } else {
                result = "0";
            }
        } catch (Exception e) {
            logger.error("传输包传输接口处理失败，传输包：" + packetNumber, e);
            String msgTpl = ResManager.loadKDString("传输包“%s”在目标数据中心处理失败：", "DataPkgTransferAndSynService_1",
                    "sys-ricc-platform", new Object[0]);
            logRecorder.append(String.format(msgTpl, packetNumber), e);
            result = "1";
        }
        setResult(apiArgs, result, logRecorder);
    }

    private static void setResult(ApiArgs apiArgs, String data, LogRecorder logRecorder) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(SerializationUtils.toJsonString(logRecorder));
        apiArgs.setResult(result);
    }

    /**
     * 解压：条目名为键，内容为值
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // When an entry name occurs twice, the later entry's content wins. Each read takes only
        // the current entry's bytes, because ZipInputStream reports end of stream at the entry
        // boundary.
        Map<String, byte[]> files = new HashMap<>(8);
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                files.put(entry.getName(), FileUtils.inputStreamToByte(zis));
            }
        }
        return files;
    }

    /**
     * 手工上传：传输包下载时打成的zip保存为本数据中心的传输包
     *
     * @param zip      zip内容
     * @param fileName zip的文件名
     */
    public static DynamicObject uploadPacket(byte[] zip, String fileName) throws IOException {
        // The file name only labels the missing-data message; the packet number is read from the
        // packet JSON inside the zip.
        return savePacket(unzip(zip), fileName, PacketDataSourceTypeEnum.DATASOURCE_UPLOAD.getVal());
    }

    /**
     * 保存传输包：同编码的传输包已存在时替换其内容，否则新建；子传输包文件上传到本数据中心的文件服务器
     *
     * @param name       数据文件缺失时提示的名称
     * @param datasource 传输包的数据来源
     */
    private static DynamicObject savePacket(Map<String, byte[]> files, String name, String datasource) throws IOException {
        byte[] packetJson = files.get(CommonConstant.DATA_PACKET_JSON);
        if (packetJson == null) {
            String msgTpl = ResManager.loadKDString("传输包“%s”的数据文件缺失。", "DataPkgTransferAndSynService_2",
                    "sys-ricc-platform", new Object[0]);
            throw new IllegalArgumentException(String.format(msgTpl, name));
        }
        DynamicObject srcPacket = (DynamicObject) DynamicObjectSerializeUtil.deserialize(
                new String(packetJson, java.nio.charset.StandardCharsets.UTF_8),
                EntityMetadataCache.getDataEntityType(CommonConstant.DATAPACKET_FORMID))[0];
        String packetNumber = srcPacket.getString("number");

        // Matching by number makes a repeated transfer of the same packet replace the local one
        // instead of creating a second one.
        DynamicObject packet = BusinessDataServiceHelper.loadSingle(CommonConstant.DATAPACKET_FORMID,
                new QFilter("number", "=", packetNumber).toArray());
        Object packetId = packet == null ? null : packet.getPkValue();
        if (packet == null) {
            packet = BusinessDataServiceHelper.newDynamicObject(CommonConstant.DATAPACKET_FORMID);
        }
        DynamicObjectUtil.copy(srcPacket, packet, NOT_COPIED, null);
        // Resetting id after the copy keeps the existing local primary key, or null for a new
        // packet, whatever id the copy wrote.
        packet.set("id", packetId);
        packet.set("datasource", datasource);
        packet.set("subpacketcount", 0);
        // Old entries are dropped and rebuilt from the zip below, so a replaced packet never keeps
        // entries from an earlier transfer.
        packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY).clear();
        // The header is saved first because the file upload and the entry save below need the
        // packet's primary key.
        SaveServiceHelper.save(new DynamicObject[]{packet});

        List<DynamicObject> subDataPackets = new ArrayList<>();
        for (DynamicObject srcEntry : srcPacket.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY)) {
            String fileName = srcEntry.getString("filename");
            byte[] content = files.get(fileName);
            // A source entry whose file is not in the zip is skipped without error, so the local
            // packet can have fewer entries than the source.
            if (content == null) {
                continue;
            }
            // 每个文件单独放在一个本地目录中，上传后连同目录删除
            String localPath = FileUtils.generateLocalPath();
            FileUtils.checkAndCreateDir(localPath);
            String filePath = localPath + File.separator + fileName;
            Path localDir = Paths.get(localPath).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            // The file name comes from the received JSON, so the normalized target must lie
            // strictly inside the fresh directory. With directory /tmp/a, the name ../b resolves
            // to /tmp/b and is rejected, and the name . resolves to the directory itself and is
            // also rejected. The header saved earlier stays in place when this throws.
            if (!target.startsWith(localDir) || target.equals(localDir)) {
                String msgTpl = ResManager.loadKDString("子传输包文件名“%s”不合法。", "DataPkgTransferAndSynService_4",
                        "sys-ricc-platform", new Object[0]);
                throw new IllegalArgumentException(String.format(msgTpl, fileName));
            }
            Files.write(target, content);
            // The file goes under the configured save path plus the packet number, and the first
            // returned attachment's id links the file to the new entry row.
            List<DynamicObject> attachments = CommonUtil.uploadDataPacket(packet.getPkValue(), localPath, filePath,
                    SysParaUtil.getSavePath() + packetNumber, fileName);
            long fileId = attachments.get(0).getLong("id");
            DynamicObject subDataPacket = SubDataPacketDispatch.createEntryRow(getPacketType(srcEntry),
                    srcEntry.get("bizobject_id"), srcEntry.getInt("relylevel"), fileId, fileName, custParam(srcEntry),
                    srcEntry.getString("packetdata_tag"));
            // The source entry status is kept, so entries marked invalid at the source stay
            // invalid and are skipped when syncing.
            subDataPacket.set("entrystatus", srcEntry.getString("entrystatus"));
            subDataPackets.add(subDataPacket);
        }
        if (!subDataPackets.isEmpty()) {
            SubDataPacketDispatch.saveBatchSubDataPacket(packet.getPkValue(), subDataPackets);
        }
        // Reloaded so the returned packet carries the entries just saved, which syncSubPackets
        // reads.
        return BusinessDataServiceHelper.loadSingle(packet.getPkValue(), CommonConstant.DATAPACKET_FORMID);
    }

    /**
     * Only the base-data item type maps to base data; any other sub packet type, including a blank
     * one, is treated as config.
     */
    private static String getPacketType(DynamicObject subDataPacket) {
        return CommonConstant.RICC_BASEDATA_ITEM.equals(subDataPacket.getString("subpackettype"))
                ? DataPacketTypeEnum.BASEDATA.getVal() : DataPacketTypeEnum.CONFIG.getVal();
    }

    /**
     * 同步传输包，各子传输包的同步日志序列化后放在 logRecorder 的 entryLogs 中
     *
     * @return 接口结果：4 全部同步成功，3 有子传输包同步失败
     */
    private static String syncSubPackets(DynamicObject packet, LogRecorder logRecorder) {
        // A new, unsaved log object only supplies a collection of the sync entry type, so the logs
        // can be serialized with that type.
        DynamicObjectCollection entryLogs = BusinessDataServiceHelper.newDynamicObject(CommonConstant.RICC_LOG)
                .getDynamicObjectCollection("synlogentry");
        boolean allSuccess = syncSubPackets(packet, logRecorder, entryLogs);
        logRecorder.setEntryLogs(DynamicObjectSerializeUtil.serialize(entryLogs.toArray(), entryLogs.getDynamicObjectType()));
        // A packet with no valid sub packets leaves allSuccess true and returns 4.
        return allSuccess ? "4" : "3";
    }

    /**
     * 按依赖层级依次引入传输包内未作废的子传输包，每个子传输包在 entryLogs（执行日志的同步分录）中记一条同步日志，
     * 失败的原因记入 logRecorder
     *
     * @return 是否全部同步成功
     */
    public static boolean syncSubPackets(DynamicObject packet, LogRecorder logRecorder, DynamicObjectCollection entryLogs) {
        // Works on a copy so that removing invalid entries and sorting do not change the packet's
        // own entry collection.
        List<DynamicObject> subDataPackets = new ArrayList<>(packet.getDynamicObjectCollection(CommonConstant.DATAPACKETENTRY));
        subDataPackets.removeIf(entry -> PacketEntryStatusEnum.INVALID.getVal().equals(entry.getString("entrystatus")));
        // Lower dependency levels are imported first. List.sort is stable, so entries of equal
        // level keep their entry order; levels 2, 0, 1 run as 0, 1, 2.
        subDataPackets.sort((a, b) -> Integer.compare(a.getInt("relylevel"), b.getInt("relylevel")));
        boolean allSuccess = true;
        // A failure does not stop the loop, so later sub packets are still imported even when they
        // depend on one that failed.
        for (DynamicObject subDataPacket : subDataPackets) {
            SdpOutputParams out = importSubPacket(subDataPacket);
            allSuccess &= out.isSuccess();
            DynamicObject entryLog = entryLogs.addNew();
            entryLog.set("seq", subDataPacket.getInt("seq"));
            entryLog.set("entrysynstatus", out.isSuccess() ? SynStatus.SYN_DONE : SynStatus.SYN_FAILED);
            entryLog.set("entrysuccesscount", out.getParam().getOrDefault("successCount", 0));
            entryLog.set("entryfailedcount", out.getParam().getOrDefault("failedCount", 0));
            String message = out.isSuccess() ? String.format(ResManager.loadKDString("子传输包“%s”同步成功。",
                    "DataPkgTransferAndSynService_3", "sys-ricc-platform", new Object[0]), subDataPacket.getString("filename"))
                    : out.getErrorStr();
            entryLog.set("synlog_tag", message);
            if (!out.isSuccess()) {
                logRecorder.append(out.getErrorStr(), out.getDevErrorStr());
            }
        }
        return allSuccess;
    }

    private static SdpOutputParams importSubPacket(DynamicObject subDataPacket) {
        // Expects at least one attached file, as each entry built in savePacket has one; an entry
        // without a file makes get(0) throw.
        DynamicObject file = subDataPacket.getDynamicObjectCollection("subdatapacketfile").get(0).getDynamicObject("fbasedataid");
        Map<String, Object> param = new HashMap<>(4);
        param.put("guideInfo", subDataPacket.getDynamicObject("bizobject"));
        param.put("fileUrl", file.getString("url"));
        param.put("fileName", subDataPacket.getString("filename"));
        param.put("custparam", custParam(subDataPacket));
        return SubDataPacketDispatch.importPacket(getPacketType(subDataPacket), param);
    }

    /** 子传输包的自定义参数，与导出时写入的一致 */
    private static Map<String, Object> custParam(DynamicObject subDataPacket) {
        String custParamStr = subDataPacket.getString("custparam_tag");
        return StringUtils.isBlank(custParamStr) ? null : JSON.parseObject(custParamStr);
    }
}
