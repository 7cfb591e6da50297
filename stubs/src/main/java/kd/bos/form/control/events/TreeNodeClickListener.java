// Stand-in of the host platform's API: told of clicked tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
