// Stand-in of the host platform's API: what importing a process does.
package kd.bos.workflow.engine.impl.scheme.enumeration;

public enum ImportType {
    /** Imports the process as a new version. */
    CREATE,
    /** Leaves the process as it is. */
    DONOTHING;

    public static ImportType getImportType(String name) {
        return valueOf(name);
    }
}
