// Stand-in of the host platform's API: app metadata, read from the data center's
// bos_devportal_bizapp and bos_devportal_bizunit rows.
package kd.bos.servicehelper.devportal;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The app's metadata, null when there is no such app; the flag (reload) changes nothing. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean reload) {
        DynamicObject app = appId == null ? null : DataCenter.current().find("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(name(app));
        Object cloud = app.get("bizcloud_id");
        meta.setBizCloudID(cloud == null ? null : cloud.toString());
        meta.setDevType(app.getString("devtype"));
        meta.setMasterId(app.getString("masterid"));
        meta.setInheritPath(app.getString("inheritpath"));
        for (DynamicObject unit : DataCenter.current().rows("bos_devportal_bizunit")) {
            if (meta.getId().equals(unit.getString("bizappid"))) {
                meta.getAppFunctionPackets().add(new AppFunctionPacketElement(unit.getString("id"), name(unit)));
            }
        }
        return meta;
    }

    private static LocaleString name(DynamicObject row) {
        ILocaleString name = row.getLocaleString("name");
        return name instanceof LocaleString ? (LocaleString) name : new LocaleString(row.getString("name"));
    }
}
