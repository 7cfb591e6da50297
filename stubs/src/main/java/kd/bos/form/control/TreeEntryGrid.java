// Stand-in of the host platform's API: the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
