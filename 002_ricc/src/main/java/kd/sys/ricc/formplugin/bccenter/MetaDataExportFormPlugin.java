/*
 * Guides the user through choosing their own development apps' metadata and adding it to a
 * metadata transmission packet. The left tree lists apps of the current ISV, except those whose
 * ISV is kingdee. Expanding an app in either tree loads its metadata nodes, and checked left nodes
 * are copied to the right tree through MetaDataDeployHandler. The page cache is the shared state:
 * "selectappids" holds a JSON list of chosen app ids, each chosen app id maps to its serialized
 * subtree, and "leftroot", "detailerrorinfo" and "appsequenceinfo" hold the rest. Tabs step
 * through metadata, SQL upload, source upload and package info, and uploaded SQL files come back
 * through a close callback as rows of sqlentryentity. Confirming opens a packet list, and the
 * chosen packet is filled either directly or, for more than five apps, through a progress form.
 */
package kd.sys.ricc.formplugin.bccenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.business.metadata.MetaDataDeployHandler;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 元数据导出
 */
public class MetaDataExportFormPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, UploadListener, TreeNodeQueryListener {
    /**
     * Key of the left tree, which lists the apps the user may export and lazily loads their
     * metadata.
     */
    private static final String TREEVIEW_AP = "treeviewap";
    /**
     * Key of the right tree, which holds the metadata already chosen for export.
     */
    private static final String TREEVIEW_SELECT = "treeviewselect";
    /**
     * Page-cache key for the log of incomplete-metadata details, which grows each time an app's
     * nodes are loaded.
     */
    private static final String DETAILERRORINFO = "detailerrorinfo";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Page-cache key whose value is a JSON array of the selected app ids; the export, sequence and
     * upload steps all read it.
     */
    private static final String SELECTAPPIDS = "selectappids";
    /**
     * Entry that receives one row per uploaded SQL file.
     */
    private static final String SQLENTRYENTITY = "sqlentryentity";

    public static final String ADDAPPMETA = "addappmeta";
    /**
     * ISV value whose apps are excluded from export; the query compares it exactly, while
     * initAppMeta rechecks it ignoring case.
     */
    public static final String KINGDEE = "kingdee";
    public static final String BTN_ADDNODE = "btn_addnode";
    public static final String BTN_DELNODE = "btn_delnode";
    public static final String NEXTSTEP = "nextstep";
    /**
     * Id of the root node in both trees; queryTreeNodeChildren skips it and deleteNode never
     * deletes it.
     */
    public static final String ROOTNODE = "rootnode";
    public static final String BEFORESTEP = "beforestep";
    public static final String UPLOADTAB = "uploadtab";
    public static final String TABPANEL = "tabpanel";
    /**
     * Page-cache key of the serialized, still childless left root.
     */
    private static final String LEFTROOT = "leftroot";

    /**
     * Localized tip shared by the sequence, packet and export steps when no app is selected.
     */
    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。", "MetaDataExportFormPlugin_0",
                "sys-ricc-platform", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both trees get click and lazy-query listeners, so expanding an app node in either tree
        // reaches queryTreeNodeChildren.
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        TreeView selectTree = (TreeView) this.getView().getControl("treeviewselect");
        selectTree.addTreeNodeClickListener(this);
        selectTree.addTreeNodeQueryListener(this);
        this.addClickListeners(new String[] {"btn_addnode", "btn_delnode", "nextstep", "nextsource", "nextinfo",
            "beforestep", "beforesql", "beforesource", "metaconfirm", "attachmentconfirm", "sourceconfirm", "infoconfirm", "addappmeta", "appseqbutton"});
        this.addItemClickListeners(new String[] {"sqltoolbarap", "sourcetoolbarap"});
        Search searchleftap = (Search)this.getControl("searchleftap");
        searchleftap.addEnterListener(enterEvent -> {
            String text = enterEvent.getText();
            // Empty search text passes null, so initAppMeta drops the name/number filter and
            // reloads every exportable app.
            if (!StringUtils.isEmpty(text)) {
                this.initAppMeta(text);
            } else {
                this.initAppMeta(null);
            }

        });
    }

    /**
     * Builds a root captioned with the plain title for "left" or an "已选" form of it for "right";
     * any other type gives an empty caption. The root is opened so its children show at once.
     */
    private TreeNode renderNewTreeRoot(String type) {
        String name = ResManager.loadKDString("应用元数据", "MetaDataExportFormPlugin_1", "sys-ricc-platform",
                new Object[0]);
        String text = "";
        if ("left".equals(type)) {
            text = name;
        } else if ("right".equals(type)) {
            text = String.format(ResManager.loadKDString("已选%s", "MetaDataExportFormPlugin_2", "sys-ricc-platform",
                    new Object[0]), name);
        }

        // An empty parent id makes it top-level; "rootnode" is the id the rest of the plugin
        // checks for.
        TreeNode root = new TreeNode("", "rootnode", text);
        root.setIsOpened(true);
        return root;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode leftRoot = this.renderNewTreeRoot("left");
        // The left root is only cached here; updateLeftTreeNode rebuilds from this childless copy
        // on each load, so repeated searches do not pile up app nodes.
        this.getPageCache().put("leftroot", SerializationUtils.toJsonString(leftRoot));
        TreeNode rightRoot = this.renderNewTreeRoot("right");
        TreeView rightTree = (TreeView) this.getView().getControl("treeviewselect");
        // The right root goes straight into the tree because its children only arrive through
        // addNode.
        rightTree.addNode(rightRoot);
        this.initAppMeta(null);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is refused while the system parameter disallows metadata packets; only after
        // that passes is the developer-portal export permission checked, and either failure
        // cancels with its own message.
        if (!SysParaUtil.canMetaPacket()) {
            e.setCancelMessage(ResManager.loadKDString(
                    "当前配置管控模式不能访问该界面，如要访问，请联系管理员在实施配置中心【基础设置】->【参数设置】修改配置管控模式，打开支持元数据打包开关。",
                    "MetaDataExportFormPlugin_3", "sys-ricc-platform", new Object[0]));
            e.setCancel(true);
        } else {
            boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
            if (!isHasPermisson) {
                e.setCancelMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。",
                        "MetaDataExportFormPlugin_4", "sys-ricc-platform", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    /**
     * Lazy load of children: the root's children are supplied up front, so it is skipped, and any
     * other id is passed on as an app id whose metadata nodes are appended to whichever tree fired
     * the event.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        if (e.getNodeId() != null) {
            String nodeId = e.getNodeId().toString();
            if ("rootnode".equals(nodeId)) {
                return;
            }
            List<TreeNode> treeNodeList = this.getOneAppTreeNodes(nodeId);
            treeView.addNodes(treeNodeList);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The keys are distinct, so at most one branch below runs; both confirm buttons lead to
        // the same packet picker.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(BTN_ADDNODE, key)) {
            this.addNode();
        }

        if (StringUtils.equals(BTN_DELNODE, key)) {
            this.deleteNode();
        }

        if (StringUtils.equals(NEXTSTEP, key) || "nextsource".equals(key) || "nextinfo".equals(key)) {
            this.nextstepMethod(key);
        }

        if (StringUtils.equals(BEFORESTEP, key) || "beforesql".equals(key) || "beforesource".equals(key)) {
            this.beforestepMethod(key);
        }

        if (StringUtils.equals("appseqbutton", key)) {
            this.appSequenceConfirm();
        }

        if (StringUtils.equals("metaconfirm", key)) {
            this.openSelectPacketForm();
        }

        if (StringUtils.equals("attachmentconfirm", key)) {
            this.openSelectPacketForm();
        }

    }

    /**
     * Back buttons step one tab back: beforestep to metatab, beforesql to uploadtab, beforesource
     * to sourceupload.
     */
    public void beforestepMethod(String key) {
        Tab tab = (Tab) this.getView().getControl("tabpanel");
        if (BEFORESTEP.equals(key)) {
            tab.activeTab("metatab");
        } else if ("beforesql".equals(key)) {
            tab.activeTab("uploadtab");
        } else if ("beforesource".equals(key)) {
            tab.activeTab("sourceupload");
        }

    }

    /**
     * Next buttons step one tab on, so the tab order is metatab, uploadtab, sourceupload,
     * packageinfo.
     */
    public void nextstepMethod(String key) {
        Tab tab = (Tab) this.getView().getControl("tabpanel");
        if (NEXTSTEP.equals(key)) {
            tab.activeTab("uploadtab");
        } else if ("nextsource".equals(key)) {
            tab.activeTab("sourceupload");
        } else if ("nextinfo".equals(key)) {
            tab.activeTab("packageinfo");
        }

    }

    /**
     * Both upload items open the same upload form and pass their own key as the source type; other
     * toolbar items do nothing here.
     */
    public void itemClick(ItemClickEvent e) {
        String key = e.getItemKey();
        switch(key) {
            case "uploaddbsql":
                this.upLoadResourceMethod("uploaddbsql");
                break;
            case "uploadpresql":
                this.upLoadResourceMethod("uploadpresql");
        }

    }

    /**
     * Hands the raw JSON string of selected ids to the install-sequence form; its
     * "appsequencecallback" result later replaces the selection and its order.
     */
    private void appSequenceConfirm() {
        String selectAppIds = this.getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            this.getView().showTipNotification(this.getNeedSelectedAppTip());
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_installseq");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("selectappids", selectAppIds);
            CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
        }

    }

    /**
     * Needs a selection first; unlike the sequence form, this one receives the ids as a
     * deserialized list, and its "uploadcallback" result fills sqlentryentity.
     */
    private void upLoadResourceMethod(String sourceType) {
        String selectedAppIds = this.getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectedAppIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在【配置元数据】环节选中要导出的应用信息", "MetaDataExportFormPlugin_5", "sys-ricc-platform",
                    new Object[0]));
        } else {
            List<String> leftAppList = (List)SerializationUtils.fromJsonString(selectedAppIds, List.class);
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_uploadinfo");
            parameter.setCustomParam("uploadsourcetype", sourceType);
            parameter.setCustomParam("selectappids", leftAppList);
            parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * Loads exportable apps into the left tree. The filter is isv = current ISV and isv !=
     * kingdee, and with text such as "fin" it also requires name or number to full-text match
     * "fin".
     */
    private void initAppMeta(String searchText) {
        String sourceIsv = ISVServiceHelper.getISVInfo().getId();
        QFilter isvFilter = new QFilter("isv", "=", sourceIsv);
        QFilter kingdeeIsvFilter = new QFilter("isv", "!=", "kingdee");
        isvFilter.and(kingdeeIsvFilter);
        if (StringUtils.isNotEmpty(searchText)) {
            QFilter searchFilter = new QFilter("name", "ftlike", searchText);
            QFilter searchNumberFilter = new QFilter("number", "ftlike", searchText);
            searchFilter.or(searchNumberFilter);
            isvFilter.and(searchFilter);
        }
        DynamicObject[] appInfo = BusinessDataServiceHelper.load("bos_devportal_bizapp",
            "id,isv,number,name,bizcloud,industry",
            new QFilter[] {isvFilter});
        // With no hits the left tree is reset to its bare root; the explanatory message appears
        // only for an unfiltered load, so a fruitless search just shows an empty tree.
        if (appInfo.length <= 0) {
            this.updateLeftTreeNode(Collections.emptyList());
            if (StringUtils.isEmpty(searchText)) {
                this.getView().showMessage(ResManager.loadKDString("不存在可以导出的二开应用和拓展应用，请先去开发平台创建二开应用。", "MetaDataExportFormPlugin_6",
                    "sys-ricc-platform",
                    new Object[0]));
            }
            return;
        }
        List<String> appIdsList = new ArrayList<>();
        StringBuilder appNames = new StringBuilder();
        List<TreeNode> nodeList = new ArrayList<>(appInfo.length);
        for (int i = 0; i < appInfo.length; ++i) {
            String addAppId = appInfo[i].getString("id");
            String appNumber = appInfo[i].getString("number");
            String appName = appInfo[i].getLocaleString("name").getLocaleValue();
            String appIsv = appInfo[i].getString("isv");
            // Repeated ids are skipped, so each app yields at most one node.
            if (!appIdsList.contains(addAppId)) {
                // Apps failing the ISV recheck are not shown; their names are gathered as "【A】 ,
                // 【B】" for one notification after the tree is updated.
                if (sourceIsv.equals(appIsv) && !KINGDEE.equalsIgnoreCase(appIsv)) {
                    appIdsList.add(addAppId);
                    DynamicObject industry = appInfo[i].getDynamicObject("industry");
                    String industryName = "";
                    // Industry is optional; without it the node text is built with an empty
                    // industry name.
                    if (StringUtils.isNotBlank(industry)) {
                        industryName = industry.getLocaleString("name").getLocaleValue();
                    }
                    String firNodeText = MetaDataDeployHandler.getfirstNodeText(appName, appNumber, industryName);
                    // The node id is the app id, which queryTreeNodeChildren later passes to
                    // getOneAppTreeNodes to load the app's metadata.
                    TreeNode appNode = new TreeNode("rootnode", addAppId, firNodeText, true);
                    nodeList.add(appNode);
                } else if (StringUtils.isBlank(appNames)) {
                    appNames.append('【');
                    appNames.append(appName);
                    appNames.append('】');
                } else {
                    appNames.append(" , ");
                    appNames.append('【');
                    appNames.append(appName);
                    appNames.append('】');
                }
            }
        }

        this.updateLeftTreeNode(nodeList);
        if (StringUtils.isNotBlank(appNames)) {
            String notificationBuilder = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s", "MetaDataExportFormPlugin_7", "sys-ricc-platform", new Object[0]), appNames);
            this.getView().showTipNotification(notificationBuilder);
        }

    }

    /**
     * Restores the childless root from the cache, attaches the given nodes, then adds and updates
     * it so the tree shows the new children.
     */
    private void updateLeftTreeNode(List<TreeNode> nodeList) {
        TreeNode leftRoot = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("leftroot"),
                TreeNode.class);
        leftRoot.addChildren(nodeList);
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewap");
        leftTree.addNode(leftRoot);
        leftTree.updateNode(leftRoot);
    }

    /**
     * Removes checked nodes from the right tree and from the cached subtree of every selected app.
     * If an app node itself is checked, the app leaves the selection and its cache entry is
     * dropped. For example, with selection [A, B] and checked [rootnode, A, x], where x is a child
     * of B, A is removed, B's subtree loses x, and the selection becomes [B].
     */
    private void deleteNode() {
        TreeView selectTree = (TreeView) this.getView().getControl("treeviewselect");
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。", "MetaDataExportFormPlugin_8", "sys-ricc-platform", new Object[0]));
        } else {
            String selectAppIds = this.getPageCache().get("selectappids");
            List<String> selectAppList = new ArrayList<>();
            if (StringUtils.isNotBlank(selectAppIds)) {
                selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
                if (StringUtils.isNotBlank(ids)) {
                    ListIterator<String> listIterator = selectAppList.listIterator();

                    while (listIterator.hasNext()) {
                        String selectAppId = listIterator.next();
                        String selectAppNode = this.getPageCache().get(selectAppId);
                        TreeNode selectAppTreeNode = (TreeNode)SerializationUtils.fromJsonString(selectAppNode,
                                TreeNode.class);

                        for (String selectTreeNodeId : ids) {
                            selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                        }

                        // The trimmed subtree is written back first; it is dropped again just
                        // below if the app itself was checked.
                        this.getPageCache().put(selectAppId, SerializationUtils.toJsonString(selectAppTreeNode));
                        if (ids.contains(selectAppId)) {
                            listIterator.remove();
                            this.getPageCache().remove(selectAppId);
                        }
                    }
                }
            }

            // Written even when nothing matched, so an emptied selection is stored as an empty
            // JSON array.
            this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
            // Removing the root id keeps the root alive while its checked descendants are deleted.
            ids.remove("rootnode");
            selectTree.deleteNodes(ids);
            selectTree.uncheckNode("rootnode");
        }

    }

    /**
     * Copies checked left-tree nodes to the right tree. An empty result from newGetRightNodesList,
     * for example when the handler builds no nodes from the selection, gets its own tip.
     */
    private void addNode() {
        TreeView rightTree = (TreeView) this.getView().getControl("treeviewselect");
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewap");
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        if (leftSelectIds.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "MetaDataExportFormPlugin_9", "sys-ricc-platform", new Object[0]));
        } else {
            List<TreeNode> deployappList = this.newGetRightNodesList();
            if (deployappList.isEmpty()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "MetaDataExportFormPlugin_10", "sys-ricc-platform", new Object[0]));
            } else {
                rightTree.addNodes(deployappList);
                rightTree.updateNodes(deployappList);
            }

        }
    }

    /**
     * MetaDataDeployHandler turns the left tree's selected nodes into app ids, right-tree nodes
     * and cache entries keyed by app id. New ids are merged after the existing ones without
     * duplicates, so cached [A] plus chosen [A, C] becomes [A, C]. The cache is updated before the
     * caller knows whether any nodes were built.
     */
    private List<TreeNode> newGetRightNodesList() {
        TreeView leftTree = (TreeView) this.getView().getControl("treeviewap");
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(selectNodes);
        List<String> nowSelectAppIdList = metaDataDeployHandler.getSelectedAppList();
        List<TreeNode> addNodeList = metaDataDeployHandler.getNodeList();
        Map<String, String> treeNodeMap = metaDataDeployHandler.getTreeNodeMap();
        String hasSelectedAppIds = this.getPageCache().get("selectappids");
        List<String> hasSelectedAppList = new ArrayList<>(10);
        if (!StringUtils.isEmpty(hasSelectedAppIds)) {
            hasSelectedAppList = SerializationUtils.fromJsonString(hasSelectedAppIds, List.class);
        }

        for (String appid : nowSelectAppIdList) {
            if (!hasSelectedAppList.contains(appid)) {
                hasSelectedAppList.add(appid);
            }
        }

        this.getPageCache().put("selectappids", SerializationUtils.toJsonString(hasSelectedAppList));
        if (!treeNodeMap.isEmpty()) {
            // Each map entry becomes its own cache entry; deleteNode later reads these by app id
            // as serialized TreeNodes.
            this.getPageCache().put(treeNodeMap);
        }

        return addNodeList;
    }

    /**
     * Fetches one app's metadata nodes and still returns them when the handler reports gaps.
     * Earlier cached log text is placed before the new text, so the log keeps load order. Any
     * detail message is shown in a dialog.
     */
    private List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler();
        List<TreeNode> treeNodeList = metaDataDeployHandler.getOneAppTreeNodes(bizAppId);
        StringBuilder detailErrorLogInfo = metaDataDeployHandler.getDetailErrorLogInfo();
        String detailerrorinfoStr;
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            detailerrorinfoStr = this.getPageCache().get("detailerrorinfo");
            if (detailerrorinfoStr != null) {
                detailErrorLogInfo.insert(0, detailerrorinfoStr);
            }

            detailerrorinfoStr = detailErrorLogInfo.toString();
            this.getPageCache().put("detailerrorinfo", detailerrorinfoStr);
        }

        StringBuilder detailErrorMsg = metaDataDeployHandler.getDetailErrorMsg();
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("应用元数据不完整。", "MetaDataExportFormPlugin_11",
                "sys-ricc-platform", new Object[0]), detailErrorMsg.toString(),
                    MessageTypes.Default);
        }

        return treeNodeList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // An upload result always adds its app to the selection, even if it was not chosen in the
        // tree.
        if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<String, Object> returnInfo = (Map<String, Object>) evt.getReturnData();
            JSONArray urlArr = (JSONArray)returnInfo.get("urlinfo");
            String belongAppId = (String)returnInfo.get("belongappid");
            String selectAppIds = this.getPageCache().get("selectappids");
            List<String> selectAppList;
            if (StringUtils.isBlank(selectAppIds)) {
                selectAppList = new ArrayList<>(1);
                selectAppList.add(belongAppId);
                this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
            } else {
                selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
                if (!selectAppList.contains(belongAppId)) {
                    selectAppList.add(belongAppId);
                }

                this.getPageCache().put("selectappids", SerializationUtils.toJsonString(selectAppList));
            }

            String sourceType = (String)returnInfo.get("sourcetype");
            String dataBase = (String)returnInfo.get("database");
            // The app's display name is read from the app metadata cache and shown on each SQL
            // row.
            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId, false).getName()
                    .getLocaleValue();
            // Rows are added only when the returned source type equals one of these two localized
            // captions, so the upload form must send the same text.
            if (ResManager.loadKDString("建表SQL", "MetaDataExportFormPlugin_12",
                    "sys-ricc-platform", new Object[0])
                    .equals(sourceType) || ResManager.loadKDString("预置数据SQL",
                            "MetaDataExportFormPlugin_17", "sys-ricc-platform", new Object[0])
                            .equals(sourceType)) {
                // New rows are appended after the existing ones: with 3 rows present and 2 URLs,
                // rows 3 and 4 are created and filled.
                int sourceRowCount = this.getModel().getEntryRowCount("sqlentryentity");
                this.getModel().batchCreateNewEntryRow("sqlentryentity", urlArr.size());

                for (int i = 0; i < urlArr.size(); ++i) {
                    JSONObject urlInfo = (JSONObject)urlArr.get(i);
                    final int limit = i + sourceRowCount;
                    // All entries of one JSON object write the same row index, each as a file name
                    // and its URL.
                    urlInfo.forEach((urlName, url) -> {
                        this.getModel().setValue("sqlname", urlName, limit);
                        this.getModel().setValue("sqlappname", belongAppName, limit);
                        this.getModel().setValue("sqltype", sourceType, limit);
                        this.getModel().setValue("urlpath", url, limit);
                        this.getModel().setValue("sqlappid", belongAppId, limit);
                        this.getModel().setValue("databasetype", dataBase, limit);
                    });
                }
            }
        } else if ("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The returned map's iteration order becomes the new selection order, replacing
            // "selectappids" wholesale; the app numbers are kept in that order under
            // "appsequenceinfo".
            Map<String, String> returnInfo = (Map) evt.getReturnData();
            List<String> appIdList = new ArrayList<>(returnInfo.size());
            List<String> appNumList = new ArrayList<>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNmber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNmber);
            }
            this.getPageCache().put("selectappids", SerializationUtils.toJsonString(appIdList));
            this.getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        }
        // Checked on its own rather than as part of the chain above; a null return is handled in
        // afterReturnPacketForm.
        if ("addPacketClose".equalsIgnoreCase(evt.getActionId())) {
            this.afterReturnPacketForm(evt);
        }

    }

    /**
     * true标识选中了应用,
     * false标识没有选中应用
     *
     * @return 是否选中了应用
     */
    public boolean checkSelectedAppids() {
        String selectAppIds = this.getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            return false;
        } else {
            List<String> selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
            // A cached "[]", as left after deleting every app, counts as nothing selected.
            return selectAppList != null && !selectAppList.isEmpty();
        }
    }

    /**
     * 弹出框选取传输包
     */
    public void openSelectPacketForm() {
        if (!this.checkSelectedAppids()) {
            this.getView().showTipNotification(this.getNeedSelectedAppTip());
        } else {
            Map<String, Object> customParams = new HashMap<>(2);
            customParams.put("custParamPage", null);
            customParams.put("dataPacketOpenFrom", "openFromMetadata");
            // Lists only packets whose status is "A" and whose type is metadata.
            QFilter filter = new QFilter("status", "=", "A");
            filter.and(new QFilter("packettype", "=", DataPacketTypeEnum.METADATA.getVal()));
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("ricc_datapacket_lo", "bos_list",
                ShowType.Modal, customParams,
                Collections.singletonList(filter), "", "");
            StyleCss style = new StyleCss();
            style.setWidth("1000");
            style.setHeight("600");
            listShowParameter.getOpenStyle().setInlineStyleCss(style);
            // Closing the list returns through "addPacketClose" to afterReturnPacketForm.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * A null result, as when the list closes without returning data, leaves the page unchanged;
     * otherwise the returned "selectedPacket" row is exported.
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (params != null) {
            ListSelectedRow selectedPacket = (ListSelectedRow) params.get("selectedPacket");
            this.exportMetadataByCloud(selectedPacket);
        }
    }

    /**
     * More than five apps, say six, go to a background progress form; five or fewer are packed
     * here. A second background run is refused while the task key already exists.
     */
    private void exportMetadataByCloud(ListSelectedRow selectedPacket) {
        String selectAppIds = this.getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            this.getView().showTipNotification(this.getNeedSelectedAppTip());
        } else {
            List<String> selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
            if (selectAppList != null && !selectAppList.isEmpty()) {
                if (selectAppList.size() > 5) {
                    if (TaskSerailHelper.taskExist("ricc_metadata_packet_task")) {
                        this.getView().showTipNotification(ResManager.loadKDString("已经有任务在执行元数据打包了，请等待任务执行结束之后再发起", "MetaDataExportFormPlugin_14", "sys-ricc-platform", new Object[0]));
                        return;
                    }

                    Map<String, Object> allParam = new HashMap<>();
                    // The whole page cache, including the selection, per-app subtrees and
                    // sequence, travels to the progress form as custParam.
                    allParam.put("custParam", this.getPageCache().getAll());
                    allParam.put("formId", "ricc_metadata_export");
                    allParam.put("parentPageId", this.getView().getPageId());
                    allParam.put("selectedPacket", selectedPacket);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("ricc_addpacketprogress");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager.loadKDString("元数据添加到传输包", "MetaDataExportFormPlugin_15", "sys-ricc-platform", new Object[0]));
                    formShowParameter.setCustomParams(allParam);
                    Set<String> taskKeySet = new HashSet<>();
                    taskKeySet.add("ricc_metadata_packet_task");
                    // Registers the same task key that taskExist checks, so concurrent background
                    // packing is blocked.
                    formShowParameter.setCustomParam("ricconcekey", taskKeySet);
                    this.getView().showForm(formShowParameter);
                } else {
                    // Any exception keeps this form open and shows its details instead of the
                    // success path.
                    MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(this.getView(), null);

                    try {
                        metaDataExportHandler.exportMetadataByCloud(selectedPacket, selectAppList);
                    } catch (Exception e) {
                        this.getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
                        return;
                    }

                    // Success is announced on the parent view because this view closes on the next
                    // line.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("元数据打包成功,请到传输包列表界面查看。", "MetaDataExportFormPlugin_16", "sys-ricc-platform", new Object[0]));
                    this.getView().close();
                }
            } else {
                this.getView().showTipNotification(this.getNeedSelectedAppTip());
            }

        }
    }
}
