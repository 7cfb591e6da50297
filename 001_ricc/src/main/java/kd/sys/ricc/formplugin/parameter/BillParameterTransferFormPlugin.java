/*
 * Shows a cloud, app and form tree beside a grid of forms that have bill parameters, and sends the
 * selected rows to a transfer packet or to an immediate transfer. buildLeftTree joins form
 * metadata onto the app leaves of the subsystem tree, prunes empty cloud and app nodes, and stores
 * the tree as JSON in the page cache. Grid loading, search and node clicks all read that cached
 * tree, so it must be built first. A toolbar click passes through beforeItemClick (selection
 * check), then itemClick (confirm box), then confirmCallBack, which opens the packet or transfer
 * form.
 */
package kd.sys.ricc.formplugin.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 单据参数传输Plugin
 */
public class BillParameterTransferFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String KEY_TREE_VIEW = "paratree";
    private static final String KEY_SEARCH = "searchap";
    /**
     * Holds the JSON of the pruned tree. buildLeftTree writes it; getTreeAllFormData, search and
     * treeNodeClick read it.
     */
    private static final String TREE_CACHE = "treeCache";
    /**
     * 用来判断用户查询的Key是否相同
     */
    private static final String KEY_SEARCH_CACHE = "keyCache";
    /**
     * 用来缓存满足查询条件的树节点，以便不用重复查询
     */
    private static final String SEARCH_RESULT_CACHE = "resultCache";

    /**
     * 用来缓存循环查询下标的缓存key,从1开始
     */
    private static final String INDEX_CACHE = "indexCache";

    /**
     * 树模型节点枚举
     */
    private static final String FORM_NODE = "formNode";
    /**
     * 单据参数条目
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 表单设计
     */
    private static final String BILL_FORM = "billForm";
    /**
     * appId
     */
    private static final String APP_ID = "appId";

    /**
     * 立即传输
     */
    private static final String FAST_TRANSFER_KEY = "fasttransfer";
    /**
     * 添加到传输包
     */
    private static final String ADD_PACKET_KEY = "addpacket";
    /**
     * 立即传输提示确认回调
     */
    private static final String FAST_TRANSFER_ACTION_KEY = "fasttransfer_action";
    /**
     * 添加传输包提示确认回调
     */
    private static final String ADD_PACKET_ACTION_KEY = "addpacket_action";

    /**
     * Wires the toolbar, tree clicks and search-box Enter to this plugin, so itemClick,
     * treeNodeClick and search receive their events.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    /**
     * Order matters here: buildLeftTree must cache the tree before getTreeAllFormData reads
     * TREE_CACHE, and the grid is filled from that list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //生成左侧Tree
        buildLeftTree();
        //生成树结构形象
        List<Map<String, String>> treeFormDataList = getTreeAllFormData();
        //加载树中的所有数据
        loadBillParamData(treeFormDataList);
        //添加传输包按钮状态处理
        addPacketBtStatusProcess();
    }

    /**
     * 添加传输包按钮状态处理
     */
    private void addPacketBtStatusProcess() {
        // Both transfer buttons share one flag, so they are enabled or disabled together. Their
        // tips are cleared only when adding to a packet is allowed.
        boolean canAddPacket = SysParaUtil.canAddPacket();
        if (canAddPacket) {
            FormViewUtil.cleanButtonTips(this.getView(), new String[]{FAST_TRANSFER_KEY, ADD_PACKET_KEY});
        }
        this.getView().setEnable(canAddPacket, FAST_TRANSFER_KEY,ADD_PACKET_KEY);
    }

    /**
     * 加载树中的所有单据参数
     *
     * @param treeFormDataList 树结构表单数据列表
     */
    private void loadBillParamData(List<Map<String, String>> treeFormDataList) {

        // Reads every form id that owns a bill-parameter record. The ids serve only as a
        // membership filter for the tree forms passed in.
        String sql = "SELECT FFORMID FROM T_BAS_BILLPARAMETER;";
        List<String> billParameterFormIdList = DB.query(DBRoute.of("sys"), sql, null, rs -> {
            List<String> list = new ArrayList<>(16);
            while (rs.next()) {
                list.add(rs.getString("FFORMID"));
            }
            return list;
        });
        // Existing rows are cleared first, so refreshes and node clicks replace the grid contents
        // rather than append to them.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        //获取entity
        DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRY_ENTITY);

        // Keeps only tree forms whose id is in the parameter table. For example, tree forms A, B
        // and C with parameter rows for B and D give a single grid row, B.
        List<Map<String, String>> list = treeFormDataList.stream().filter(p -> billParameterFormIdList.contains(p.get("id"))).collect(Collectors.toList());
        for (Map<String, String> parameter : list) {
            String id = parameter.get("id");
            String appId = parameter.get(APP_ID);
            String name = parameter.get("name");
            // form_id and billname set here are what getListSelectedRows later reads back from the
            // selected rows.
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("billname", name);
            entryObj.set("app_id", appId);
            entryObj.set("form_id", id);
            entryColl.add(entryObj);
        }
        // The entry cache, the model cache and then the grid view are updated in turn, so the
        // newly added rows are shown.
        this.getModel().updateEntryCache(entryColl);
        this.getModel().updateCache();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 获取所有在树形图中的表单数据
     *
     * @return List 树结构表单数据列表
     */
    private List<Map<String, String>> getTreeAllFormData() {
        // Depends on buildLeftTree having cached the tree. It collects the app children of each
        // cloud, then the form children of each app. Nodes at any other depth are not returned.
        String treeNodeFromCache = this.getPageCache().get(TREE_CACHE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        // 获取一级节点:云
        List<TreeNode> cloudNode = root.getChildren();
        // 用来存储appNode
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode cloud : cloudNode) {
            if (cloud.getChildren() != null) {
                appNode.addAll(cloud.getChildren());
            }
        }
        // 用来存储formNode
        List<TreeNode> formNode = new ArrayList<>();
        for (TreeNode app : appNode) {
            if (app.getChildren() != null) {
                formNode.addAll(app.getChildren());
            }
        }
        List<Map<String, String>> treeFormIdList = new ArrayList<>(16);
        for (TreeNode treeNode : formNode) {
            Map<String, String> formDataMap = buildFormDataMap(treeNode);
            treeFormIdList.add(formDataMap);
        }
        return treeFormIdList;
    }

    /**
     * 构建树最末叶子节点数据
     *
     * @param treeNode 树节点
     * @return 树最末叶子节点数据
     */
    private Map<String, String> buildFormDataMap(TreeNode treeNode) {
        // appId comes from the node's parent id, which buildFormNodes set to the app the form
        // belongs to.
        Map<String, String> formDataMap = new HashMap<>(8);
        formDataMap.put("id", treeNode.getId());
        formDataMap.put("name", treeNode.getText());
        formDataMap.put(APP_ID, treeNode.getParentid());
        return formDataMap;
    }

    /**
     * 生成左侧Tree
     */
    private void buildLeftTree() {
        TreeView tree = this.getView().getControl(KEY_TREE_VIEW);
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        if (treeRoot != null) {
            // The root gets the fixed id "rootNode", which treeNodeClick compares against to show
            // every form. Its empty parent id ends the ancestor walk in clickNode.
            treeRoot.setId("rootNode");
            treeRoot.setText(ResManager.loadKDString("分类", "BillParameterTransferFormPlugin_0", "sys-ricc-business"));
            treeRoot.setParentid("");
            treeRoot.setIsOpened(true);
            // Form nodes are attached only under the app leaves whose id matches their parent id.
            // Cloud and app nodes left empty are then removed.
            List<Map<String, String>> formDataList = getFormData();
            // 构建树形菜单中最末级节点
            List<TreeNode> formNodes = buildFormNodes(formDataList);
            // 构建树形菜单
            buildNode(treeRoot, formNodes);
        }
        tree.addNode(treeRoot);
        tree.setRootVisible(true);
        tree.focusNode(treeRoot);
        // The tree is cached after pruning, so later lookups by id see the same nodes the user
        // sees.
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treeRoot));
    }

    /**
     * 构建树形菜单中最末级节点
     * key:parentId
     *
     * @param formDataList 表单集合
     * @return treeNode:formNode
     */
    private List<TreeNode> buildFormNodes(List<Map<String, String>> formDataList) {
        List<TreeNode> formNodes = new ArrayList<>(formDataList.size());
        for (Map<String, String> formDataMap : formDataList) {
            String fid = formDataMap.get("id");
            String billForm = formDataMap.get(BILL_FORM);
            // Forms without an id or metadata get no node.
            if (StringUtils.isBlank(billForm) || StringUtils.isBlank(fid)) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setText(formDataMap.get("name"));
            // 所属应用ID設爲parentid
            String appId = formDataMap.get(APP_ID);
            // The app id as parent id is the key buildNode uses to find the app leaf this form
            // hangs under.
            node.setParentid(appId);
            node.setId(fid);
            // The data "form" makes getFormDataFromTreeNode treat the node as a form, and keeps
            // clearNoParamNode from deleting it. The FORM_NODE type is what search filters on.
            node.setData("form");
            node.setType(FORM_NODE);
            formNodes.add(node);
        }
        return formNodes;
    }

    /**
     * Pressing Enter again with the same text cycles through the cached matches. With 3 matches,
     * the first search shows node 0 and stores index 1. The next presses show node 1 (index
     * becomes 2), then node 2 with a "search finished" tip (index becomes 3). The press after that
     * shows 3 % 3 = node 0 again.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        TreeView tree = this.getView().getControl(KEY_TREE_VIEW);
        String cache = this.getPageCache().get(TREE_CACHE);
        if (StringUtils.isBlank(cache)) {
            return;
        }
        // 获取缓存的树
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(cache, TreeNode.class);
        String key = evt.getText();
        // 获取用户查询缓存
        String cacheKey = this.getPageCache().get(KEY_SEARCH_CACHE);
        // New text misses this check and triggers a fresh search, which replaces the cached
        // matches and index.
        if (key.equals(cacheKey)) {
            // 命中缓存
            String resultCache = this.getPageCache().get(SEARCH_RESULT_CACHE);
            List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(resultCache, TreeNode.class);
            int cachedIndex = Integer.parseInt(this.getPageCache().get(INDEX_CACHE));
            if (cachedIndex == nodes.size() - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经完成搜索", "BillParameterTransferFormPlugin_1", "sys-ricc-business"));
            }
            // The modulo wraps the stored index back to the first match after the last one is
            // shown.
            int currentIndex = this.getPageCache().get(INDEX_CACHE) == null ? 0 : cachedIndex % nodes.size();
            TreeNode tmpNode = nodes.get(currentIndex);
            clickNode(tree, root, tmpNode);
            // Stores the position of the next match to show, one past the node just shown.
            this.getPageCache().put(INDEX_CACHE, String.valueOf(++currentIndex));
        } else {
            // 没有命中缓存 重新查询
            List<TreeNode> nodes = new ArrayList<>();
            // Matching by id is tried first, and matching by text only when no id matched.
            nodes = root.getTreeNodeListById(nodes, key, 16);
            if (nodes.isEmpty()) {
                nodes = root.getTreeNodeListByText(nodes, key, 16);
            }
            // Only form nodes are kept. If id matches were all cloud or app nodes, the list
            // becomes empty and a text search runs next.
            nodes.removeIf(node -> !FORM_NODE.equals(node.getType()));
            if (nodes.isEmpty()) {
                nodes = root.getTreeNodeListByText(nodes, key, 16);
            }
            nodes.removeIf(node -> !FORM_NODE.equals(node.getType()));
            if (nodes.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未搜索到相关表单", "BillParameterTransferFormPlugin_2", "sys-ricc-business"));
            } else {
                // The first match is shown at once, which is why the stored index starts at 1
                // rather than 0.
                clickNode(tree, root, nodes.get(0));
                this.getPageCache().put(SEARCH_RESULT_CACHE, SerializationUtils.toJsonString(nodes));
                this.getPageCache().put(INDEX_CACHE, String.valueOf(1));
                this.getPageCache().put(KEY_SEARCH_CACHE, key);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Cancels both transfer buttons when no grid row is selected, so the confirm box and
        // getListSelectedRows are reached only with a selection.
        if (ADD_PACKET_KEY.equals(key) || FAST_TRANSFER_KEY.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要传输的数据", "BillParameterTransferFormPlugin_3", "sys-ricc-business"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Refresh rebuilds the tree and grid from the database but does not recompute the button
        // state.
        if ("refresh".equals(itemKey)) {
            // 主动刷新，将用户新增的数据，重新加载到界面
            //生成左侧Tree
            buildLeftTree();
            //生成树结构形象
            List<Map<String, String>> treeFormDataList = getTreeAllFormData();
            //加载树中的所有数据
            loadBillParamData(treeFormDataList);
        } else if (ADD_PACKET_KEY.equalsIgnoreCase(itemKey) || FAST_TRANSFER_KEY.equals(itemKey)) {
            // The callback id tells confirmCallBack which form to open once the user confirms.
            String actionId = ADD_PACKET_ACTION_KEY;
            if (FAST_TRANSFER_KEY.equals(itemKey)) {
                actionId = FAST_TRANSFER_ACTION_KEY;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this);
            this.getView().showConfirm(ResManager.loadKDString("单据参数是控制单据流程的核心配置数据，配置异常将会造成系统错误。建议仅初始化时全量打包，慎重确认内容后传输同步。请再次确认是否传输所选参数？", "BillParameterTransferFormPlugin_4", "sys-ricc-business"), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only a child form closing with action id "addPacketClose" and return data "success"
        // shows a notice. Other closes are ignored.
        if ("addPacketClose".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)) {
                //添加成功
                this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功", "BillParameterTransferFormPlugin_5", "sys-ricc-business"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取关闭回调的标识
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 如果是点击的取消，不做后续处理
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        //单据参数
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        //参数传输包默认配置指南
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guideId = formShowParameter.getCustomParam("guideId");

        // When the form was opened without a guideId, the current form's custom parameters are
        // filled with the bos_billparamset guide's id and name, the CONFIG packet type and
        // canAddPacket true.
        if (guideId == null || kd.sys.ricc.common.util.StringUtils.isEmpty(guideId.toString())) {
            DynamicObject billParamTransfer = ConfigItemHelper.queryGuideByNumber("bos_billparamset", "id,name");
            formShowParameter.setCustomParam("riccFormId", "bos_billparamset");
            formShowParameter.setCustomParam("packettype", DataPacketTypeEnum.CONFIG.getVal());
            formShowParameter.setCustomParam("guideId", billParamTransfer.get("id"));
            formShowParameter.setCustomParam("guideName", billParamTransfer.getString("name"));
            formShowParameter.setCustomParam("canAddPacket", Boolean.TRUE);
        }

        // The add-packet callback id is matched ignoring case; the immediate-transfer id must
        // match exactly.
        if (ADD_PACKET_ACTION_KEY.equalsIgnoreCase(callBackId)) {
            //添加传输包
            ConfigItemHelper.openAddPacketForm(listSelectedRows, this.getView().getPageId(), null, this.getView(), this.getPluginName());
        } else if (FAST_TRANSFER_ACTION_KEY.equals(callBackId)) {
            //立即传输
            ConfigItemHelper.openAddTransferForm(listSelectedRows, this.getView().getPageId(), null, this.getView(), this.getPluginName());
        }
    }

    /**
     * Turns each selected grid row into a selected-row entry, with form_id as the primary key and
     * billname as the name. Order follows getSelectRows.
     */
    private ListSelectedRowCollection getListSelectedRows() {
        EntryGrid entry = this.getView().getControl(ENTRY_ENTITY);
        int[] rows = entry.getSelectRows();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        for (int row : rows) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(this.getModel().getValue("form_id", row));
            listSelectedRow.setName((String) this.getModel().getValue("billname", row));
            listSelectedRows.add(listSelectedRow);
        }
        return listSelectedRows;
    }

    /**
     * 点击查询到的节点
     * 先打开tree,然后选中该node,最后展开该node
     */
    public void clickNode(TreeView tree, TreeNode root, TreeNode node) {
        // Focuses the node, then raises a click on it with its parent id and its own id.
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
        // Form nodes have no children, so their ancestors are expanded by walking parent ids
        // upward. The walk stops at the root, whose parent id buildLeftTree set to empty.
        if (node.getChildren() == null) {// 非content节点，设置父节点展开
            String id = node.getParentid();
            while (StringUtils.isNotBlank(id)) {
                TreeNode tmp = root.getTreeNode(id, 16);
                tree.expand(tmp.getId());
                id = tmp.getParentid();
            }
        } else {// 当前content节点，设置自己展开
            tree.expand(node.getId());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click on the root loads every form; a click on any other node loads only the forms
        // beneath it.
        String nodeId = (String) evt.getNodeId();
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(TREE_CACHE), TreeNode.class);
        if (!root.getId().equalsIgnoreCase(nodeId)) {
            List<Map<String, String>> formDataList = new ArrayList<>(16);
            //非根节点
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            getFormDataFromTreeNode(checkedNode, formDataList);
            loadBillParamData(formDataList);
        } else {
            //根节点
            List<Map<String, String>> treeFormDataList = getTreeAllFormData();
            loadBillParamData(treeFormDataList);
        }
    }

    /**
     * 从tree中获取节点数据
     *
     * @param checkedNode  TreeNode
     * @param formDataList 表单集合
     */
    private void getFormDataFromTreeNode(TreeNode checkedNode, List<Map<String, String>> formDataList) {
        // Recurses through cloud and app nodes. Any other node with non-null data, such as a form
        // node marked "form", becomes one form map. Nodes with null data add nothing. For example,
        // clicking an app that has two forms adds two maps.
        Object type = checkedNode.getData();
        if (type != null) {
            String typeStr = (String) type;
            if (typeStr.equalsIgnoreCase("cloud") || typeStr.equalsIgnoreCase("app")) {
                List<TreeNode> childrenNodes = checkedNode.getChildren();
                if (childrenNodes != null && !childrenNodes.isEmpty()) {
                    for (TreeNode childrenNode : childrenNodes) {
                        getFormDataFromTreeNode(childrenNode, formDataList);
                    }
                }
            } else {
                formDataList.add(buildFormDataMap(checkedNode));
            }
        }
    }

    /**
     * 构件树结构
     *
     * @param pNode    根节点
     * @param childNode 子节点
     */
    private void buildNode(TreeNode pNode, List<TreeNode> childNode) {
        // 获取所有的叶子节点
        Map<String, TreeNode> leafNodeMap = new HashMap<>(16);
        // Leaves are collected before any form is attached, so only nodes that were childless in
        // the subsystem tree, normally apps, can receive forms. A form whose app is not among
        // those leaves is dropped.
        getLeafNodes(leafNodeMap, pNode);
        for (TreeNode cNode : childNode) {
            String parentId = cNode.getParentid();
            TreeNode parNode = leafNodeMap.get(parentId);
            if (parNode == null) {
                continue;
            }
            // Using the current child count as the insert position appends each form after its
            // siblings, keeping query order.
            int seq = 0;
            if (parNode.getChildren() != null) {
                seq = parNode.getChildren().size();
            }
            parNode.addChild(seq, cNode);
        }
        // Pruning runs twice. In the first pass a cloud's empty apps are deleted, but the cloud
        // was already visited as a node with children. The second pass then finds that cloud
        // childless and deletes it.
        clearNoParamNode(pNode, null);
        clearNoParamNode(pNode, null);
    }

    /**
     * Removes childless cloud and app nodes from their parent. The root, which has no parent, is
     * never removed, and form nodes are always kept.
     */
    private void clearNoParamNode(TreeNode curNode, TreeNode parentNode) {
        if (curNode.getChildren() != null && !curNode.getChildren().isEmpty()) {
            // The loop runs over a copy of the children, because deleteChildNode changes the
            // parent's child list during recursion.
            List<TreeNode> lstNodes = new ArrayList<>(curNode.getChildren());
            for (TreeNode childNode : lstNodes) {
                clearNoParamNode(childNode, curNode);
            }
        } else {
            if (parentNode == null) {
                return;
            }
            Object type = curNode.getData();
            if (type != null) {
                String typeStr = (String) type;
                if (typeStr.equalsIgnoreCase("cloud") || typeStr.equalsIgnoreCase("app")) {
                    parentNode.deleteChildNode(curNode.getId());
                }
            }
        }
    }

    /**
     * Leaves are keyed by id, so of two leaves with the same id only the last one visited is kept.
     */
    private void getLeafNodes(Map<String, TreeNode> map, TreeNode node) {
        if (node.getChildren() != null) {
            for (TreeNode childNode : node.getChildren()) {
                getLeafNodes(map, childNode);
            }
        } else {
            map.put(node.getId(), node);
        }
    }

    /**
     * 构件用于构造树结构所需的业务数据
     *
     * @return List 树结构业务数据列表
     */
    private List<Map<String, String>> getFormData() {
        // Selects non-template forms with their names in the current language: base forms whose
        // number and name field keys are not a single blank, and bill forms. The metadata, the
        // bizapp master id and the owning app id come from the joins.
        String sql = "select t.FID, t.FBIZAPPID, tl.FNAME, te.fdata, tp.fmasterid from "
                + "T_META_MAINENTITYINFO as t "
                + "left join T_META_MAINENTITYINFO_L as tl on t.FID=tl.FID "
                + "left join t_meta_bizapp as tp on t.fbizappid = tp.fid "
                + "left join t_meta_entity as te on t.fid = te.fnumber "
                + "where t.FISTEMPLATE = '0' and tl.FLOCALEID=? and "
                + "((t.FMODELTYPE=? and t.FNUMBERFIELDKEY<>' ' and t.FNAMEFIELDKEY<>' ') or t.FMODELTYPE=?)";
        String sqlStrEntityId = RunModeServiceHelper.getEntityNumFromBlacklist();
        // Blacklisted entity ids are appended as a literal list and left out of the result.
        if (StringUtils.isNotEmpty(sqlStrEntityId)) {
            // 排除黑名单中的实体
            sql += " and t.FID not in (" + sqlStrEntityId + ")";
        }
        sql += " and te.ftype = 20";

        List<SqlParameter> sqlParams = new ArrayList<>();
        // 12 is the JDBC VARCHAR type code. The parameters bind in order to the language
        // placeholder and then the two model-type placeholders.
        sqlParams.add(new SqlParameter(12, RequestContext.get().getLang().name()));
        sqlParams.add(new SqlParameter(12, "BaseFormModel"));
        sqlParams.add(new SqlParameter(12, "BillFormModel"));

        return DB.query(DBRoute.meta, sql, sqlParams.toArray(), rs -> {
            List<Map<String, String>> formDataMapList = new ArrayList<>(10);
            while (rs.next()) {
                String fid = rs.getString(1);
                String fData = rs.getString(4);
                // Rows without metadata or an id are skipped, so every returned map has both.
                if (StringUtils.isBlank(fData) || StringUtils.isBlank(fid)) {
                    continue;
                }
                String appIdStr = rs.getString(2);
                String name = rs.getString(3);
                String originalAppId = rs.getString(5);
                Map<String, String> formDataMap = new HashMap<>(8);

                formDataMap.put("id", fid);
                formDataMap.put("name", name);
                // The bizapp master id is used as the app id when present, otherwise the form's
                // own app id. For example, a form with app X whose app row has master Y is hung
                // under app node Y.
                if (StringUtils.isBlank(originalAppId)) {
                    formDataMap.put(APP_ID, appIdStr);
                } else {
                    formDataMap.put(APP_ID, originalAppId);
                }
                formDataMap.put(BILL_FORM, fData);
                formDataMapList.add(formDataMap);
            }
            return formDataMapList;
        });
    }
}
