/*
 * Holds one runtime metadata record and, keyed by developer id, its extension records, each itself
 * a RuntimeMetaInfo, so a base entry and its extensions travel together as one serializable tree.
 */
package kd.sys.ricc.business.metadata.compare;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运行时元数据信息，及其扩展元数据（按开发商标识）
 */
public class RuntimeMetaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String number;

    private String name;

    private String isv;

    private String version;

    private String modifyDate;

    private String parentId;

    /**
     * 扩展元数据，键为开发商标识
     */
    private Map<String, RuntimeMetaInfo> extendMeta = new LinkedHashMap<>(4);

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Map<String, RuntimeMetaInfo> getExtendMeta() {
        return extendMeta;
    }

    /**
     * The given map is used as is, so later addExtendMeta calls write into that map.
     */
    public void setExtendMeta(Map<String, RuntimeMetaInfo> extendMeta) {
        this.extendMeta = extendMeta;
    }

    /**
     * 添加扩展元数据，同一开发商的后加者替换先加者
     */
    public void addExtendMeta(RuntimeMetaInfo runtimeMetaInfo) {
        // A LinkedHashMap keeps keys in first-insertion order, so a developer whose entry is
        // replaced keeps its earlier position; a null isv is accepted as a key like any other.
        extendMeta.put(runtimeMetaInfo.getIsv(), runtimeMetaInfo);
    }
}
