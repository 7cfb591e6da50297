// Stand-in of the host platform's API: told of checked tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
