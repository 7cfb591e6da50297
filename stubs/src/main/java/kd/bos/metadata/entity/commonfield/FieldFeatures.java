// Stand-in of the host platform's API: the features of a field; fields are importable by default.
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {
    private boolean importable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }
}
