/*
 * Drives a system-parameter transfer page. It builds a tree of clouds and apps that have enabled
 * parameters, headed by a public-parameter node, caches that tree as JSON in the page cache, and
 * fills an entry grid with rows read from T_BAS_SYSPARACONSOLE for whichever node is clicked. For
 * each row the user picks orgs through an F7, limited to orgs stored for that parameter, and picks
 * fields through a modal selector. The add-packet and fast-transfer buttons ask for confirmation,
 * then pass the selected row ids and per-row data to ConfigItemHelper. The tree cache must be
 * written, in afterCreateNewData or on refresh, before tree clicks, search or entry loading read
 * it back.
 */
package kd.sys.ricc.formplugin.parameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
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
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/***
 * 系统参数传输
 *
 */
public class SysParamTransferFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        BeforeF7SelectListener, SearchEnterListener {
    private static final String TREE_KEY = "paratree";
    private static final String PUBLIC_PARAMETER_ID = "public_parameter";
    /**
     * Page-cache key for the root node built by buildRootNode, stored as JSON; getTreeAppIdList,
     * search and treeNodeClick all deserialize it rather than rebuilding the tree.
     */
    private static final String TREE_NODE_CACHE = "treenodecache";
    /**
     * CLOUD and APP are compared case-insensitively with a node's data in queryBindParameter to
     * decide whether the node id filters the cloud column or the app column.
     */
    private static final String CLOUD = "CLOUD";
    private static final String APP = "APP";

    private static final String FIELD_ORG = "org";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELDS = "fields";
    private static final String FIELDS_NAME = "fieldsname";
    private static final String PARAM_OBJ = "paramobj";
    /**
     * Page-cache key for the index of the next cached search match to show; searchByPageCache
     * reads it together with "searchText" and "searchData".
     */
    private static final String SEARCH_TEXT_TIME = "searchText_time";

    /**
     * 快速传输标识
     */
    private static final String FAST_TRANSFER_KEY = "fasttransfer";

    /**
     * 添加传输包标识
     */
    private static final String ADD_PACKET_KEY = "addpacket";

    /**
     * 快速传输关闭标识
     */
    private static final String FAST_TRANSFER_ACTION_KEY = "fasttransfer_action";

    /**
     * 添加传输包 关闭标识
     */
    private static final String ADD_PACKET_ACTION_KEY = "addpacket_action";
    /**
     * Key of the app id in the row maps built by loadParameterList; the sort and the filter in
     * loadParameterEntry read it.
     */
    private static final String APP_ID = "appId";

    @Override
    public void registerListener(EventObject e) {
        // Wires tree clicks, toolbar items, Enter in the search box, the org F7 and the button on
        // the field-name text edit to this plugin; that button is handled in click.
        TreeView tree = this.getControl(TREE_KEY);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners("toolbarap");
        Search search = getView().getControl("searchap");
        search.addEnterListener(this);
        MulBasedataEdit mulBasedataEdit = this.getControl(FIELD_ORG);
        mulBasedataEdit.addBeforeF7SelectListener(this);
        TextEdit fieldsName = this.getControl(FIELDS_NAME);
        fieldsName.addButtonClickListener(this);
    }

    /**
     * 初始化树形
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = this.buildRootNode();
        // The tree is cached before the entry is loaded, because loadParameterEntry reads the
        // cached tree to order and filter rows.
        if (root != null) {
            this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
            TreeView tree = (TreeView) this.getView().getControl(TREE_KEY);
            tree.addNode(root);
        }
        addPacketBtStatusProcess();
        // loadAll true skips the cloud and app filter, so every enabled parameter with a form id
        // is listed.
        this.loadParameterEntry(true, null, null);
    }

    /**
     * 初始化传输包按钮样式
     */
    private void addPacketBtStatusProcess() {
        // One check governs both transfer buttons: when it is true the tips are cleared and the
        // buttons enabled, otherwise the buttons are disabled and their tips are kept.
        boolean canAddPacket = SysParaUtil.canAddPacket();
        if (canAddPacket) {
            FormViewUtil.cleanButtonTips(getView(), FAST_TRANSFER_KEY, ADD_PACKET_KEY);
        }
        getView().setEnable(canAddPacket, FAST_TRANSFER_KEY, ADD_PACKET_KEY);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (ADD_PACKET_KEY.equals(key) || FAST_TRANSFER_KEY.equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // Cancelling here means itemClick, and later confirmCallBack, only run when at least
            // one grid row is selected, which getCustomParam and getListSelectedRows rely on.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要传输的数据",
                        "SysParamTransferFormPlugin_3", "sys-ricc-business"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            // Refresh rebuilds the tree from the database and replaces the cached copy before
            // reloading all rows, so later searches and clicks use the new tree.
            TreeNode root = this.buildRootNode();
            this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
            TreeView tree = (TreeView) this.getControl(TREE_KEY);
            tree.deleteAllNodes();
            tree.addNode(root);
            this.loadParameterEntry(true, null, null);
        } else if (ADD_PACKET_KEY.equalsIgnoreCase(itemKey) || FAST_TRANSFER_KEY.equals(itemKey)) {
            // The chosen action id comes back as the callback id in confirmCallBack, which uses it
            // to choose between the add-packet form and the fast-transfer form.
            String actionId = ADD_PACKET_ACTION_KEY;
            if (FAST_TRANSFER_KEY.equals(itemKey)) {
                actionId = FAST_TRANSFER_ACTION_KEY;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("系统参数是控制系统流程的核心配置数据，配置异常将会造成系统级错误，建议仅初始化时全量同步。" +
                                    "其中外部链接地址、密钥等信息各环境均不一致，传输覆盖后可能造成错误。请再次确认是否传输所选参数？",
                            "SysParamTransferFormPlugin_5", "sys-ricc-business"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * Maps each selected row's parameter id to a map of appid, comma-joined org ids, fields and
     * paramobj id; with no selection it returns an empty map, and a repeated id keeps only the
     * last row.
     */
    private Map<String, Object> getCustomParam() {
        IFormView view = this.getView();
        EntryGrid entry = view.getControl(ENTRY_ENTITY);
        int[] rows = entry.getSelectRows();
        int count = rows.length;
        Map<String, Object> returnMap = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            int index = rows[i];
            String id = (String) view.getModel().getValue("id", index);
            String appId = (String) view.getModel().getValue("app_id", index);
            DynamicObjectCollection orgCol = (DynamicObjectCollection) view.getModel().getValue("org", index);
            // Joins the base-data id of every chosen org, so orgs 100 and 200 give "100,200" and
            // an empty org cell gives "".
            String orgIdString = orgCol.stream().map(org -> org.getString("fbasedataid_id"))
                    .collect(Collectors.joining(","));
            String fields = (String) view.getModel().getValue(FIELDS, index);
            String paramObjId = (String) view.getModel().getValue("paramobj_id", index);
            Map<String, String> dataMap = new HashMap();
            dataMap.put("appid", appId);
            dataMap.put("org", orgIdString);
            dataMap.put(FIELDS, fields);
            dataMap.put("paramobj", paramObjId);
            returnMap.put(id, dataMap);
        }
        return returnMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7FiledKey = beforeF7SelectEvent.getProperty().getName();
        // Only the org F7 is customised; any other F7 opens unchanged.
        if (FIELD_ORG.equals(f7FiledKey)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The row being edited is taken to be the first selected grid row.
            int selectRowIndex = this.getCurrentEditIndex();
            Object id = this.getModel().getValue("id", selectRowIndex);
            Object appId = this.getModel().getValue("app_id", selectRowIndex);
            QFilter qf = new QFilter("fparamid", "=", id);
            // Reads the stored values of this parameter; the org ids of those records become the
            // only orgs the F7 list shows.
            DynamicObjectCollection parameterCol = QueryServiceHelper.query("bos_svc_sysparameter",
                    "fparamid,fviewtypeid,forgid", qf.toArray());
            AppInfo appInfo = EntityMetadataCache.getAppInfo(appId.toString());
            // The app's org function is passed as orgFuncId, and null is passed when the app is
            // unknown or has no org function.
            if (appInfo != null && StringUtils.isNotBlank(appInfo.getOrgFunc())) {
                listShowParameter.setCustomParam("orgFuncId", appInfo.getOrgFunc());
            } else {
                listShowParameter.setCustomParam("orgFuncId", null);
            }
            List<Long> orgIds = new ArrayList<>(parameterCol.size());
            parameterCol.forEach(parameter -> orgIds.add(parameter.getLong("forgid")));
            // An empty query result gives an "in" filter over an empty list.
            QFilter f = new QFilter("id", "in", orgIds);
            listShowParameter.getListFilterParameter().setFilter(f);
        }
    }

    /**
     * Returns the first selected row index; callers expect at least one row to be selected, and
     * with several selected rows the others are ignored.
     */
    private int getCurrentEditIndex() {
        EntryGrid entryEntity = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntity.getSelectRows();
        return selectRows[0];
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // "selectParams" is the callback registered by showSelectForm; the selector returns the
        // chosen field keys and their display names, and both are written to the first selected
        // row.
        if ("selectParams".equalsIgnoreCase(actionId)) {
            Map<String, Object> data = (Map) closedCallBackEvent.getReturnData();
            if (data != null) {
                String fields = data.get("selectedFields").toString();
                String selectedFieldsName = data.get("selectedFieldsName").toString();
                int selectRowIndex = this.getCurrentEditIndex();
                this.getModel().setValue(FIELDS, fields, selectRowIndex);
                this.getModel().setValue(FIELDS_NAME, selectedFieldsName, selectRowIndex);
            }
        } else if ("addPacketClose".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only the exact string "success" shows the notice; any other return data closes
            // without a message.
            if ("success".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功",
                        "SysParamTransferFormPlugin_4", "sys-ricc-business"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Only the button on the field-name edit opens the selector; its row's paramobj id is the
        // form id whose fields are offered, and the current fields value is passed along.
        if (StringUtils.equals(FIELDS_NAME, source.getKey())) {
            int selectRowIndex = this.getCurrentEditIndex();
            DynamicObject bizObj = (DynamicObject) this.getModel().getValue("paramobj", selectRowIndex);
            String selectedFields = (String) this.getModel().getValue(FIELDS, selectRowIndex);
            this.showSelectForm(bizObj.getString("id"), selectedFields);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change is read. A null new value is treated as an empty string.
        String newValue = Objects.toString(e.getChangeSet()[0].getNewValue(), "");
        // Clearing the displayed field names also clears the fields value, so the two stay in
        // step; that setValue changes FIELDS, which does not match this test, so it does not loop.
        if (FIELDS_NAME.equals(fieldKey) && StringUtils.isEmpty(newValue)) {
            int currentEditIndex = this.getCurrentEditIndex();
            this.getModel().setValue(FIELDS, "", currentEditIndex);
        }
    }

    private void showSelectForm(String paramFormId, String selectedFields) {
        FormShowParameter parameter = new FormShowParameter();
        // Modal form whose close is routed to closedCallBack under "selectParams".
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ricc_sysparam_fieldselect");
        parameter.setCustomParam("paramFormId", paramFormId);
        parameter.setCustomParam("selectedFields", selectedFields);
        parameter.setCloseCallBack(new CloseCallBack(this, "selectParams"));
        this.getView().showForm(parameter);
    }

    public void loadParameterEntry(boolean loadAll, String cloudId, String appId) {
        List<Map<String, String>> parameterList = this.loadParameterList(loadAll, cloudId, appId);
        // The grid is emptied first, so an empty query result leaves no rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (parameterList != null && !parameterList.isEmpty()) {
            List<String> treeAppIdList = this.getTreeAppIdList();
            // Rows are ordered by their app's position in the tree; apps not in the tree and blank
            // app ids get index -1 and sort first. With tree apps [A, B], rows B, blank, A become
            // blank, A, B, and List.sort is stable, so equal rows keep their query order.
            parameterList.sort(Comparator.comparingInt((o) -> treeAppIdList.indexOf(o.get(APP_ID))));
            // Drops rows whose app is not in the tree, such as undeployed or filtered apps, but
            // always keeps rows with a blank app id (public and cloud parameters).
            parameterList.removeIf((p) -> !treeAppIdList.contains(p.get(APP_ID)) && !StringUtils.isBlank(p.get(APP_ID)));
            DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRY_ENTITY).getDynamicObjectType();
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Iterator<Map<String, String>> parameterIt = parameterList.iterator();
            // Counts the public rows placed so far. Rows X (app), P1 and P2 (public) end as P1,
            // P2, X: X goes to 0, P1 is inserted at 0, and P2 is inserted at 1.
            int publicRows = 0;

            while (parameterIt.hasNext()) {
                Map<String, String> parameter = parameterIt.next();
                String id = (String) parameter.get("id");
                String appIdStr = (String) parameter.get(APP_ID);
                String cloudIdStr = (String) parameter.get("cloudId");
                String formId = (String) parameter.get("formId");
                DynamicObject entryObj = new DynamicObject(entryType);
                entryObj.set("id", id);
                entryObj.set("app_id", appIdStr);
                entryObj.set("paramobj_id", formId);
                // A row with both cloud and app blank is a public parameter. It is put at the top,
                // after the public rows before it, and the org cell of that row is disabled.
                if (StringUtils.isBlank(cloudIdStr) && StringUtils.isBlank(appIdStr)) {
                    entryColl.add(publicRows, entryObj);
                    this.getView().setEnable(Boolean.FALSE, publicRows++, new String[]{"org"});
                } else {
                    entryColl.add(entryObj);
                }
            }

            // The changed collection is pushed into the model cache and then the grid control is
            // redrawn.
            this.getModel().updateEntryCache(entryColl);
            this.getModel().updateCache();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    private List<String> getTreeAppIdList() {
        // Flattens the second tree level, the apps under each cloud, in tree order; nodes without
        // children, such as the public node, add nothing.
        List<String> treeAppIdList = new ArrayList(16);
        String treeNodeFromCache = (String) this.getPageCache().get(TREE_NODE_CACHE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList();
        for (TreeNode cloud : cloudNode) {
            if (cloud.getChildren() != null) {
                appNode.addAll(cloud.getChildren());
            }
        }
        for (TreeNode app : appNode) {
            treeAppIdList.add(app.getId());
        }
        return treeAppIdList;
    }

    private List<Map<String, String>> loadParameterList(boolean loadAll, String cloudId, String appId) {
        // Base query: enabled console rows that have a form id.
        String sql = " SELECT FID,FCLOUDID, FAPPID, FFORMID, FACCTBOOKENABLED FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND FFORMID IS NOT NULL ";
        List<SqlParameter> paramList = new ArrayList();
        if (!loadAll) {
            // Blank ids are replaced by a single space, so a cloud click matches rows whose app id
            // is " " and a public click matches rows where both are " ". Parameters are bound in
            // list order to the two placeholders, cloud first, and 12 is the JDBC VARCHAR type
            // code.
            paramList.add(new SqlParameter(":FCLOUDID", 12, StringUtils.isBlank(cloudId) ? " " : cloudId));
            paramList.add(new SqlParameter(":FAPPID", 12, StringUtils.isBlank(appId) ? " " : appId));
            sql = sql + " AND FCLOUDID=? AND FAPPID=? ";
        }

        // Each result row becomes a string map with the keys id, cloudId, appId, formId and
        // facctbookenabled, in query order.
        return (List) DB.query(DBRoute.of("sys"), sql, paramList.toArray(), (rs) -> {
            List<Map<String, String>> list = new ArrayList(16);
            while (rs.next()) {
                Map<String, String> item = new HashMap(16);
                item.put("id", rs.getString("FID"));
                item.put("cloudId", rs.getString("FCLOUDID"));
                item.put(APP_ID, rs.getString("FAPPID"));
                item.put("formId", rs.getString("FFORMID"));
                item.put("facctbookenabled", rs.getString("FACCTBOOKENABLED"));
                list.add(item);
            }
            return list;
        });
    }

    private void queryBindParameter(TreeNode node) {
        Object nodeData = node.getData();
        // The public node is built without data, so a null value loads the public parameters; data
        // that is neither APP nor CLOUD loads nothing and leaves the grid as it was.
        if (Objects.isNull(nodeData)) {
            this.loadParameterEntry(false, null, null);
        } else if (APP.equalsIgnoreCase(nodeData.toString())) {
            this.loadParameterEntry(false, null, node.getId());
        } else if (CLOUD.equalsIgnoreCase(nodeData.toString())) {
            this.loadParameterEntry(false, node.getId(), null);
        }
    }

    private TreeNode buildRootNode() {
        TreeNode root = this.getCloudAndAppTree();
        if (root != null) {
            // The root id "/biz" is the parent id given to the public node in getCloudAndAppTree.
            root.setId("/biz");
            root.setText(ResManager.loadKDString("分类", "SysParamTransferFormPlugin_0", "sys-ricc-business"));
            root.setParentid("");
            root.setIsOpened(true);
            // clouds and apps are the distinct non-blank ids that have enabled parameters; apps
            // are then narrowed to business apps with deploystatus "2", read through the cache.
            List<String> clouds = this.getExistCloudApps(true);
            List<String> apps = this.getExistCloudApps(false);
            Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[]{(new QFilter("id", "in", apps)).and(new QFilter("deploystatus", "=", "2"))});
            Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
            List<String> realApps = new ArrayList(10);

            while (it.hasNext()) {
                DynamicObject app = (DynamicObject) ((Map.Entry) it.next()).getValue();
                realApps.add(app.getPkValue().toString());
            }
            // Removes tree apps without deployed enabled parameters, and clouds left empty.
            this.filterCloudAndApp(root, clouds, realApps);
        }

        return root;
    }

    /**
     * Walks the cloud-level nodes and skips the public node. Apps missing from apps are removed; a
     * cloud whose apps are all removed is dropped unless it has enabled parameters itself.
     * Example: cloud C with apps A1 and A2 and apps [A1] keeps only A1, and C stays.
     */
    private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
        if (root.getChildren() != null) {
            Iterator<TreeNode> cloudIt = root.getChildren().iterator();

            while (true) {
                TreeNode cloud;
                // This inner loop moves past the public node; the method returns once no cloud
                // nodes remain.
                do {
                    if (!cloudIt.hasNext()) {
                        return;
                    }

                    cloud = cloudIt.next();
                } while (cloud.getId().equalsIgnoreCase("public_parameter"));

                Iterator<TreeNode> appIt = cloud.getChildren().iterator();

                while (appIt.hasNext()) {
                    TreeNode app = appIt.next();
                    if (!apps.contains(app.getId())) {
                        appIt.remove();
                    }
                }

                if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                    cloudIt.remove();
                }
            }
        }
    }

    private List<String> getExistCloudApps(boolean isCloud) {
        // The column name is one of two constants, so only FCLOUDID or FAPPID is ever put into the
        // SQL.
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }

        String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
        String finalField = field;
        return (List) DB.query(DBRoute.of("sys"), sql, (rs) -> {
            List<String> list = new ArrayList(16);

            while (rs.next()) {
                String system = rs.getString(finalField);
                // Blank ids are skipped, so public rows add no cloud or app.
                if (StringUtils.isNotBlank(system)) {
                    list.add(system);
                }
            }

            return list;
        });
    }

    private TreeNode getCloudAndAppTree() {
        // Gets the subsystem tree of clouds and apps; when it is null, null is returned and no
        // public node is added.
        TreeNode treeRoot = (TreeNode) BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);
        TreeNode commonNode = new TreeNode();
        commonNode.setId("public_parameter");
        commonNode.setText(ResManager.loadKDString("公共参数", "SysParamTransferFormPlugin_1", "sys-ricc-business"));
        commonNode.setParentid("/biz");
        commonNode.setIsOpened(true);
        if (treeRoot != null) {
            // Inserted at index 0 so the public node is the first cloud-level node, and
            // filterCloudAndApp skips it by id.
            treeRoot.addChild(0, commonNode);
        }

        return treeRoot;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeView treeView = (TreeView) this.getControl(TREE_KEY);
        String searchText = searchEnterEvent.getText();
        String searchTextFormCache = (String) this.getPageCache().get("searchText");
        String treeNodeFromCache = (String) this.getPageCache().get(TREE_NODE_CACHE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        //进行搜索
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        List<TreeNode> allNode = new ArrayList();
        allNode.add(root);
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);
        //搜索内容相同,从缓存取值进行展示
        if (searchText.equals(searchTextFormCache)) {
            this.searchByPageCache(treeView);
        } else {
            List<TreeNode> list = new ArrayList();
            for (TreeNode node : allNode) {
                // String.contains is case-sensitive, and an empty search text matches every node.
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            if (list.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                                "不存在与“%s”的相关数据",
                                "SysParamTransferFormPlugin_2", "sys-ricc-business"),
                        searchText));
            } else {
                //将第一次搜索到的内容展示出来
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                // Loads the matched node's rows as if it had been clicked, then expands its parent
                // so it is visible.
                treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                //并且将搜索的内容塞到缓存中,下次直接显示第二个搜出来的内容
                this.getPageCache().put("searchText", searchText);
                // The counter starts at 1 because match 0 has just been shown.
                this.getPageCache().put(SEARCH_TEXT_TIME, "1");
                this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    private void searchByPageCache(TreeView treeView) {
        // The counter is the index of the next match. With three matches, Enter shows 1 and stores
        // 2, then shows 2 and stores 3; at 3 the list is used up, so match 0 is shown and the
        // counter goes back to 1.
        String searchTextTimeString = this.getPageCache().get(SEARCH_TEXT_TIME);
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String searchDataString = this.getPageCache().get("searchData");
        if (searchDataString != null) {
            List<TreeNode> listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
            if (!listFormCache.isEmpty()) {
                if (listFormCache.size() > searchTextTime) {
                    TreeNode focusNode = listFormCache.get(searchTextTime);
                    treeView.focusNode(focusNode);
                    treeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    this.getPageCache().put(SEARCH_TEXT_TIME, String.valueOf(searchTextTime + 1));
                } else {
                    //搜索内容相同之前的搜索结果已经取完,再次显示第一个结果
                    TreeNode focusNode = listFormCache.get(0);
                    treeView.focusNode(focusNode);
                    treeNodeClick(focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    this.getPageCache().put(SEARCH_TEXT_TIME, "1");
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Tree clicks and search results share the private overload, keyed by node id.
        treeNodeClick(evt.getNodeId().toString());
    }

    /**
     * @param nodeId 树形节点id
     */
    private void treeNodeClick(String nodeId) {
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        // A click on the root loads all rows; any other id is looked up in the cached tree,
        // focused, and its rows are loaded by its node data.
        if (!root.getId().equalsIgnoreCase(nodeId)) {
            TreeNode checkedNode = root.getTreeNode(nodeId, 10);
            TreeView tree = this.getControl(TREE_KEY);
            tree.focusNode(checkedNode);
            this.queryBindParameter(checkedNode);
        } else {
            this.loadParameterEntry(true, null, null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // No closes the dialog with nothing done; otherwise the selected rows are collected before
        // any guide lookup.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        Map<String, Object> customParam = getCustomParam();
        ListSelectedRowCollection listSelectedRows = getListSelectedRows();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guideId = formShowParameter.getCustomParam("guideId");
        // 跳转向导不存在
        if (guideId == null || StringUtils.isEmpty(guideId.toString())) {
            DynamicObject sysParamTransfer = ConfigItemHelper.queryGuideByNumber("bos_parameterconsole", "id,name");
            formShowParameter.setCustomParam("riccFormId", "bos_parameterconsole");
            // 传输包类型
            formShowParameter.setCustomParam("packettype", DataPacketTypeEnum.CONFIG.getVal());
            // 系统参数向导名称
            formShowParameter.setCustomParam("guideId", sysParamTransfer.get("id"));
            formShowParameter.setCustomParam("guideName", sysParamTransfer.getString("name"));
            formShowParameter.setCustomParam("canAddPacket", Boolean.TRUE);
        }

        // The callback id is the action id set in itemClick; the add-packet id is compared
        // ignoring case, the fast-transfer id exactly.
        if (ADD_PACKET_ACTION_KEY.equalsIgnoreCase(callBackId)) {
            ConfigItemHelper.openAddPacketForm(listSelectedRows, this.getView().getPageId(), customParam,
                    this.getView(), this.getPluginName());
        } else if (FAST_TRANSFER_ACTION_KEY.equals(callBackId)) {
            ConfigItemHelper.openAddTransferForm(listSelectedRows, this.getView().getPageId(), customParam,
                    this.getView(), this.getPluginName());
        }
    }

    private ListSelectedRowCollection getListSelectedRows() {
        // Builds one selected row per selected grid row, in getSelectRows order, with the row's
        // parameter id as its primary key, which matches the keys of getCustomParam.
        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        int[] rows = entry.getSelectRows();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        for (int row : rows) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(getModel().getValue("id", row));
            listSelectedRows.add(listSelectedRow);
        }
        return listSelectedRows;
    }
}
