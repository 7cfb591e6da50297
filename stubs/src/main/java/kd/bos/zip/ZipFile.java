// Stand-in of the host platform's API: a zip file, on zip4j.
package kd.bos.zip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import kd.bos.zip.model.ZipParameters;

public class ZipFile {
    private final net.lingala.zip4j.ZipFile zip;

    public ZipFile(String zipFile) {
        this.zip = new net.lingala.zip4j.ZipFile(zipFile);
    }

    public void setCharset(Charset charset) {
        zip.setCharset(charset);
    }

    public void setPassword(char[] password) {
        zip.setPassword(password);
    }

    public void addFile(File file, ZipParameters parameters) throws IOException {
        zip.addFile(file, parameters.toZip4j());
    }

    public void addFolder(File folder, ZipParameters parameters) throws IOException {
        zip.addFolder(folder, parameters.toZip4j());
    }
}
