/*
 * Wraps commons-codec hex so that a packet archive can travel as text: encode turns bytes into hex
 * digits, and decode turns them back into bytes.
 */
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

    /**
     * 目标数据中心把收到的文本还原为压缩包
     */
    public static byte[] decode(String text) {
        try {
            return org.apache.commons.codec.binary.Hex.decodeHex(text);
        } catch (org.apache.commons.codec.DecoderException e) {
            // Rethrown unchecked, so callers need no checked handling; text of odd length or with
            // non-hex characters ends up here.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
