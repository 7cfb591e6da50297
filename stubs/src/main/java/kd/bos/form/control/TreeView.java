// Stand-in of the host platform's API: a tree of nodes: the nodes sent to it, the focused and
// checked ones, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState state = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    /**
     * What the user has done on the tree: the focused node and the checked ones, each with its id,
     * parentid, text and isParent. Each request reads the state anew, so callers get their own lists.
     */
    public static class TreeState {
        private String focusNodeId;
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> copy = new ArrayList<>();
            checkedNodes.forEach(node -> copy.add(new LinkedHashMap<>(node)));
            return copy;
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            checkedNodes.forEach(node -> ids.add((String) node.get("id")));
            return ids;
        }

        /** The nodes the user selected: on a tree with check boxes, the checked ones. */
        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void updateNodes(List<TreeNode> list) {
        list.forEach(this::updateNode);
    }

    /** Deleted nodes are no longer checked. */
    public void deleteNodes(List<String> ids) {
        ids.forEach(nodes::remove);
        uncheckNodes(ids);
    }

    public void deleteAllNodes() {
        nodes.clear();
        state.checkedNodes.clear();
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
    }

    public void expand(String nodeId) {
        // Expanding shows the node's children, which the tree already holds.
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            Map<String, Object> checked = new LinkedHashMap<>();
            checked.put("id", node.getId());
            checked.put("parentid", node.getParentid());
            checked.put("text", node.getText());
            checked.put("isParent", node.getChildren() != null
                    || all().stream().anyMatch(other -> node.getId().equals(other.getParentid())));
            state.checkedNodes.add(checked);
        }
    }

    public void uncheckNode(String nodeId) {
        state.checkedNodes.removeIf(node -> nodeId.equals(node.get("id")));
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(this::uncheckNode);
    }

    public void setRootVisible(boolean rootVisible) {
        // The stand-in has no client that draws the root.
    }

    /** Asks the query listeners for the children of a node, as expanding it does. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, nodeId));
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** The user clicks a node: it gets the focus and the click listeners are told. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    /** The nodes sent to the tree and their children (every id holds the empty text). */
    private List<TreeNode> all() {
        List<TreeNode> all = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            node.getTreeNodeListById(all, "", Integer.MAX_VALUE);
        }
        return all;
    }

    private TreeNode node(String nodeId) {
        return all().stream().filter(node -> nodeId.equals(node.getId())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no tree node " + nodeId));
    }

    /** The client's click on a node the tree shows. */
    public void fireNodeClick(String nodeId) {
        treeNodeClick(node(nodeId).getParentid(), nodeId);
    }

    /** The client expands a node the tree shows. */
    public void fireNodeExpand(String nodeId) {
        queryTreeNodeChildren(node(nodeId).getParentid(), nodeId);
    }

    /** The client checks a node the tree shows: it joins the checked nodes and the check listeners are told. */
    public void fireNodeCheck(String nodeId) {
        checkNodes(List.of(node(nodeId)));
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId));
        }
    }
}
