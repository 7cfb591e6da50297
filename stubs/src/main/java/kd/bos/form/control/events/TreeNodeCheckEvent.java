// Stand-in of the host platform's API: a tree node was checked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }
}
