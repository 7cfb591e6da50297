// Stand-in of the host platform's API: the factory of the host's file services.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import host.FileStore;
import kd.bos.exception.KDBizException;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    /** The attachment service of the current data center: files under FileStore.attachmentRoot(). */
    public static FileService getAttachmentFileService() {
        return new AttachmentFileService();
    }

    private static final class AttachmentFileService implements FileService {
        @Override
        public String upload(FileItem item) {
            String path = FileStore.attachmentPath(item.getPath());
            Path file = FileStore.attachment(path);
            try {
                Files.createDirectories(file.getParent());
                Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        @Override
        public boolean exists(String path) {
            return path != null && !path.trim().isEmpty() && Files.isRegularFile(FileStore.attachment(path));
        }

        @Override
        public void delete(String path) {
            try {
                Files.deleteIfExists(FileStore.attachment(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getInputStream(String path) {
            Path file = FileStore.attachment(path);
            if (!Files.isRegularFile(file)) {
                throw new KDBizException("文件不存在：" + path);
            }
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            try (InputStream in = getInputStream(path)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
