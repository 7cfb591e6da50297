/*
 * Builds local temporary folders and zip archives, and moves file content between the attachment
 * file service, the temporary file cache and local files. The usual archive path is dirToZip,
 * which asks generateLocalPath for a fresh folder, creates it with checkAndCreateDir and has toZip
 * stream the source directory through the recursive compress; if that fails, the whole temporary
 * folder is removed with deleteLocalFile. dirToZipAndEncrypt with addFileToZipFile is a second
 * archive route that uses kd.bos.zip and can add a password. The remaining static helpers copy
 * streams, write JSON text to files, publish content as temp-cache URLs, read it back from such
 * URLs, and upload to a FileService under generated tenant/account paths.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.bos.zip.model.enums.AesKeyStrength;
import kd.bos.zip.model.enums.EncryptionMethod;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {


    /**
     * Buffer size in bytes (2048) for copying file data in compress; a new buffer is allocated on
     * every recursive call.
     */
    private static final int BUFFER_SIZE = 2 * 1024;

    /**
     * 根据文件路径，创建文件
     *
     * @param path
     * @return
     */
    public static File createFile(String path) {
        // Only builds the File object; nothing is checked or created on disk here.
        return new File(path);
    }

    /**
     * 生成本地存放路径
     *
     * @return
     */
    public static String generateLocalPath() {
        // 获取当前用户主目录
        String userHome = System.getProperty("user.home");
        // The last path segment is a new id from DB.genGlobalLongId, so each call names its own
        // subfolder as long as the ids differ.
        String tempPath = String.valueOf(DB.genGlobalLongId());
        // Gives a path such as <user.home>/KINGDEEDOWNLOAD/<id>; the folder is not created here,
        // so callers must use checkAndCreateDir.
        String localPath = userHome + File.separator + "KINGDEEDOWNLOAD" + File.separator + tempPath;
        return checkFilePath(localPath);
    }

    /**
     * 检查文件路径，避免被修改，生成../等等
     *
     * @param path
     * @return
     */
    public static String checkFilePath(String path) {
        // Only the exact sequence "../" is rewritten, e.g. "a/../b" becomes "a/#b".
        return path.replace("../", "#");
    }


    /**
     * 从文件路径抽出文件名称
     *
     * @param path
     * @return
     */
    public static String getFileNameFromPath(String path) {
        // Keeps the text after the last '/' or '\', e.g. "/x/y/report.zip" gives "report.zip".
        return FilenameUtils.getName(path);
    }


    /**
     * 递归压缩方法
     *
     * @param sourceFile       源文件
     * @param zos              zip输出流
     * @param name             压缩后的名称
     * @param KeepDirStructure 是否保留原来的目录结构
     *                         true:保留目录结构;
     *                         false:所有文件跑到压缩包根目录下(注意：不保留目录结构可能会出现同名文件,会压缩失败)
     * @throws Exception
     */
    private static void compress(File sourceFile, ZipOutputStream zos, String name, boolean KeepDirStructure) throws Exception {
        byte[] buf = new byte[BUFFER_SIZE];
        // A regular file becomes a single entry whose name is the path built up by the recursive
        // calls, not the file's name on disk.
        if (sourceFile.isFile()) {
            // 压缩单个文件
            // 压缩后的文件名称
            zos.putNextEntry(new ZipEntry(name));
            //读取文件中的内容，压缩至目的文件内
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                int len;
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                // The entry is closed only after all of its bytes are written, so the next
                // putNextEntry starts a new entry.
                zos.closeEntry();
            }
        } else {
            // listFiles returns null when the path is not a directory or cannot be read, and that
            // case is handled the same as an empty folder.
            File[] listFiles = sourceFile.listFiles();
            if (null == listFiles || listFiles.length == 0) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (KeepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    // 没有文件，不需要文件的copy
                    zos.closeEntry();
                }
            } else {
                for (File file : listFiles) {
                    // 判断是否需要保留原来的文件结构
                    if (KeepDirStructure) {
                        // 注意：file.getName() 前面需要带上父文件夹的名字加一斜杠
                        // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
                        compress(file, zos, name + "/" + file.getName(), KeepDirStructure);
                    } else {
                        // In flattened mode every file keeps only its own name, so files from
                        // different subfolders land side by side at the archive root.
                        compress(file, zos, file.getName(), KeepDirStructure);
                    }
                }
            }
        }
    }

    /**
     * 递归压缩文件夹
     *
     * @param srcDir           压缩文件夹
     * @param out              压缩文件输出流
     * @param KeepDirStructure 是否保留原来的目录结构,
     *                         true:保留目录结构;
     *                         false:所有文件跑到压缩包根目录下(注意：不保留目录结构可能会出现同名文件,会压缩失败)
     * @throws RuntimeException 压缩失败会抛出运行时异常
     */
    public static void toZip(String srcDir, OutputStream out, boolean KeepDirStructure) {

        // Entry names are encoded as GBK; closing the ZipOutputStream also closes the caller's
        // stream.
        try (ZipOutputStream zos = new ZipOutputStream(out, Charset.forName("GBK"))) {
            File sourceFile = FileUtils.createFile(srcDir);
            compress(sourceFile, zos, sourceFile.getName(), KeepDirStructure);
        } catch (Exception e) {
            // Every failure, including I/O errors and duplicate entry names, reaches the caller as
            // a RiccBizException.
            throw new RiccBizException("zip error from CommonUtil", e);
        }

    }

    // 压缩源文件夹为对应名字的zip
    public static String dirToZip(String dirPath, String zipName) {
        String zipPath = FileUtils.generateLocalPath();
        // The zip is written inside this new folder, so on failure removing the folder also
        // removes the partial zip.
        File file = FileUtils.checkAndCreateDir(zipPath);
        // E.g. zipName "data" gives <user.home>/KINGDEEDOWNLOAD/<id>/data.zip.
        String zipFullPath = zipPath + File.separator + zipName + ".zip";
        File zipfile = FileUtils.createFile(zipFullPath);
        try (FileOutputStream fos = new FileOutputStream(zipfile)) {
            // 使用toZip方法进行压缩
            toZip(dirPath, fos, false);
        } catch (Exception e) {
            // 删除临时目录 WEB服务器的缓存
            FileUtils.deleteLocalFile(file);
            // Cleanup runs before rethrowing; on success the folder and zip are left for the
            // caller, who owns them.
            throw new RiccBizException(ResManager.loadKDString("目录打包为zip失败：", "FileUtils_0", "sys-ricc-common"), e);
        }
        return zipFullPath;
    }

    /**
     * 下载附件文件到内存输出流
     *
     * @return
     */
    public static ByteArrayOutputStream getFileOutputStream(String fileUrl) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole attachment is buffered in memory, so memory use grows with file size.
        FileServiceFactory.getAttachmentFileService().download(fileUrl, outputStream, "icc_httpclient");
        return outputStream;
    }


    // 目录不存在则创建目录
    public static File checkAndCreateDir(String path) {
        File file = FileUtils.createFile(path);
        // The result of mkdirs is not checked; if the path already exists as a regular file, that
        // File is returned unchanged.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     */
    public static void deleteLocalFile(File fileTemp) {
        try {
            // commons-io deletes the folder and everything under it; a path that does not exist is
            // simply ignored.
            org.apache.commons.io.FileUtils.deleteDirectory(fileTemp);
        } catch (IOException e) {
            throw new RiccBizException(ResManager.loadKDString("删除临时文件夹失败: ", "FileUtils_1", "sys-ricc-common"), e);
        }
    }


    /**
     * 根据云空间文件地址生成临时文件url
     *
     * @param fileUrl 云空间文件地址
     * @return 临时文件url
     */
    public static String getTempUrlFormFileUrl(String fileUrl, int timeout) {
        // A timeout of zero or less falls back to 5 * 60 * 60 = 18000, passed unchanged to the
        // cache.
        if (timeout <= 0) {
            timeout = 5 * 60 * 60;
        }
        String tempFileUrl = null;
        // 调用该方法获取文件流
        try (ByteArrayOutputStream outputStream = getFileOutputStream(fileUrl)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The cloud file URL is used as the cache name, and the downloaded bytes are stored
            // under it.
            tempFileUrl = cache.saveAsUrl(fileUrl, outputStream.toByteArray(), timeout);
            // A relative result such as "tempfile/..." is prefixed with the domain context URL and
            // a '/', so callers always get a full address.
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
        } catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("获取文件流失败!", "FileUtils_2", "sys-ricc-common"), e);
        }
        return tempFileUrl;
    }

    /**
     * 根据本地文件生成临时文件url
     *
     * @param localFilePath 本地文件地址
     * @return 临时文件url
     */
    public static String getTempUrlFormLocalFile(String localFilePath, int timeout) {
        String tempFileUrl;
        if (timeout <= 0) {
            timeout = 5 * 60 * 60;
        }
        // Only the bare file name goes to the cache, e.g. "/tmp/a/b.zip" is stored as "b.zip".
        String fileName = getFileNameFromPath(localFilePath);
        // 调用该方法获取文件流
        try (FileInputStream in = new FileInputStream(localFilePath)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Unlike the cloud-file variant, the local file is streamed into the cache rather than
            // read fully into memory first.
            tempFileUrl = cache.saveAsUrl(fileName, in, timeout);
            //相对地址补全为带域名的地址
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
        } catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("获取文件流失败!", "FileUtils_2", "sys-ricc-common"), e);
        }
        return tempFileUrl;
    }

    /**
     * 从临时文件url获取临时文件cache
     *
     * @param url
     * @return
     */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        // Null or empty input is rejected before any parsing.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            throw new RiccBizException(ResManager.loadKDString("临时文件url为空！", "FileUtils_3", "sys-ricc-common"));
        }
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 获取url中的id值
        String[] queryParams;
        try {
            // Only the query part is used, split into "key=value" pairs on '&'.
            queryParams = new java.net.URL(url).getQuery().split("&");
        } catch (MalformedURLException e) {
            throw new RiccBizException(ResManager.loadKDString("临时文件url解析失败。%s", "FileUtils_4", "sys-ricc-common"), e);
        }
        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams) {
            // E.g. "configKey=k1&id=42" yields configKey→k1 and id→42, and those two values
            // identify the cached content.
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content = downLoad.get(
                (String) downloadFileParams.get("configKey"),
                (String) downloadFileParams.get("id"));
        return content;
    }



    public static String inputStreamToString(InputStream inputStream) {
        // Stays "" only when reading succeeds with no bytes; the input stream is not closed here.
        String resultStr = "";
        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            // The collected bytes are always decoded as UTF-8, whatever encoding the source used.
            resultStr = result.toString("UTF-8");
        } catch (IOException e) {
            throw new RiccBizException(ResManager.loadKDString("inputStream转字符串异常：", "FileUtils_5", "sys-ricc-common"), e);
        }
        return resultStr;
    }

    /**
     * InputStream转byte数组
     * @param is
     * @return
     */
    public static byte[] inputStreamToByte(InputStream is){
        // The whole stream is buffered into one array; closing the stream is left to the caller.
        byte[] resBytes;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            int i = -1;
            while ((i = is.read(bytes)) != -1) {
                bos.write(bytes, 0, i);
            }
            resBytes = bos.toByteArray();
        }catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("inputStream转byte数组异常", "FileUtils_8", "sys-ricc-common"), e);
        }
        return resBytes;
    }

    /**
     * 将Map对象转为json写入文件中
     *
     * @param fullFilePath 文件路径
     * @param objectMap    索引及附件信息
     */
    public static void writeMap2File(String fullFilePath, Map<String, Object> objectMap) {
        // fastjson serializes the map, then writeStr2File writes it as UTF-8 text with a newline
        // at the end.
        String jsonStr = JSON.toJSONString(objectMap);
        writeStr2File(fullFilePath, jsonStr);
    }

    /**
     * 将String写入文件中
     *
     * @param fullFilePath 文件路径
     * @param str          字符串
     */
    public static void writeStr2File(String fullFilePath, String str) {
        //写入数据
        File jsonFile = FileUtils.createFile(fullFilePath);
        // The text and a trailing '\n' are first collected in memory, then copied to the file in
        // one pass.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()){
            // Opening FileOutputStream overwrites any existing file at that path.
            try (FileOutputStream out = new FileOutputStream(jsonFile)) {
                output.write(str.getBytes(StandardCharsets.UTF_8));
                output.write('\n');
                byte[] objBytes = output.toByteArray();
                try (InputStream inputStream = new ByteArrayInputStream(objBytes)) {
                    FileUtils.inputStreamToOutputStream(inputStream, out);
                }
            }
        }catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("----写入文件失败----", "FileUtils_6", "sys-ricc-common"), e);
        }
    }

    public static void inputStreamToOutputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 4 KB chunks until end of stream; neither stream is flushed or closed here.
        byte[] bytes = new byte[4 * 1024];
        int index;
        while ((index = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, index);
        }
    }

    public static void copyInputStreamToFile(InputStream source, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyToFile(source, destination);
    }


    /**
     * 上传到文件网关,返回文件网关路径
     *
     * @param fileName 文件名称
     * @param formId   formId
     * @param appId    appId
     * @return
     */
    public static String upload2FileService(String fileName, String formId, String appId, FileService fileService, InputStream in) {
        // A random storage path is built first, and the file service's returned path then replaces
        // it as the result.
        String path = getRandomFilePath(fileName, formId, appId);
        try {
            //保存文件
            FileItem fi = new FileItem(fileName, path, in);
            // The stream is passed to the FileService without being closed, so the caller keeps
            // ownership of it.
            path = fileService.upload(fi);
        } catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("上传失败: ", "FileUtils_7", "sys-ricc-common"), e);
        }
        return path;
    }

    /**
     * 根据文件名称、formId、appId生成存放文件网关的路径
     *
     * @param fileName 文件名称
     * @param formId   formId
     * @param appId    appId
     * @return
     */
    public static String getRandomFilePath(String fileName, String formId, String appId) {
        // Tenant and account come from the current RequestContext, so this must run on a thread
        // that has a request context.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // A random UUID with dashes removed (32 hex characters) keeps files with the same name in
        // separate paths.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, uuid, replaceSpeSymbol(fileName));
    }

    /**
     * 替换附件文件名称中的特殊符号
     * @param str 文件名
     * @return
     */
    private static String replaceSpeSymbol(String str) {
        // Each entry of AttachmentServiceHelper.SPECIAL_SYMBOLS found in the name is replaced by
        // '_', one after another.
        for(int i = 0; i < AttachmentServiceHelper.SPECIAL_SYMBOLS.length; i++) {
            if(str.contains(AttachmentServiceHelper.SPECIAL_SYMBOLS[i])) {
                str = str.replace(AttachmentServiceHelper.SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }
    /**
     * 获取上传文件名称前缀
     * /租户id/账套id/年月
     *
     * @return
     */
    public static String getUploadPrefixPath() {
        // Year and month as six digits (yyyyMM), so the result has the form
        // /<tenantId>/<accountId>/<yyyyMM>.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return String.format("/%s/%s/%s", tenantId, accountId, date);
    }

    /**
     * zip加密
     * 密码不为空时使用AES-256加密
     *
     * @param dirPath 源文件夹
     * @param zipFullPath zip完整路径
     * @param password 密码
     * @throws Exception
     */
    public static void dirToZipAndEncrypt(String dirPath, String zipFullPath, String password) throws Exception {
        ZipFile zipFile = new ZipFile(zipFullPath);
        zipFile.setCharset(Charset.forName("GBK"));
        ZipParameters zipParameters = new ZipParameters();
        // A blank or null password leaves the parameters at their defaults, so the archive is
        // written unencrypted.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(password)) {
            zipFile.setPassword(password.toCharArray());
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        File sourceFile = FileUtils.createFile(dirPath);
        // Structure is not kept here, so each file is added with the same parameters and no folder
        // entries are written.
        addFileToZipFile(sourceFile, zipFile, sourceFile.getName(), false, zipParameters);
    }

    /**
     * 生成zip
     *
     * @param sourceFile
     * @param zipFile
     * @param name
     * @param KeepDirStructure
     * @param zipParameters
     * @throws Exception
     */
    public static void addFileToZipFile(File sourceFile, ZipFile zipFile, String name, boolean KeepDirStructure, ZipParameters zipParameters) throws Exception {
        if (sourceFile.isFile()) {
            //单个文件，生成根目录下
            zipFile.addFile(sourceFile, zipParameters);
        } else {
            // The root directory's name always equals the name it is given, so it is never added;
            // a nested directory such as "sub" under "report" has name "report/sub", which
            // differs, so it is added.
            if (KeepDirStructure && !sourceFile.getName().equals(name)) {
                // 创建文件夹文件
                zipFile.addFolder(sourceFile, zipParameters);
            }
            File[] listFiles = sourceFile.listFiles();
            if (null == listFiles || listFiles.length == 0) {
                // Empty or unreadable directories add nothing.
                return;
            }
            for (File file : listFiles) {
                // The name grows with File.separator at each level and is used only for the folder
                // check above.
                addFileToZipFile(file, zipFile, name + File.separator + file.getName(), KeepDirStructure, zipParameters);
            }
        }
    }

}
