/*
 * Keys of configuration control settings, each constant wrapping the string that getValue returns,
 * such as "canremotesync" for CAN_REMOTE_SYNC. No reverse lookup from string to constant exists
 * here, so callers compare getValue results.
 */
package kd.sys.ricc.common.enums;

public enum ConfigControlItems {
    // 基础数据维护授权类型
    CHANGE_PERM_TYPE("changepermtype"),

    // （仅保存）允许添加到数据包
    CAN_ADD_PACKET("canaddpacket"),

    //（在线传输）允许创建数据包
    CAN_CREATE_PACKET("cancreatepacket"),

    // 允许定时打包云 =》 元数据
    CAN_META_PACK("canmetapack"),

    // 允许定时打包云  基础数据配置项
    CAN_ONEKEY_PACK("canonekeypack"),

    // （在线传输）允许下载云 =》 数据中心
    CAN_DOWNLOAD_PACKET("candownloadpacket"),

    // （在线传输）允许上传数据中心 =》 云
    CAN_UPLOAD_PACKET("canuploadpacket"),

    // 允许同步远程数据
    CAN_REMOTE_SYNC("canremotesync"),

    // 上传数据包状态限制
    UPLOAD_PACKET_STATUS("uploadpacketstatus");

    private String val;

    ConfigControlItems(String value) {
        val = value;
    }

    public String getValue() {
        return val;
    }
}
