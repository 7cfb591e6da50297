// Stand-in of the host platform's API: a node of a tree, with its children (a JSON bean).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private String type;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChild(int index, TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(Math.min(index, children.size()), child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** The node with this id among this node and its descendants down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list this node and its descendants, down to the depth, whose id holds the key. */
    public List<TreeNode> getTreeNodeListById(List<TreeNode> list, String key, int depth) {
        collect(list, key, depth, true);
        return list;
    }

    /** Adds to the list this node and its descendants, down to the depth, whose text holds the key. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String key, int depth) {
        collect(list, key, depth, false);
        return list;
    }

    private void collect(List<TreeNode> list, String key, int depth, boolean byId) {
        String value = byId ? id : text;
        if (value != null && key != null && value.contains(key)) {
            list.add(this);
        }
        if (depth > 0 && children != null) {
            children.forEach(child -> child.collect(list, key, depth - 1, byId));
        }
    }

    public void deleteChildNode(String nodeId) {
        if (children != null) {
            children.removeIf(child -> nodeId.equals(child.getId()));
            children.forEach(child -> child.deleteChildNode(nodeId));
        }
    }
}
