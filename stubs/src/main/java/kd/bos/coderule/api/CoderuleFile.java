// Stand-in of the host platform's API: an exported code rule: a file name and its lines.
package kd.bos.coderule.api;

import java.util.List;

public class CoderuleFile {
    private final String fileName;
    private final List<String> fileContent;

    public CoderuleFile(String fileName, List<String> fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}
