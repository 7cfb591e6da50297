/*
 * Computes MD5 digests as 32-character lowercase hex strings for text, files and input streams,
 * and checks files or streams against an expected digest. The check methods get the digest from
 * fileToMd5 or inStreamToMd5 and compare by exact string equality, so an expected value written in
 * upper case never matches. Digest and read failures are thrown as RiccBizException.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 用于获取文件的MD5值
 *
 */
@Deprecated
public class MD5Util {

    private MD5Util() {

    }

    /**
     * MD5加密<br>
     *     需要用到文件的md5值时，先用 {@link #fileToMd5}生成
     * @param plainText 明文
     * @return 32位密文
     */
    public static String stringToMd5(String plainText) {
        byte[] secretBytes = null;
        try {
            // The text is encoded with the platform default charset, so the same string can hash
            // differently on machines whose defaults differ.
            secretBytes = MessageDigest.getInstance("md5").digest(
                    plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RiccBizException(ResManager.loadKDString("没有这个md5算法！", "MD5Util_5", "sys-ricc-common"), e);
        }
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints only
        // 31 hex digits, and the loop below pads one 0 back to reach 32.
        StringBuilder md5code = new StringBuilder(new BigInteger(1, secretBytes).toString(16));
        while (md5code.length() < 32) {
            md5code.insert(0, "0");
        }
        return md5code.toString();
    }

    /**
     * MD5校验
     * @return 是否校验成功
     */
    public static boolean md5CheckForFile(File file, String md5) {
        // A null file, or a null or empty expected value, returns false without reading anything.
        if (file == null || (md5 == null || "".equals(md5))) {
            return false;
        }
        // 计算该md5值
        return md5.equals(fileToMd5(file));
    }

    /**
     * MD5校验
     * @return 是否校验成功
     */
    public static boolean md5CheckForInputStream(InputStream inputStream, String md5) {
        if (inputStream == null || (md5 == null || "".equals(md5))) {
            return false;
        }
        // 计算该md5值
        return md5.equals(inStreamToMd5(inputStream));
    }

    /**
     * 文件转md5<br/>
     * @param file 文件
     * @return 文件md5字符串
     */
    public static String fileToMd5(File file) {
        try {
            // Try-with-resources closes the file even when reading or hashing fails; a missing
            // file is also wrapped in RiccBizException.
            try (FileInputStream fileInputStream = new FileInputStream(file);) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int length;
                while ((length = fileInputStream.read(buffer)) != -1) {
                    md5.update(buffer, 0, length);
                }
                return new String(Hex.encodeHex(md5.digest()));
            }
        } catch (Exception e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("获取MD5值失败：%s", "MD5Util_6", "sys-ricc-common"), e.getMessage()), e);
        }
    }

    /**
     * InputStream转md5
     * @param in 输入流
     * @return 输入流md5字符串
     */
    public static String inStreamToMd5(InputStream in) {
        // Reads the stream to its end but does not close it, so the caller keeps ownership and
        // gets the stream back consumed.
        try {
            MessageDigest mD5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                mD5.update(buffer, 0, length);
            }
            return new String(Hex.encodeHex(mD5.digest()));
        } catch (Exception e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("获取输入流的MD5值失败：%s", "MD5Util_7", "sys-ricc-common"), e.getMessage()), e);
        }
    }

}
