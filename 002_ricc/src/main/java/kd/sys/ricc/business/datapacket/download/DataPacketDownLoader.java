/*
 * Packs a transfer packet into a zip file and hands that file to a form for download. packetToZip
 * writes the serialized packet as the first entry. It then streams each sub-packet's attachment
 * from the attachment file service into an entry named after that sub-packet's filename.
 * loadAttachments fetches every attachment record in one query, and getAttachmentId links each
 * sub-packet row to its record by id. download builds the zip in a fresh local directory, deletes
 * that directory afterwards, and then records the download for the packet.
 */
package kd.sys.ricc.business.datapacket.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 传输包下载：把传输包打成zip。
 * <p>
 * zip中 ricc_datapacket.json 为序列化的传输包（含子传输包分录），其余每个条目为一个子传输包的文件，
 * 条目名为子传输包分录的文件名（filename）。
 */
public class DataPacketDownLoader {

    private static final String ZIP_SUFFIX = ".zip";

    private DataPacketDownLoader() {
    }

    /**
     * 把传输包打成zip
     *
     * @param packet  传输包
     * @param dir     zip所在目录
     * @param zipName zip文件名
     * @return zip的全路径
     */
    public static String packetToZip(DynamicObject packet, String dir, String zipName) {
        // The joined directory and name go through FileUtils.checkFilePath before anything is
        // written, and the checked path is the one this method returns.
        String zipFilePath = FileUtils.checkFilePath(dir + File.separator + zipName);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Entry names are encoded in UTF-8. Try-with-resources closes the zip, which finishes the
        // archive, before the path is returned.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath), StandardCharsets.UTF_8)) {
            // 传输包数据
            String packetJson = DynamicObjectSerializeUtil.serialize(new Object[]{packet}, packet.getDynamicObjectType());
            zos.putNextEntry(new ZipEntry(CommonConstant.DATA_PACKET_JSON));
            zos.write(packetJson.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            // 子传输包文件
            Map<Object, DynamicObject> attachments = loadAttachments(packet);
            for (DynamicObject subDataPacket : packet.getDynamicObjectCollection("subdatapacket")) {
                DynamicObject attachment = attachments.get(getAttachmentId(subDataPacket));
                // A row is skipped if it has no file, or if its attachment record was not found in
                // the loaded map.
                if (attachment == null) {
                    continue;
                }
                String url = CommonUtil.checkUrl(attachment.getString("url"));
                // Each entry is named by the row's filename; ZipOutputStream throws a ZipException
                // (an IOException) when a name is repeated, which ends in the RiccBizException
                // below.
                zos.putNextEntry(new ZipEntry(subDataPacket.getString("filename")));
                // Each file's input stream is closed as soon as it has been copied, while zos
                // stays open for the next entry.
                try (InputStream in = fileService.getInputStream(url)) {
                    FileUtils.inputStreamToOutputStream(in, zos);
                }
                zos.closeEntry();
            }
        } catch (IOException e) {
            // An IOException from either writing the zip or reading a file becomes a
            // RiccBizException; the message names the packet number and the cause is kept.
            String msgTpl = ResManager.loadKDString("传输包“%s”打包失败：", "DataPacketDownLoader_0", "sys-ricc-platform", new Object[0]);
            throw new RiccBizException(String.format(msgTpl, packet.getString("number")), e);
        }
        return zipFilePath;
    }

    /**
     * 加载传输包全部子传输包的附件（bd_attachment），键为附件id
     */
    private static Map<Object, DynamicObject> loadAttachments(DynamicObject packet) {
        // Rows without any file give a null id and are left out of the query.
        List<Object> attachmentIds = new ArrayList<>();
        for (DynamicObject subDataPacket : packet.getDynamicObjectCollection("subdatapacket")) {
            Object attachmentId = getAttachmentId(subDataPacket);
            if (attachmentId != null) {
                attachmentIds.add(attachmentId);
            }
        }
        // With no ids at all the query is skipped, and an empty map is returned; the zip then
        // holds only the json entry.
        if (attachmentIds.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter idFilter = new QFilter("id", "in", attachmentIds);
        // The result is keyed by primary key, which is the same kind of value getAttachmentId
        // returns, so the lookup in packetToZip matches.
        return BusinessDataServiceHelper.loadFromCache("bd_attachment", new QFilter[]{idFilter});
    }

    /**
     * 子传输包的附件id；每个子传输包只有一个附件（见 SubDataPacketDispatch.createEntryRow）
     */
    private static Object getAttachmentId(DynamicObject subDataPacket) {
        // Only the first file row is read.
        DynamicObjectCollection files = subDataPacket.getDynamicObjectCollection("subdatapacketfile");
        if (files.isEmpty()) {
            return null;
        }
        Object attachment = files.get(0).get("fbasedataid");
        // fbasedataid may hold either the loaded attachment object or only its id; both cases are
        // reduced to the id.
        return attachment instanceof DynamicObject ? ((DynamicObject) attachment).getPkValue() : attachment;
    }

    /**
     * 下载传输包：打成zip放入临时文件后交给界面下载，并增加传输包的下载次数
     *
     * @param packet 传输包
     * @param view   发起下载的界面
     */
    public static void download(DynamicObject packet, IFormView view) {
        // The finally block deletes this whole directory, whether or not packing succeeded.
        String zipPath = FileUtils.generateLocalPath();
        File zipDir = FileUtils.checkAndCreateDir(zipPath);
        try {
            String zipFilePath = packetToZip(packet, zipPath, packet.getString("number") + ZIP_SUFFIX);
            // The zip is turned into a temporary url before the local copy is deleted in finally,
            // and the view is given that url.
            String tempUrl = FileUtils.getTempUrlFormLocalFile(zipFilePath, 0);
            view.download(tempUrl);
        } finally {
            FileUtils.deleteLocalFile(zipDir);
        }
        // This runs only if packing and the view's download call did not throw, because it comes
        // after the try block.
        List<Object> packetPks = new ArrayList<>(1);
        packetPks.add(packet.getPkValue());
        CommonUtil.afterDownload(packetPks);
    }
}
