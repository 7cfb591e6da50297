// Stand-in of the host platform's API: told of clicked tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
