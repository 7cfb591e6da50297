/*
 * Drives a page that lists the default control strategies of base data, beside a tree of data
 * clouds whose children are base-data entities. The tree is built on page load: each cloud becomes
 * a child of the root, and its entities are loaded only when the cloud is expanded. Clicking a
 * node, using the filter container, or searching the tree rewrites the list's query filters and
 * refreshes the list. The page cache key DATA_CLOUD holds the loaded cloud ids, and every check of
 * whether a node is a cloud reads it, so the tree must be loaded before any node event is handled.
 * The add-to-packet and fast-transfer toolbar buttons need selected rows and a confirmation before
 * the matching transfer form opens.
 */
package kd.sys.ricc.formplugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * <p>
 * 基础数据管控策略
 * </p>
 */
public class CtrlStrategyTransferFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener,
        IConfirmCallBack, SearchEnterListener, FilterContainerInitListener, SearchClickListener, CreateListDataProviderListener {

    /**
     * Used only by the list data provider, to log a failed read of entity metadata.
     */
    private static final Log logger = LogFactory.getLog(CtrlStrategyTransferFormPlugin.class);
    private static final String BILL_LIST_AP = "billlistap";
    private static final String TOOL_BAR_AP = "toolbarap";
    /**
     * Number of the guide record used to fill the transfer context when the page was opened
     * without a guideId custom parameter.
     */
    private static final String BD_CTR_STRATEGY_FORM_CARD = "bd_bdctrstratege_formcard";
    /** 树根节点为-1 */
    private static final String ROOT_ID = "-1";
    /**
     * Page cache key holding a JSON list of the cloud node ids written by loadAllCloudTree;
     * isCloudTreeNode reads it to tell cloud nodes from base-data nodes.
     */
    private static final String DATA_CLOUD = "DATA_CLOUD";
    private static final String TREE_VIEW = "treeview";
    /**
     * This suffix and the next are prefixed with the page id, so each open page keeps its own
     * search results and last search text.
     */
    private static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
    private static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
    /**
     * Parameter name shared by every query that binds application ids into an IN list.
     */
    private static final String F_APP_ID = ":FAPPID";
    private static final String FAST_TRANSFER_KEY = "fasttransfer";
    private static final String ADD_PACKET_KEY = "addpacket";
    /**
     * Entity number of the default control strategy; it is the filter container's entity and the
     * entity type of the scheme filter columns.
     */
    private static final String BD_DEF_CTRL_STRTGY = "bd_bddefctrlstrtgy";
    /**
     * Callback ids for the confirm box; itemClick picks one from the toolbar key, and
     * confirmCallBack dispatches on it.
     */
    private static final String FAST_TRANSFER_ACTION_KEY = "fasttransfer_action";
    private static final String ADD_PACKET_ACTION_KEY = "addpacket_action";

    @Override
    public void initialize() {
        // The filter container is optional on this form; when it exists, its fields come from the
        // default control strategy entity, and its init and search events return to this plugin.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.setBillFormId(BD_DEF_CTRL_STRTGY);
            filterContainer.setEntityId(BD_DEF_CTRL_STRTGY);
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addSearchClickListener(this);
        }
        BillList billList = this.getControl(BILL_LIST_AP);
        // Swapping in the custom provider here makes every page of list rows pass through
        // CtrlStrategyListDataProvider before display.
        billList.addCreateListDataProviderListener(this);
        // Base filter that hides strategy rows whose referenced base data has no name; because it
        // is set at initialize, it applies to every list query.
        billList.setFilter(new QFilter("basedataid.name", "is not null", ""));
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        // Toolbar clicks reach beforeItemClick first, then itemClick.
        this.addItemClickListeners(new String[] {TOOL_BAR_AP});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree must be built first, because building it writes the DATA_CLOUD cache that all
        // later node clicks and searches depend on.
        loadAllCloudTree();
        addPacketBtStatusProcess();
    }

    /**
     * Enables or disables both transfer buttons from the system parameter; their tips are cleared
     * only when adding packets is allowed, so a disabled button keeps its tip.
     */
    private void addPacketBtStatusProcess() {
        boolean canAddPacket = SysParaUtil.canAddPacket();
        if (canAddPacket) {
            FormViewUtil.cleanButtonTips(getView(), new String[] {FAST_TRANSFER_KEY, ADD_PACKET_KEY});
        }
        this.getView().setEnable(canAddPacket, new String[] {FAST_TRANSFER_KEY, ADD_PACKET_KEY});
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new CtrlStrategyListDataProvider());
    }

    /**
     * List provider that replaces each row's stored control strategy code with a readable caption.
     * Codes 1, 2, 5, 6 and 7 have fixed resource captions; any other code is looked up in the
     * combo field of the row's own entity.
     */
    private static class CtrlStrategyListDataProvider extends ListDataProvider {
        private static final String CTRL_STRATEGY_CU_ASSIGN = "1";
        private static final String CTRL_STRATEGY_CU_FREE_ASSIGN = "2";
        private static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";
        private static final String CTRL_STRATEGY_CU_SHARE = "6";
        private static final String CTRL_STRATEGY_PRIVATE = "7";

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The parent provider runs the paged query with all filters applied; this class only
            // rewrites the fetched rows.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.isEmpty()) {
                return rows;
            }
            // Each row is rewritten in place. For example, a row holding "5" gets the global-share
            // caption, while a row holding "3" falls through to the entity metadata lookup.
            for (DynamicObject row : rows) {
                String defaultCtrlStrategyValue = row.getString("defaultctrlstrategy");
                // The base data id column holds an entity number; getCtrlStrategyByEntity resolves
                // it as a form number.
                String baseDataId = row.getString("basedataid_id");
                row.set("defaultctrlstrategy", getCtrlStrategy(
                        baseDataId, defaultCtrlStrategyValue));
            }
            return rows;
        }


        /**
         * Resolves the form id from the entity number, reads that form's runtime entity metadata,
         * finds the combo field keyed ctrlstrategy, and returns the current-locale caption of the
         * combo item whose value equals the code. In each failure case (unreadable metadata, no
         * such combo field, or no matching item) the raw code is returned, so the list still shows
         * something.
         */
        private String getCtrlStrategyByEntity(String entityNumber,String ctrlStrategyValue) {
            MetadataReader reader = new MetadataReader();
            //查询表单id
            String formId = reader.loadIdByNumber(entityNumber, MetaCategory.Form);
            EntityMetadata entityMetadata = null;
            try {
                entityMetadata = (EntityMetadata) MetadataDao
                        .readRuntimeMeta(formId, MetaCategory.Entity);
            } catch (Exception e) {
                logger.error("获取实体标识：" + entityNumber + "表单id：" + formId + "元数据失败", e);
            }
            if (entityMetadata==null){
                return ctrlStrategyValue;
            }
            List<EntityItem<?>> items = entityMetadata.getItems();
            ComboField comboField=null;
            for (EntityItem<?> item:items){
                // The first item with key ctrlstrategy that is a combo field wins; an item with
                // that key of another type is skipped.
                if ("ctrlstrategy".equals(item.getKey())&&item instanceof ComboField){
                    comboField=(ComboField)item;
                    break;
                }
            }
            if (null == comboField){
                return ctrlStrategyValue;
            }

            for (ComboItem item:comboField.getItems()){
                LocaleString localeString = item.getCaption();
                String value=item.getValue();
                // Matching is an exact string comparison between the stored code and the combo
                // item value.
                if(ctrlStrategyValue.equals(value)){
                    return localeString.getLocaleValue();
                }
            }
            return ctrlStrategyValue;
        }

        /**
         * Maps the fixed codes to captions from the sys-ricc-business resources. For example, "6"
         * yields the string under key CtrlStrategyListDataProvider_3, and "4" is not listed, so it
         * goes to getCtrlStrategyByEntity with the row's entity number.
         */
        private String getCtrlStrategy(final String entityNumber,final String ctrlStrategyValue) {
            String strName = "";
            switch (ctrlStrategyValue) {
                case CTRL_STRATEGY_CU_ASSIGN:
                    strName = ResManager.loadKDString("逐级分配",
                            "CtrlStrategyListDataProvider_0",
                            "sys-ricc-business", new Object[0]);
                    break;
                case CTRL_STRATEGY_CU_FREE_ASSIGN:
                    strName = ResManager.loadKDString("自由分配",
                            "CtrlStrategyListDataProvider_1",
                            "sys-ricc-business", new Object[0]);
                    break;
                case CTRL_STRATEGY_GLOBAL_SHARE:
                    strName = ResManager.loadKDString("全局共享",
                            "CtrlStrategyListDataProvider_2",
                            "sys-ricc-business", new Object[0]);
                    break;
                case CTRL_STRATEGY_CU_SHARE:
                    strName = ResManager.loadKDString("管控范围内共享",
                            "CtrlStrategyListDataProvider_3",
                            "sys-ricc-business", new Object[0]);
                    break;
                case CTRL_STRATEGY_PRIVATE:
                    strName = ResManager.loadKDString("私有",
                            "CtrlStrategyListDataProvider_4",
                            "sys-ricc-business", new Object[0]);
                    break;
                default:
                    strName =getCtrlStrategyByEntity(entityNumber,ctrlStrategyValue);
                    break;
            }
            return strName;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        //刷新
        if ("refresh".equals(itemKey)) {
            TreeView treeView = this.getControl("treeview");
            treeView.focusNode(createRootNode());
            treeView.treeNodeClick(ROOT_ID, ROOT_ID);
        } else if (ADD_PACKET_KEY.equalsIgnoreCase(itemKey) || FAST_TRANSFER_KEY.equals(itemKey)) {
            String actionId = ADD_PACKET_ACTION_KEY;
            if (FAST_TRANSFER_KEY.equals(itemKey)) {
                actionId = FAST_TRANSFER_ACTION_KEY;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(actionId, this);
            this.getView().showConfirm(ResManager.loadKDString(
                    "基础数据管控策略是系统关键配置，传输会影响系统中数据的管控方式，需谨慎核对传输内容后操作。请再次确认是否传输？",
                    "CtrlStrategyListDataProvider_5",
                    "sys-ricc-business", new Object[0]),
                    MessageBoxOptions.YesNo,
                    confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Both dialogs share this handler; the callback id set in itemClick decides which transfer
        // form opens.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        BillList billList = this.getControl(BILL_LIST_AP);
        // The selection is never empty here, because beforeItemClick cancels the toolbar click
        // when no row is selected.
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object guideId = formShowParameter.getCustomParam("guideId");
        // When the page was opened without a guide, the guide record for the strategy form card is
        // queried and its id and name are written as custom parameters, together with the form id,
        // the config packet type and the can-add flag. This gives the transfer forms the same
        // context a guided launch would carry.
        if (guideId == null || StringUtils.isEmpty(guideId.toString())) {
            DynamicObject bdCtlTransfer = ConfigItemHelper.queryGuideByNumber(BD_CTR_STRATEGY_FORM_CARD, "id,name");
            formShowParameter.setCustomParam("riccFormId", BD_CTR_STRATEGY_FORM_CARD);
            formShowParameter.setCustomParam("packettype", DataPacketTypeEnum.CONFIG.getVal());
            formShowParameter.setCustomParam("guideId", bdCtlTransfer.get("id"));
            formShowParameter.setCustomParam("guideName", bdCtlTransfer.getString("name"));
            formShowParameter.setCustomParam("canAddPacket", Boolean.TRUE);
        }
        // An unknown callback id opens nothing; the guide parameters above are still written.
        if (ADD_PACKET_ACTION_KEY.equalsIgnoreCase(callBackId)) {
            //添加到传输包。
            ConfigItemHelper.openAddPacketForm(listSelectedRows, this.getView().getPageId(), null,
                    this.getView(), this.getPluginName());
        } else if (FAST_TRANSFER_ACTION_KEY.equals(callBackId)) {
            //快速传输。
            ConfigItemHelper.openAddTransferForm(listSelectedRows, this.getView().getPageId(), null,
                    this.getView(), this.getPluginName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the add-packet form's close is handled, and only a return value of exactly
        // "success" shows the notification; a cancelled or failed close stays silent.
        if ("addPacketClose".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if ("success".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功",
                        "CtrlStrategyTransferFormPlugin_0",
                        "sys-ricc-business", new Object[0]));
            }
        }
    }

    /**
     * filterContainerInit:过滤条件改变配置
     *
     * @param evt the evt
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        // Removes the enable column first, then adds the application-system fast filter and three
        // scheme filters (application system, control view, base data). All of them filter by the
        // name field under a reference of the default control strategy entity.
        removeEnableFieldFilter(evt);

        FilterColumn appSystemColumn = new FilterColumn();
        appSystemColumn.setFieldName("appsystem.name");
        LocaleString appSystemLocalStr = new LocaleString(ResManager.loadKDString(
                "应用系统",
                "CtrlStrategyTransferFormPlugin_5",
                "sys-ricc-business", new Object[0]));
        appSystemColumn.setCaption(appSystemLocalStr);
        // The fast filter column is matched by field path only; its caption object is reused for
        // the scheme column on the same field.
        evt.getFastFilterColumns().add(appSystemColumn);

        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();

        SchemeBaseDataFilterColumn systemSchemeFilterColumn = buildSchemeFilterColumn(
                "appsystem.name", appSystemLocalStr);
        schemeFilterColumns.add(systemSchemeFilterColumn);

        SchemeBaseDataFilterColumn viewSchemeFilterColumn = buildSchemeFilterColumn(
                "ctrlview.name", new LocaleString(ResManager.loadKDString("控制视图",
                        "CtrlStrategyTransferFormPlugin_6",
                        "sys-ricc-business", new Object[0])));
        schemeFilterColumns.add(viewSchemeFilterColumn);

        SchemeBaseDataFilterColumn baseDataSchemeFilterColumn = buildSchemeFilterColumn(
                "basedataid.name", new LocaleString(ResManager.loadKDString(
                        "基础资料",
                        "CtrlStrategyTransferFormPlugin_7",
                        "sys-ricc-business", new Object[0])));
        schemeFilterColumns.add(baseDataSchemeFilterColumn);


    }

    /**
     * Removes the first column whose field is enable from the common list, and then from the
     * scheme list. Each column is found in a loop and removed afterwards, which avoids changing a
     * list while iterating it. Lists without such a column are left unchanged.
     */
    private void removeEnableFieldFilter(FilterContainerInitEvent evt) {
        FilterColumn commonEnableFilterColumn = null;
        for (FilterColumn commonFilterColumn : evt.getCommonFilterColumns()) {
            if ("enable".equals(commonFilterColumn.getFieldName())) {
                commonEnableFilterColumn = commonFilterColumn;
                break;
            }
        }
        if (commonEnableFilterColumn != null) {
            evt.getCommonFilterColumns().remove(commonEnableFilterColumn);
        }

        FilterColumn schemeEnableFilterColumn = null;
        for (FilterColumn commonFilterColumn : evt.getSchemeFilterColumns()) {
            if ("enable".equals(commonFilterColumn.getFieldName())) {
                schemeEnableFilterColumn = commonFilterColumn;
                break;
            }
        }
        if (schemeEnableFilterColumn != null) {
            evt.getSchemeFilterColumns().remove(schemeEnableFilterColumn);
        }
    }

    private SchemeBaseDataFilterColumn buildSchemeFilterColumn(String fieldName, LocaleString caption) {
        // The entity type comes from the metadata cache, so a scheme column can resolve dotted
        // paths such as ctrlview.name against the strategy entity.
        MainEntityType ctrlEntityType = EntityMetadataCache.getDataEntityType(BD_DEF_CTRL_STRTGY);
        SchemeBaseDataFilterColumn schemeFilterColumn = new SchemeBaseDataFilterColumn();
        schemeFilterColumn.setFieldName(fieldName);
        schemeFilterColumn.setEntityType(ctrlEntityType);
        schemeFilterColumn.setCaption(caption);
        return schemeFilterColumn;
    }

    /**
     * 点击查询按钮
     */
    @Override
    public void click(SearchClickEvent evt) {
        // Appends the container's filters to the list's client filter and its fast filters to the
        // query filter, then narrows by the focused tree node. The root adds nothing, a cloud adds
        // "appsystem in" its applications, and any other node adds "basedataid =" its entity
        // number. This method only appends; treeNodeClick is what clears the query filter list.
        BillList billList = this.getControl(BILL_LIST_AP);
        List<QFilter> clientQueryFilter = billList.getClientQueryFilterParameter().getQFilters();
        clientQueryFilter.addAll(evt.getFilterParameter().getQFilters());
        List<QFilter> qFilters = evt.getFastQFilters();
        List<QFilter> fastQueryFilters = billList.getQueryFilterParameter().getQFilters();
        fastQueryFilters.addAll(qFilters);

        TreeView treeView = this.getControl(TREE_VIEW);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // With the root focused, the list reloads with only the container's filters.
        if (ROOT_ID.equals(focusNodeId)) {
            this.getView().updateView(billList.getKey());
            return;
        }
        // Whether the node is a cloud comes from the DATA_CLOUD cache; base-data nodes carry
        // entity numbers as ids, which is why they can be compared with basedataid directly.
        boolean isCloud = isCloudTreeNode(focusNodeId);
        if (isCloud) {
            Set<String> appSet = getCloudAppIdSet(focusNodeId);
            QFilter appSystemIdQf = new QFilter("appsystem", "in", appSet);
            fastQueryFilters.add(appSystemIdQf);

        }else {
            QFilter appSystemIdQf = new QFilter("basedataid", "=", focusNodeId);
            fastQueryFilters.add(appSystemIdQf);
        }

        this.getView().updateView(billList.getKey());
    }

    @Override
    public void search(SearchEnterEvent event) {
        TreeView treeView = getControl(TREE_VIEW);
        String searchText = event.getText();
        // Blank text rebuilds the whole tree from scratch, which also rewrites the DATA_CLOUD
        // cache, instead of searching.
        if (StringUtils.isBlank(searchText)) {
            treeView.deleteAllNodes();
            loadAllCloudTree();
            return;
        }
        this.searchAllCloudTreeByText(searchText, treeView);
    }

    /**
     * 首次枷载所有数据云节点枷载
     */
    private void loadAllCloudTree() {
        // Builds the root, adds each visible cloud under it, writes the cloud ids to the page
        // cache, then adds the root to the tree, focuses it and expands it. When no cloud is
        // returned, only the root is shown and the cache is left as it was.
        List<Map<String, String>> bizCloudNodeList = getBizCloud();
        TreeNode rootNode = createRootNode();
        if (bizCloudNodeList != null && !bizCloudNodeList.isEmpty()) {
            List<String> cloudDataList = new ArrayList<>(16);
            for (Map<String, String> cloud : bizCloudNodeList) {
                TreeNode treeNode = new TreeNode();
                String cid = cloud.get("id");
                treeNode.setId(cid);
                treeNode.setText(cloud.get("name"));
                // An empty child list makes the cloud appear expandable; its entities arrive later
                // through queryTreeNodeChildren.
                treeNode.addChildren(new ArrayList<>());
                treeNode.setParentid(ROOT_ID);
                rootNode.addChild(treeNode);
                //缓存 数据云操作，方便搜索时判断
                cloudDataList.add(cid);
            }
            this.getPageCache().put(DATA_CLOUD, SerializationUtils.toJsonString(cloudDataList));
        }
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addNode(rootNode);
        // 默认聚焦至根目录
        treeView.focusNode(rootNode);
        treeView.expand(ROOT_ID);
    }

    /**
     * Locates tree nodes by entity name, and repeated Enter presses with the same text step
     * through the matches. For example, with three matches, the first search focuses index 0; the
     * next presses move to 1 and 2; the fourth sees lastIndex 2, wraps to 0 because 3 >= 3, and
     * shows the "search finished" notice because lastIndex + 1 equals the size.
     */
    private void searchAllCloudTreeByText(String searchText, TreeView tree) {
        List<TreeNode> treeNodes = new ArrayList<>();

        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = getView().getPageId() + CACHE_KEY_SEARCH_NODES;
        String oldSearchTextCacheKey = getView().getPageId() + CACHE_KEY_OLD_SEARCH_TEXT;
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison, so the next call compares against this
        // search.
        pageCache.put(oldSearchTextCacheKey, searchText);

        // The same text reuses the cached match list without querying the database again; a cached
        // blank value leaves the list empty, and the not-found branch follows.
        if (searchText.equals(oldSearchText)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isNotBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            //获取对应的节点信息，并把节点信息缓存起来，用来处理每次只能定位一个节点的问题
            treeNodes = searchTreeNode(searchText);
            // New text queries again and caches the full list, because the tree can focus only one
            // node per request; the rest are reached on later presses.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
        final String lastCheckNodeIndexKey = "last_check_node_index";
        if (null != treeNodes && !treeNodes.isEmpty()) {
            // For new text, the match's parent cloud is expanded first so the node exists in the
            // tree, then the node is focused and clicked to filter the list, and the step index is
            // reset to 0.
            if (!searchText.equals(oldSearchText)) {
                TreeNode node = treeNodes.get(0);
                tree.queryTreeNodeChildren("", node.getParentid());
                tree.focusNode(node);
                tree.treeNodeClick(node.getParentid(), node.getId());
                getPageCache().put(lastCheckNodeIndexKey, "0");
                return;
            }
            if (treeNodes.size() > 1) {
                int lastIndex =
                        Integer.parseInt(this.getPageCache().get(lastCheckNodeIndexKey));
                // Advances to the next match and wraps to 0 after the last one.
                int newIndex = lastIndex + 1 >= treeNodes.size() ? 0 : lastIndex + 1;
                TreeNode node = treeNodes.get(newIndex);
                tree.queryTreeNodeChildren("", node.getParentid());
                tree.focusNode(node);
                tree.treeNodeClick(node.getParentid(), node.getId());
                this.getPageCache().put(lastCheckNodeIndexKey, String.valueOf(newIndex));
                if ((lastIndex + 1) == treeNodes.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("已搜索完成",
                            "CtrlStrategyTransferFormPlugin_2", "sys-ricc-business",
                            new Object[0]));
                }
            } else {
                TreeNode node = treeNodes.get(0);
                // With a single match, focusing and clicking are skipped when the node is already
                // focused, but the finish notice is shown on every press.
                if (!node.getId().equals(tree.getTreeState().getFocusNodeId())) {
                    tree.queryTreeNodeChildren("", node.getParentid());
                    tree.focusNode(node);
                    tree.treeNodeClick(node.getParentid(), node.getId());
                }
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("已搜索完成",
                                "CtrlStrategyTransferFormPlugin_2",
                                "sys-ricc-business",
                                new Object[0]));
            }
            return;
        }

        this.getView().showTipNotification(ResManager.loadKDString("业务对象不存在",
                "CtrlStrategyTransferFormPlugin_1",
                "sys-ricc-business", new Object[0]));
        // With no match, the step index is dropped, so an index from an earlier search cannot
        // carry over.
        getPageCache().remove(lastCheckNodeIndexKey);
    }

    /**
     * Runs three queries. The first finds entity designs whose name in the current locale contains
     * the text, mapping number to name. The second finds the strategy rows for those numbers,
     * mapping base data id to application id. The third finds the applications whose deploy status
     * is '2', mapping application to cloud. Each base data whose application maps to a cloud
     * becomes a node under that cloud, with the entity number as id. Match order follows HashMap
     * iteration, so it is not sorted.
     */
    private List<TreeNode> searchTreeNode(String searchText) {
        //检索实体
        String localeId = RequestContext.get().getLang().name();
        String entityDesignSql = "select ed.fnumber,edl.fname from t_meta_entitydesign ed  "
                + "left join t_meta_entitydesign_l edl on edl.fid = ed.fid  "
                + "where edl.FLOCALEID = ? and edl.fname like ? ";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FLOCALEID", java.sql.Types.VARCHAR, localeId);
        // Wrapping the text in % turns LIKE into a contains match; for example, searching "unit"
        // matches any name containing that word.
        params[1] = new SqlParameter(":fname", java.sql.Types.VARCHAR, "%" + searchText + "%");
        Map<String, String> entityDataMap = DB.query(DBRoute.meta, entityDesignSql, params, (ResultSet rs) -> {
            Map<String, String> entityMap = new HashMap<>(16);
            while (rs.next()) {
                String number = rs.getString(1);
                String name = rs.getString(2);
                entityMap.put(number, name);
            }
            return entityMap;
        });
        // No matching entity name means no strategy can match, so the later queries are skipped.
        if (entityDataMap == null || entityDataMap.size() == 0) {
            return Collections.emptyList();
        }
        //根据实体检索 基础数据
        StringBuilder paramsStr = new StringBuilder();
        params = new SqlParameter[entityDataMap.size()];

        int i = 0;
        // Placeholders and parameters are built in the same pass, so the n-th '?' lines up with
        // the n-th parameter, which is all the identical parameter names can rely on.
        for (String entity : entityDataMap.keySet()) {
            if (i > 0) {
                paramsStr.append(',');
            }
            paramsStr.append('?');
            params[i] = new SqlParameter(":FBASEDATAID", java.sql.Types.VARCHAR, entity);
            i++;
        }
        String dcssql = "select bct.FBASEDATAID, bct.FAPPSYSTEMID from T_BD_DefaultCtrlStrategy bct  "
                + "where bct.FBASEDATAID in(" + paramsStr + ") ";
        Map<String, String> bdAppMap = DB.query(DBRoute.basedata, dcssql, params, rs -> {
            Map<String, String> bdAppMapping = new HashMap<>(16);
            while (rs.next()) {
                // If one base data id has several strategy rows, the application of the row read
                // last wins.
                bdAppMapping.put(rs.getString(1), rs.getString(2));
            }
            return bdAppMapping;
        });
        if (bdAppMap == null || bdAppMap.size() == 0) {
            return Collections.emptyList();
        }
        //根据应用id 筛选数据云id
        Set<String> appSet = new HashSet<>(bdAppMap.size());
        appSet.addAll(bdAppMap.values());
        paramsStr = new StringBuilder();
        params = new SqlParameter[appSet.size()];
        i = 0;

        for (String app : appSet) {
            if (i > 0) {
                paramsStr.append(',');
            }
            paramsStr.append('?');
            params[i] = new SqlParameter(F_APP_ID, java.sql.Types.VARCHAR, app);
            i++;
        }
        // 查询数据云 已发布
        String appSql = "select app.fid,app.fbizcloudid from t_meta_bizapp app  "
                + "where app.FDEPLOYSTATUS = '2'  AND app.fid in("
                + paramsStr + ")";
        Map<String, String> appCloudMap = DB.query(DBRoute.meta, appSql, params,
                (ResultSet rs) -> {
                    Map<String, String> appCloudMapping = new HashMap<>(16);
                    while (rs.next()) {
                        appCloudMapping.put(rs.getString(1), rs.getString(2));
                    }
                    return appCloudMapping;
                });
        // 基础数据 匹配搜到的数据云node
        List<TreeNode> treeNodes = new ArrayList<>(32);
        for (Map.Entry<String, String> entry : bdAppMap.entrySet()) {
            // Applications that are not deployed have no entry here, so their base data produce no
            // node.
            String cloudId = appCloudMap.get(entry.getValue());
            if (StringUtils.isNotEmpty(cloudId)) {
                String entityName = entityDataMap.get(entry.getKey());
                // The constructor arguments are parent id, node id and text, the same order
                // createRootNode uses.
                treeNodes.add(new TreeNode(cloudId, entry.getKey(), entityName));
            }
        }
        return treeNodes;
    }

    /**
     * 根据 T_BD_DefaultCtrlStrategy 应用id 查询ebs 拿到数据云，并去除黑名单 和未发布的数据
     */
    private List<Map<String, String>> getBizCloud() {
        // Collects the distinct application ids from all strategy rows, then returns the visible
        // clouds that own at least one visible application with deploy status '2' from that set.
        // Each cloud comes as an id and name map with the name in the current locale, and clouds
        // on the run-mode blacklist are dropped.
        String dcssql = "select FAPPSYSTEMID from T_BD_DefaultCtrlStrategy ";
        Set<String> appSet = DB.query(DBRoute.basedata, dcssql, rs -> {
            Set<String> appSet1 = new HashSet<>(32);
            while (rs.next()) {
                String app = rs.getString(1);
                appSet1.add(app);
            }
            return appSet1;
        });
        StringBuilder paramsStr = new StringBuilder();
        SqlParameter[] params = new SqlParameter[appSet.size()];
        int i = 0;
        for (String app : appSet) {
            if (i > 0) {
                paramsStr.append(',');
            }
            paramsStr.append('?');
            params[i] = new SqlParameter(F_APP_ID, java.sql.Types.VARCHAR, app);
            i++;
        }

        //诊断向导数据云列表 黑名单过滤
        Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();

        String localeId = RequestContext.get().getLang().name();
        String cloudSql = "select c.fid, cl.fname  from t_meta_bizcloud c  "
                + "inner join t_meta_bizcloud_l cl on c.fid = cl.fid and cl.FLOCALEID = '"
                + localeId + "'  "
                + "where c.fvisible = '1'  "
                + "and exists (  select 1 from t_meta_bizapp a  "
                + "where a.fbizcloudid = c.fid  and a.FDEPLOYSTATUS = '2' "
                + "and a.fvisible = '1'  AND a.fid in(" + paramsStr + ") ) ";

        return DB.query(DBRoute.meta, cloudSql, params,
                (ResultSet rs) -> {
                    List<Map<String, String>> result = new ArrayList<>(16);
                    while (rs.next()) {
                        Map<String, String> bizCloudMap = new HashMap<>(8);
                        bizCloudMap.put("id", rs.getString(1));
                        bizCloudMap.put("name", rs.getString(2));

                        // Blacklisted clouds are skipped while the rows are read, so the cached id
                        // list in loadAllCloudTree never contains them.
                        if (!cloudBlackListMap.containsKey(rs.getString(1))) {
                            result.add(bizCloudMap);
                        }
                    }
                    return result;
                });
    }

    /**
     * 点击树节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent tne) {
        // Rebuilds the list's query filter from the clicked node alone. The list is cleared first,
        // which also drops any fast filters that click had appended; then the root adds nothing, a
        // cloud adds its deployed applications, and a base-data node adds its entity number.
        String nodeId = getNodeId(tne);
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        boolean isCloud = isCloudTreeNode(nodeId);
        BillList billList = this.getControl(BILL_LIST_AP);
        List<QFilter> queryFilters = billList.getQueryFilterParameter().getQFilters();
        queryFilters.clear();

        if (ROOT_ID.equals(nodeId)) {
            queryFilters.clear();
        } else if (isCloud) {
            // The cloud's applications are queried on every click rather than cached.
            Set<String> appSet = getCloudAppIdSet(nodeId);
            QFilter appSystemIdQf = new QFilter("appsystem", "in", appSet);
            queryFilters.add(appSystemIdQf);
        } else {
            QFilter appSystemIdQf = new QFilter("basedataid", "=", nodeId);
            queryFilters.add(appSystemIdQf);
        }
        this.getView().updateView(billList.getKey());
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent tne) {
        // Loads a cloud's entities when it is expanded, also when searchAllCloudTreeByText asks
        // for the parent of a match. Base-data nodes are leaves, so any non-cloud id returns
        // without changes.
        String nodeId = getNodeId(tne);
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        boolean isCloud = isCloudTreeNode(nodeId);
        if (!isCloud) {
            return;
        }
        List<Map<String, String>> baseList = getBaseDataByCloud(nodeId);
        if (baseList != null && !baseList.isEmpty()) {
            TreeView tv = this.getControl(TREE_VIEW);
            for (Map<String, String> baseObjMap : baseList) {
                TreeNode treeNode = new TreeNode();
                treeNode.setParentid(nodeId);
                treeNode.setText(baseObjMap.get("name"));
                // The entity number becomes the node id, which treeNodeClick and the search later
                // use as the basedataid value.
                treeNode.setId(baseObjMap.get("number"));
                tv.addNode(treeNode);
            }
            // The cloud is expanded only when it has at least one entity with a name.
            tv.expand(nodeId);
        }

    }

    /**
     * Chains cloud to deployed applications, then to the strategy rows' entity numbers, then to
     * localized entity names; an empty result at either lookup returns an empty list.
     */
    private List<Map<String, String>> getBaseDataByCloud(String nodeId) {
        List<Map<String, String>> baseList = new ArrayList<>(2);
        //根据数据云id 拿到应用id
        Set<String> appSet = getCloudAppIdSet(nodeId);
        if (appSet == null || appSet.isEmpty()) {
            return baseList;
        }
        //根据应用id 拿到实体列表
        StringBuilder paramsStr = new StringBuilder();
        SqlParameter[] params = new SqlParameter[appSet.size()];
        int i = 0;
        for (String app : appSet) {
            if (i > 0) {
                paramsStr.append(',');
            }
            paramsStr.append('?');
            params[i] = new SqlParameter(F_APP_ID, java.sql.Types.VARCHAR, app);
            i++;
        }
        String entityNumberSql = " select bct.FBASEDATAID from T_BD_DefaultCtrlStrategy bct  "
                + "where bct.FAPPSYSTEMID in (" + paramsStr + ") ";
        Set<String> entityNumberSet = DB.query(DBRoute.basedata, entityNumberSql, params,
                rs -> {
                    Set<String> entityNumberSet1 = new HashSet<>(32);
                    while (rs.next()) {
                        entityNumberSet1.add(rs.getString(1));
                    }
                    return entityNumberSet1;
                });
        if (entityNumberSet == null || entityNumberSet.isEmpty()) {
            return baseList;
        }
        //实体标识对应基础资料名称
        return getBaseDataByEntityNumber(entityNumberSet);
    }


    /**
     * 根据数据云节点id，获取该数据云下面所有应用
     *
     * @param cloudId 数据云id
     * @return 应用id 所有
     */
    private Set<String> getCloudAppIdSet(String cloudId) {
        // Returns the ids of the applications under the cloud whose deploy status is '2', or an
        // empty set when there are none.
        String appSql = "select app.fid from t_meta_bizapp app "
                + "where app.FDEPLOYSTATUS = '2' and app.fbizcloudid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fbizcloudid", java.sql.Types.VARCHAR, cloudId);

        return DB.query(DBRoute.meta, appSql, params, rs -> {
            Set<String> appSet1 = new HashSet<>(32);
            while (rs.next()) {
                appSet1.add(rs.getString(1));
            }
            return appSet1;
        });
    }

    /**
     * Returns number and name maps for the given entity numbers. The locale condition sits in the
     * left join, so an entity without a name in the current language still produces a row with a
     * null name, which the blank check then skips.
     */
    private List<Map<String, String>> getBaseDataByEntityNumber(Set<String> entityNumberSet) {
        StringBuilder paramsStr = new StringBuilder();
        SqlParameter[] params = new SqlParameter[entityNumberSet.size()];
        int i = 0;
        for (String entity : entityNumberSet) {
            if (i > 0) {
                paramsStr.append(',');
            }
            paramsStr.append('?');
            params[i] = new SqlParameter(":FNumber", java.sql.Types.VARCHAR, entity);
            i++;
        }
        String localeId = RequestContext.get().getLang().name();
        String entitySql = "select ed.fnumber,edl.fname from t_meta_entitydesign ed "
                + "left join t_meta_entitydesign_l edl on edl.fid = ed.fid "
                + "and edl.FLOCALEID = '" + localeId + "'"
                + "where ed.fnumber in (" + paramsStr + ") ";

        return DB.query(DBRoute.meta, entitySql, params, rs -> {
            List<Map<String, String>> result = new ArrayList<>(32);
            while (rs.next()) {
                // Rows without a number or a name are left out, so nameless entities never appear
                // as tree nodes.
                if (StringUtils.isNotBlank(rs.getString("fnumber"))
                        && StringUtils.isNotBlank(rs.getString("fname"))) {
                    Map<String, String> cObject = new HashMap<>(2);
                    cObject.put("number", rs.getString("fnumber"));
                    cObject.put("name", rs.getString("fname"));
                    result.add(cObject);
                }
            }
            return result;
        });

    }

    /**
     * 树节点id
     *
     * @param treeNodeEvent 树节点id
     * @return node的id
     */
    private String getNodeId(TreeNodeEvent treeNodeEvent) {
        // Returns the event's node id as a String, or null when the event carries none; callers
        // treat null or empty as "nothing to do".
        String nodeId = null;
        if (treeNodeEvent.getNodeId() != null) {
            nodeId = (String) treeNodeEvent.getNodeId();
        }
        return nodeId;
    }

    /**
     * 点击的树是否是数据云
     *
     * @param nodeId 树节点id
     * @return 是否数据云节点
     */
    private boolean isCloudTreeNode(String nodeId) {
        // Deserializes the cached cloud id list on every call and scans it for an exact match; it
        // returns false when the cache was never written, such as when no cloud was loaded.
        boolean isCloud = false;
        List<String> cloudList = null;
        if (this.getPageCache().get(DATA_CLOUD) != null) {
            cloudList = SerializationUtils
                    .fromJsonStringToList(this.getPageCache().get(DATA_CLOUD), String.class);
        }
        if (cloudList != null) {
            for (String cloudId : cloudList) {
                if (cloudId.equals(nodeId)) {
                    isCloud = true;
                    break;
                }
            }

        }
        return isCloud;
    }

    /**
     * 构建根节点
     */
    private TreeNode createRootNode() {
        // The root's parent id is empty, and its caption comes from the sys-ricc-business
        // resources.
        return new TreeNode("", ROOT_ID,
                ResManager.loadKDString("全部",
                        "CtrlStrategyTransferFormPlugin_3",
                        "sys-ricc-business", new Object[0]), true);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Both transfer buttons are blocked, with a tip, when no list row is ticked; cancelling
        // here keeps itemClick and its confirm dialog from running with an empty selection.
        if (ADD_PACKET_KEY.equals(key) || FAST_TRANSFER_KEY.equals(key)) {
            BillList billList = this.getControl(BILL_LIST_AP);
            //获取勾选数据
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择需要传输的数据",
                                "CtrlStrategyTransferFormPlugin_4",
                                "sys-ricc-business", new Object[0]));
                evt.setCancel(true);

            }
        }
    }


}
