// Stand-in of the host platform's API: the temp-file cache of a data center.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

import host.DataCenter;
import host.FileStore;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;

/**
 * Files kept under FileStore.tempRoot()/&lt;id&gt;/&lt;name&gt; for their timeout. The url of a file is
 * "tempfile/download.do?configKey=tempfile&amp;id=&lt;id&gt;"; callers put the domain context url before it.
 */
public class TempFileCacheImpl implements TempFileCache, TempFileCacheDownloadable {
    public static final String CONFIG_KEY = "tempfile";

    private static final class Entry {
        final Path file;
        final long expiresAt;

        Entry(Path file, long expiresAt) {
            this.file = file;
            this.expiresAt = expiresAt;
        }
    }

    private static Map<String, Entry> entries() {
        return DataCenter.current().state("cache.tempfile", ConcurrentHashMap::new);
    }

    @Override
    public String saveAsUrl(String name, byte[] data, int timeout) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeout);
    }

    @Override
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String fileName = name == null ? "" : FilenameUtils.getName(name.replace('\\', '/'));
        Path file = FileStore.tempRoot().resolve(id).resolve(fileName.isEmpty() ? id : fileName);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        entries().put(id, new Entry(file, System.currentTimeMillis() + timeout * 1000L));
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public InputStream getInputStream(String url) {
        Content content = get(CONFIG_KEY, idOf(url));
        if (content == null) {
            throw new KDBizException("临时文件不存在或已过期：" + url);
        }
        return content.getInputStream();
    }

    @Override
    public Content get(String configKey, String id) {
        Entry entry = id == null ? null : entries().get(id);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > entry.expiresAt) {
            entries().remove(id);
            try {
                Files.deleteIfExists(entry.file);
            } catch (IOException ignored) {
                // an expired file that cannot be deleted stays on disk; the entry is gone
            }
            return null;
        }
        try {
            return new Content(entry.file.getFileName().toString(), Files.newInputStream(entry.file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String idOf(String url) {
        int query = url == null ? -1 : url.indexOf('?');
        if (query >= 0) {
            for (String param : url.substring(query + 1).split("&")) {
                if (param.startsWith("id=")) {
                    return param.substring(3);
                }
            }
        }
        return null;
    }
}
