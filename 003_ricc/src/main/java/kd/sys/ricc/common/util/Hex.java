package kd.sys.ricc.common.util;

/**
 * 十六进制编码，传输包压缩文件以此文本发送到目标数据中心
 */
public class Hex {

    private Hex() {
    }

    public static String encode(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }
}
