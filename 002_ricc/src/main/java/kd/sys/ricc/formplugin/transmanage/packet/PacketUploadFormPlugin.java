/*
 * Upload dialog for a packet zip file. The first uploaded file is read from the temporary file
 * cache and passed as bytes, with its name, to uploadPacket. The new packet's number is returned
 * to the parent, and any failure is logged and shown instead.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.io.InputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.api.service.DataPkgTransferAndSynService;
import kd.sys.ricc.common.util.FileUtils;

/**
 * 传输包上传界面插件：上传的传输包zip（传输包下载时打成的zip）保存为手工上传的传输包，传输包编码返回列表
 */
public class PacketUploadFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(PacketUploadFormPlugin.class);

    private static final String KEY_PACKET_FILE = "packetfile";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered on the packetfile control, so upload fires for files dropped
        // on it.
        this.getControl(KEY_PACKET_FILE).addUploadListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void upload(UploadEvent evt) {
        // Only the first uploaded file is used. Each entry is a map holding at least url and name.
        Map<String, Object> file = (Map<String, Object>) evt.getUrls()[0];
        String url = (String) file.get("url");
        // The url points into the temporary file cache, and try-with-resources closes the stream
        // on every path.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            DynamicObject packet = DataPkgTransferAndSynService.uploadPacket(FileUtils.inputStreamToByte(in), (String) file.get("name"));
            // Returning the packet number before closing lets the parent list locate the new
            // packet.
            this.getView().returnDataToParent(packet.getString("number"));
            this.getView().close();
        } catch (Exception e) {
            // Any exception, including one from reading the cache, is shown with its message and
            // the dialog stays open.
            logger.error("传输包上传失败", e);
            String msgTpl = ResManager.loadKDString("传输包上传失败：%s", "PacketUploadFormPlugin_0", "sys-ricc-platform");
            this.getView().showErrorNotification(String.format(msgTpl, e.getMessage()));
        }
    }
}
