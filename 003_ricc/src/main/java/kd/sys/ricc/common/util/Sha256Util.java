/*
 * Computes SHA-256 digests as lowercase hex for files, streams and byte arrays, and compares them
 * with an expected signature. The two check methods return false for a null source or a null or
 * empty signature. Otherwise they compare the computed hex with equals, so the expected value must
 * also be lowercase hex. Read or algorithm failures surface as RiccBizException from the static
 * methods and as RuntimeException from digest.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 验证签名工具类
 *
 */
public class Sha256Util
{

    public static final String SHA_256 = "SHA-256";

    /**
     * @description: 验证签名
     * @param: [file, sign]
     * @return: boolean
     */
    public static boolean signCheckForFile(File file, String sign)
    {
        // Returns false before the file is opened, so no digest work or exception happens.
        if (file == null || sign == null || "".equals(sign))
        {
            return Boolean.FALSE;
        }

        String actualSign = fileToSha256(file);
        return sign.equals(actualSign);
    }

    /**
     * @description: 验证签名
     * @param: [inputStream, sign]
     * @return: boolean
     */
    public static boolean signCheckForInputStream(InputStream inputStream, String sign)
    {
        if (inputStream == null || sign == null || "".equals(sign))
        {
            return Boolean.FALSE;
        }

        String actualSign = inStreamToSha256(inputStream);
        return sign.equals(actualSign);
    }

    public static String fileToSha256(File file)
    {
        // Reads in 8192-byte chunks so a large file is never held in memory whole.
        // Try-with-resources closes the stream even when reading fails.
        try (FileInputStream fis = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] buf = new byte[2 * 4096];

            int len;
            while ((len = fis.read(buf)) != -1)
            {
                digest.update(buf, 0, len);
            }

            return new String(Hex.encodeHex(digest.digest()));
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, is rethrown with the file name in the
            // message.
            String msgTpl = ResManager.loadKDString("获取文件[%s]的sha256签名失败",
                    "Sha256Util_0", "sys-ricc-common");
            throw new RiccBizException(String.format(msgTpl,file.getName()), e);
        }
    }

    /**
     * Reads the stream to its end but does not close it, so closing it stays with the caller.
     */
    public static String inStreamToSha256(InputStream inputStream)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] buf = new byte[2 * 4096];

            int len;
            while ((len = inputStream.read(buf)) != -1)
            {
                digest.update(buf, 0, len);
            }

            return new String(Hex.encodeHex(digest.digest()));
        }
        catch (Exception e)
        {
            throw new RiccBizException(ResManager.loadKDString("获取输入流的sha256签名失败",
                    "Sha256Util_1", "sys-ricc-common"), e);
        }

    }

    /**
     * 计算SHA-256摘要
     *
     * @param message 待计算摘要的数据
     * @return 返回摘要，使用小写十六进制编码
     * @throws RuntimeException 当前系统不支持SHA-256算法
     */
    public String digest(byte[] message)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(Sha256Util.SHA_256);
            // Encodes the raw 32 digest bytes as lowercase hex, matching fileToSha256 and
            // inStreamToSha256.
            return new String(Hex.encodeHex(digest.digest(message)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(ResManager.loadKDString("当前系统不支持SHA-256加密算法",
                    "Sha256Util_2", "sys-ricc-common"), e);
        }
    }

}
