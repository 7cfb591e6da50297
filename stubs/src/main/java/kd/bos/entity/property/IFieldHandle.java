// Stand-in of the host platform's API: a field that can take part in imports.
package kd.bos.entity.property;

public interface IFieldHandle {
    /** Fields are importable by default, as the field features have it. */
    default boolean isImportable() {
        return true;
    }
}
