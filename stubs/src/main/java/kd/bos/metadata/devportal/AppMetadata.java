// Stand-in of the host platform's API: the metadata of an app (a bos_devportal_bizapp row) with
// its function packets (its bos_devportal_bizunit rows).
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {
    private String id;
    private String number;
    private LocaleString name;
    private String bizCloudID;
    private String devType;
    private String masterId;
    private String inheritPath;
    private final List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    /** "2" for an app that extends another (its master app). */
    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /** Comma separated ids of the apps this one inherits from. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }
}
