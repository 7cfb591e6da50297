// Stand-in of the host platform's API: one process scheme file to import and how.
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

public class ImportSchemeParameter {
    private String filename;
    private String schemeContent;
    private String name;
    private String number;
    private ImportType importType;
    private ProcessDiffResult diffResult;
    private Boolean coverSummaryCfg = Boolean.FALSE;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The scheme file's text (as DcxmlSerializer writes an ExportScheme). */
    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    /** Whether mobile bill summary settings of the same number are overwritten. */
    public Boolean getCoverSummaryCfg() {
        return coverSummaryCfg;
    }

    public void setCoverSummaryCfg(Boolean coverSummaryCfg) {
        this.coverSummaryCfg = coverSummaryCfg;
    }
}
