// Stand-in of the host platform's API: asked for the children of a tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
