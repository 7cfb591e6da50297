/*
 * Lets a user pick fields of a parameter form from a checkbox tree and returns their ids and names
 * to the calling view. When new data is created, the form's layout items become flat tree nodes.
 * These are linked by parent id, pruned of childless grouping nodes, shown in the tree and
 * serialized into the page cache under "tree". The check handler and the OK button's id lookup
 * deserialize that cached tree to tell field nodes from grouping nodes, so both need
 * afterCreateNewData to have run first. The selected list mirrors the checked field nodes, and
 * removing items from it unchecks them in the tree.
 */
package kd.sys.ricc.formplugin.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 左侧树形控件按参数表单布局结构显示（表单-分组-字段），带复选框；右侧为已选列表。
 * 勾选树节点后对应的字段节点自动加载到已选列表，已选列表里只保留字段节点；
 * 从已选列表移除时同步取消树节点的勾选。
 */
public class SysParameterSelectPlugin extends AbstractFormPlugin
        implements TreeNodeCheckListener, F7SelectedListRemoveListener {
    private static final String TREE_KEY = "treeviewap";
    private static final String F7LIST = "f7selectedlistap";
    private static final String BTN_OK = "btnok";
    /**
     * Used as the name of the incoming custom parameter, as a page cache key and as the key of the
     * data returned to the parent.
     */
    private static final String SELECTED_FIELDS = "selectedFields";
    /**
     * Type marker for tree nodes built from field controls; only nodes of this type count as
     * selected.
     */
    private static final String ENTITY_META = "entitymeta";

    /**
     * Both single remove and remove-all on the selected list are routed to RemoveClick.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        TreeView tree = (TreeView) getView().getControl(TREE_KEY);
        tree.addTreeNodeCheckListener(this);
        F7SelectedList f7SelectedList = (F7SelectedList) getView().getControl(F7LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The same number is resolved to both the form and the entity metadata in buildAllTree.
        String paramId = (String) getView().getFormShowParameter().getCustomParam("paramFormId");
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam(SELECTED_FIELDS);
        if (fieldStr == null) {
            fieldStr = "";
        }
        String[] fields = fieldStr.split(",");
        List<TreeNode> nodes = buildAllTree(paramId);
        TreeNode root = nodes.remove(0);// 移除第一个，它必然是父即父单据，子元素即单据下实体树
        // Any node whose parent id does not lead back to the root is never attached.
        root.setChildren(getChildren(root.getId(), nodes));
        removeEmptyNodes(root);// 清除没有子节点的分组节点
        TreeView treeView = (TreeView) getControl(TREE_KEY);
        treeView.addNode(root);
        // Runs after addNode so the preselected ids can be found and checked in the shown tree.
        setCheckedNodes(fields, treeView, root);
        // TreeState reports checked nodes only as maps without their type, so later handlers
        // deserialize this copy to look types up.
        getPageCache().put("tree", SerializationUtils.toJsonString(root));
    }

    private void setCheckedNodes(String[] fields, TreeView treeView, TreeNode root) {
        List<TreeNode> checkedNodes = new ArrayList<>();
        if (fields.length > 0) {
            for (String field : fields) {
                // Ids from the caller that match no node are skipped.
                TreeNode node = root.getTreeNode(field, 16);
                if (node != null) {
                    checkedNodes.add(node);
                }
            }
        }
        F7SelectedList f7 = (F7SelectedList) getControl(F7LIST);
        // Every matched node is checked in the tree, but only field nodes go on to the list below.
        treeView.checkNodes(checkedNodes);
        // 把异常数据过滤
        checkedNodes.removeIf(node -> !(node.getType().equals(ENTITY_META)));

        List<ValueTextItem> items = checkedNodes.stream()
                .map(node -> new ValueTextItem(node.getId(), node.getText())).collect(Collectors.toList());
        f7.addItems(items);
        // Each list item carries the node id as value and the node text as label.
        getPageCache().put(SELECTED_FIELDS, SerializationUtils.toJsonString(items));
    }

    private List<TreeNode> buildAllTree(String paramId) {
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramId, MetaCategory.Form),
                MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(paramId, MetaCategory.Entity),
                MetaCategory.Entity);
        formMetadata.createIndex();// 建立索引
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        TreeNode root = null;
        TreeNode node = null;
        List<TreeNode> nodes = new ArrayList<>();
        // Items come back flat; the hierarchy is rebuilt later from getParentId.
        for (ControlAp<?> ap : controlAps) {
            // Because a skipped control gets no node, its children can never be attached under the
            // root.
            if (entityMetadata.getFieldByKey(ap.getKey()) instanceof RadioField)
            // 跳过单选字段
            {
                continue;
            }
            if (ap instanceof ContainerAp) {
                ContainerAp cp = (ContainerAp) ap;
                if (cp.getItems().isEmpty()) {
                    continue;// 去掉不包含任何子控件的容器
                }
            }
            // The form node becomes the root with no parent id; afterCreateNewData removes the
            // first list entry as this root.
            if (ap instanceof FormAp) {
                root = new TreeNode();
                root.setText(ap.getName().getLocaleValue());
                root.setId(ap.getId());
                root.setType("root");
                nodes.add(root);
                continue;
            }
            node = new TreeNode();
            node.setData(ap.getKey());
            node.setId(ap.getId());
            node.setText(ap.getName().getLocaleValue());
            node.setIsOpened(true);
            node.setParentid(ap.getParentId());
            if (ap instanceof FieldAp) {// 字段控件的type为ENTITY_META
                node.setType(ENTITY_META);
            } else {// 非字段控件的type为FORM_META
                node.setType("formmeta");
            }
            nodes.add(node);
        }
        if (root != null) {
            root.setIsOpened(true);// 根节点展开
        }
        return nodes;
    }

    /**
     * Worked example: with nodes A (parent R) and B (parent A), getChildren(R) returns [A], A gets
     * [B], and B gets null. Leaves get null rather than an empty list, and removeEmptyNodes relies
     * on that.
     */
    private List<TreeNode> getChildren(String id, List<TreeNode> nodes) {
        List<TreeNode> childList = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (StringUtils.isNotBlank(node.getParentid()) && node.getParentid().equals(id)) {
                childList.add(node);
            }
        }
        for (TreeNode node : childList) {
            if (StringUtils.isNotBlank(node.getId())) {
                node.setChildren(getChildren(node.getId(), nodes));
            }
        }
        if (childList.isEmpty()) {
            return null;
        }
        return childList;
    }

    private void removeEmptyNodes(TreeNode root) {
        if (root.getChildren() == null) {
            return;
        }
        // Removal goes through the iterator so the children list can shrink while it is walked.
        for (Iterator<TreeNode> nodes = root.getChildren().iterator(); nodes.hasNext();) {
            TreeNode node = nodes.next();
            if (node.getChildren() != null) {
                removeEmptyNodes(node);
            } else {
                // Only grouping leaves are dropped; field leaves stay.
                if ("formmeta".equals(node.getType())) {
                    nodes.remove();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equals(BTN_OK)) {
            Map<String, Object> data = new HashMap<>(2);
            String fields = getSelectFields();
            // Blank when no checked node is a field node.
            if (StringUtils.isBlank(fields)) {
                getView().showErrorNotification(ResManager.loadKDString("请至少选择一个参数", "SysParameterSelectPlugin_0",
                        "sys-ricc-business"));
                return;
            }
            String selectedFieldName = getSelectedFieldsName();
            data.put(SELECTED_FIELDS, fields);
            data.put("selectedFieldsName", selectedFieldName);
            data.put("first", Boolean.FALSE);
            // "first" is true only when the view was opened without a selectedFields parameter.
            if (getView().getFormShowParameter().getCustomParam(SELECTED_FIELDS) == null) {
                data.put("first", Boolean.TRUE);
            }
            getView().returnDataToParent(data);
            getView().close();
        }
    }

    /**
     * Names come from every checked node whose isParent flag is false, joined with commas. It
     * returns "" before the tree has been cached.
     */
    private String getSelectedFieldsName() {
        TreeView treeView = (TreeView) getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        if (getPageCache().get("tree") == null) {
            return "";
        }
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        return nodes.stream().filter(node -> !Boolean.parseBoolean(node.get("isParent").toString()))
                .map(node -> node.get("text").toString()).collect(Collectors.joining(","));
    }

    /**
     * Worked example: if field nodes f1 and f2 and group g are checked, g is filtered out and
     * "f1,f2" is returned.
     */
    private String getSelectFields() {
        TreeView treeView = (TreeView) getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        if (getPageCache().get("tree") == null) {
            return "";
        }
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("tree"), TreeNode.class);
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        // 把异常数据过滤
        nodes.removeIf(node -> !(root.getTreeNode(node.get("id").toString(), 16).getType().equals(ENTITY_META)));
        if (!nodes.isEmpty()) {
            StringBuilder fieldStr = new StringBuilder(nodes.get(0).get("id").toString());
            for (int i = 1; i < nodes.size(); i++) {
                fieldStr.append(',').append(nodes.get(i).get("id"));
            }
            return fieldStr.toString();
        }
        return "";
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Runs on each check change and rebuilds the list from the full checked state of the tree.
        F7SelectedList f7 = (F7SelectedList) getControl(F7LIST);
        TreeView treeView = (TreeView) getControl(TREE_KEY);
        TreeView.TreeState state = treeView.getTreeState();
        if (getPageCache().get("tree") == null) {
            return;
        }
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("tree"), TreeNode.class);
        List<Map<String, Object>> nodes = state.getCheckedNodes();
        // 异常数据过滤
        nodes.removeIf(node -> !(root.getTreeNode(node.get("id").toString(), 16).getType().equals(ENTITY_META)));

        List<ValueTextItem> items = nodes.stream()
                .map(node -> new ValueTextItem(node.get("id").toString(), node.get("text").toString()))
                .collect(Collectors.toList());
        // Items are built from every checked field each time, not just from the node that changed;
        // the list is cleared first so that unchecked fields drop out.
        f7.removeAllItems();
        f7.addItems(items);
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        TreeView tree = (TreeView) getView().getControl(TREE_KEY);
        // The param is the removed item's value, which is the tree node id because list items are
        // built from node ids.
        if (evt.getParam() != null) {
            tree.uncheckNode(evt.getParam().toString());
        }
        // 没有param说明是移除所有，需要手动取消勾选属性
        else {
            // Unchecks every checked node, groups included, not just the fields that were listed.
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
        }
    }
}
