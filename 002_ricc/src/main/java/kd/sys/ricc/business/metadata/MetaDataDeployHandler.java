/*
 * Builds the metadata tree that is offered for export for one app, and prunes it to the nodes the
 * user picked. getOneAppTreeNodes loads the app's metadata and, for each category returned by
 * AppPackageUtil.getFirNodes, adds a menu node with its leaves; pages and scripts are grouped
 * under function-group nodes. The constructor that takes selected nodes groups them by app id,
 * rebuilds each app's full tree, and keeps only the selected branches. It fills selectedAppList,
 * nodeList and treeNodeMap in the same app order. Load failures do not stop the build: each one is
 * appended to both error buffers, and its category is left out.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.util.ObjectConverter;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据导出的应用树：构建一个应用下可导出的元数据节点，并按左树勾选的节点整理出每个应用已选的节点树。
 * <p>
 * 节点id与 MetaDataExportHandler 的解析一致：业务云 {appId}#cld，应用 {appId}#app，单据类型 {id}#bt，
 * 编码规则 {id}#cr，页面 {appId}#{formId}_page，脚本 {appId}#{scriptId}_script，工作台方案 {id}#bench；
 * 分类节点以 menu 结尾，功能分组节点以 sec 结尾。
 */
public class MetaDataDeployHandler {

    private static final Log logger = LogFactory.getLog(MetaDataDeployHandler.class);

    private static final String ROOT_NODE = "rootnode";

    private static final String SPLIT = "#";

    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    /**
     * This list, nodeList and treeNodeMap are filled only by buildSelectedAppTrees, and they hold
     * one entry per app in the same order.
     */
    private final List<String> selectedAppList = new ArrayList<>();

    private final List<TreeNode> nodeList = new ArrayList<>();

    private final Map<String, String> treeNodeMap = new LinkedHashMap<>();

    /**
     * 加载元数据时的错误明细，写入导出包的错误信息
     */
    private final StringBuilder detailErrorLogInfo = new StringBuilder();

    /**
     * 给用户看的元数据不完整提示
     */
    private final StringBuilder detailErrorMsg = new StringBuilder();

    /**
     * With this constructor the three result collections stay empty; only getOneAppTreeNodes and
     * the static helpers are useful.
     */
    public MetaDataDeployHandler() {
    }

    /**
     * @param selectedNodes 左树勾选的节点，每个节点含 id、parentid
     */
    public MetaDataDeployHandler(List<Map<String, Object>> selectedNodes) {
        buildSelectedAppTrees(selectedNodes);
    }

    /**
     * 应用树第一层节点的文字
     */
    public static String getfirstNodeText(String name, String number, String industry) {
        // Example: name "Sales", number "S01" and industry "Retail" give "Sales(S01) - Retail"; a
        // blank industry leaves off the suffix.
        String text = String.format("%1$s(%2$s)", name, number);
        if (StringUtils.isNotBlank(industry)) {
            text = text + " - " + industry;
        }
        return text;
    }

    /**
     * 勾选涉及的应用id，按勾选顺序
     */
    public List<String> getSelectedAppList() {
        return selectedAppList;
    }

    /**
     * 每个勾选应用的节点树（应用节点在根节点下），加到右树
     */
    public List<TreeNode> getNodeList() {
        return nodeList;
    }

    /**
     * 应用id与其已选节点树（json）
     */
    public Map<String, String> getTreeNodeMap() {
        return treeNodeMap;
    }

    public StringBuilder getDetailErrorLogInfo() {
        return detailErrorLogInfo;
    }

    public StringBuilder getDetailErrorMsg() {
        return detailErrorMsg;
    }

    /**
     * 一个应用下可导出的元数据节点（应用节点的子节点，含各自的下级节点）；不是应用的节点id返回空列表
     *
     * @param bizAppId 应用id
     */
    public List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        List<TreeNode> treeNodes = new ArrayList<>();
        // Category and group nodes already carry their children, so only app ids load anything.
        if (StringUtils.isEmpty(bizAppId) || bizAppId.contains(SPLIT)
                || !QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, new QFilter("id", "=", bizAppId).toArray())) {
            return treeNodes;
        }
        AppMetadata appMeta;
        try {
            // A failed load is logged, added to the error text, and gives an empty list rather
            // than an exception.
            appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        } catch (Exception e) {
            logger.error("加载应用失败，id=" + bizAppId, e);
            addError(String.format(ResManager.loadKDString("加载应用失败，应用id：%1$s，原因：%2$s%n", "MetaDataDeployHandler_0", SYS_RICC_PLATFORM), bizAppId, e.getMessage()));
            return treeNodes;
        }
        if (appMeta == null) {
            addError(String.format(ResManager.loadKDString("加载应用失败，应用id：%1$s，原因：%2$s%n", "MetaDataDeployHandler_0", SYS_RICC_PLATFORM),
                    bizAppId, ResManager.loadKDString("应用元数据不存在", "MetaDataDeployHandler_1", SYS_RICC_PLATFORM)));
            return treeNodes;
        }
        // The category order and the set of categories come from getFirNodes; a number not matched
        // below adds no node.
        JSONArray firNodes = AppPackageUtil.getFirNodes();
        for (Object firNodeObj : firNodes) {
            String firNumber = ((JSONObject) firNodeObj).getString("number");
            TreeNode menuNode = null;
            if ("cloudnum".equals(firNumber)) {
                menuNode = buildCloudNode(bizAppId, appMeta);
            } else if ("appnum".equals(firNumber)) {
                menuNode = buildAppNode(bizAppId, appMeta);
            } else if ("billtypenum".equals(firNumber)) {
                menuNode = buildBillTypeNode(bizAppId, appMeta);
            } else if ("coderulenum".equals(firNumber)) {
                menuNode = buildCodeRuleNode(bizAppId, appMeta);
            } else if ("pagenum".equals(firNumber)) {
                menuNode = buildPageNode(bizAppId, appMeta);
            } else if ("scriptnum".equals(firNumber)) {
                menuNode = buildScriptNode(bizAppId, appMeta);
            } else if ("workbenchnum".equals(firNumber)) {
                menuNode = buildWorkbenchNode(bizAppId, appMeta);
            }
            if (menuNode != null) {
                treeNodes.add(menuNode);
            }
        }
        return treeNodes;
    }

    /**
     * 业务云：仅当本应用是所在业务云的基础应用时可导出
     */
    private TreeNode buildCloudNode(String bizAppId, AppMetadata appMeta) {
        String bizCloudId = appMeta.getBizCloudID();
        // Only the baseapp and name fields are loaded for the cloud.
        DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
        if (Objects.isNull(cloudObject)) {
            addError(String.format(ResManager.loadKDString("应用%1$s所在的业务云【%2$s】不存在。%n", "MetaDataDeployHandler_2", SYS_RICC_PLATFORM),
                    appMeta.getName().getLocaleValue(), bizCloudId));
            return null;
        }
        // Only the cloud's base app offers the cloud for export; any other app gets no cloud
        // category, and no error is added.
        if (!bizAppId.equals(cloudObject.getString("baseapp_id"))) {
            return null;
        }
        TreeNode menuNode = newMenuNode(bizAppId, "cldmenu", ResManager.loadKDString("业务云", "MetaDataDeployHandler_3", SYS_RICC_PLATFORM));
        // The single leaf id is "{appId}#cld", with the cloud's name as its text.
        menuNode.addChildren(Collections.singletonList(new TreeNode(menuNode.getId(), bizAppId + SPLIT + "cld", cloudObject.getString("name"))));
        return menuNode;
    }

    /**
     * 应用信息（包括菜单、功能分组）
     */
    private TreeNode buildAppNode(String bizAppId, AppMetadata appMeta) {
        TreeNode menuNode = newMenuNode(bizAppId, "appmenu", ResManager.loadKDString("应用信息(包括菜单、功能分组)", "MetaDataDeployHandler_4", SYS_RICC_PLATFORM));
        menuNode.addChildren(Collections.singletonList(new TreeNode(menuNode.getId(), bizAppId + SPLIT + "app", appMeta.getName().getLocaleValue())));
        return menuNode;
    }

    private TreeNode buildBillTypeNode(String bizAppId, AppMetadata appMeta) {
        List<Map<String, Object>> billTypeList;
        try {
            // The ids passed here are built from the app's inherit path together with its own id.
            billTypeList = BillTypeServiceHelper.getBillTypesByAppId(DevportalUtil.getAllAppIds(appMeta.getInheritPath(), bizAppId));
        } catch (Exception e) {
            logger.error("BillTypeServiceHelper.getBillTypesByAppId出错", e);
            addError(String.format(ResManager.loadKDString("应用%1$s的单据类型加载失败，原因：%2$s%n", "MetaDataDeployHandler_5", SYS_RICC_PLATFORM),
                    appMeta.getName().getLocaleValue(), e.getMessage()));
            return null;
        }
        // With no bill types, no category node is added.
        if (billTypeList == null || billTypeList.isEmpty()) {
            return null;
        }
        TreeNode menuNode = newMenuNode(bizAppId, "btmenu", ResManager.loadKDString("单据类型", "MetaDataDeployHandler_6", SYS_RICC_PLATFORM));
        List<TreeNode> children = new ArrayList<>(billTypeList.size());
        for (Map<String, Object> billType : billTypeList) {
            // Example: a bill type with id 123 gives the leaf id "123#bt".
            children.add(new TreeNode(menuNode.getId(), billType.get("id") + SPLIT + "bt", String.valueOf(billType.get("name"))));
        }
        menuNode.addChildren(children);
        return menuNode;
    }

    private TreeNode buildCodeRuleNode(String bizAppId, AppMetadata appMeta) {
        List<CodeRuleInfo> codeRules;
        try {
            codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(DevportalUtil.getAllAppIds(appMeta.getInheritPath(), bizAppId));
        } catch (Exception e) {
            logger.error("CodeRuleServiceHelper.getAllCodeRuleByAppId出错", e);
            addError(String.format(ResManager.loadKDString("应用%1$s的编码规则加载失败，原因：%2$s%n", "MetaDataDeployHandler_7", SYS_RICC_PLATFORM),
                    appMeta.getName().getLocaleValue(), e.getMessage()));
            return null;
        }
        if (codeRules == null || codeRules.isEmpty()) {
            return null;
        }
        TreeNode menuNode = newMenuNode(bizAppId, "crmenu", ResManager.loadKDString("编码规则", "MetaDataDeployHandler_8", SYS_RICC_PLATFORM));
        List<TreeNode> children = new ArrayList<>(codeRules.size());
        for (CodeRuleInfo codeRule : codeRules) {
            children.add(new TreeNode(menuNode.getId(), codeRule.getId() + SPLIT + "cr", codeRule.getName()));
        }
        menuNode.addChildren(children);
        return menuNode;
    }

    /**
     * 页面：按功能分组，分组下为页面（名称-编码）
     */
    private TreeNode buildPageNode(String bizAppId, AppMetadata appMeta) {
        QFilter[] filters = new QFilter[]{new QFilter("bizapp", "=", bizAppId)};
        // Each bos_devportal_unitrelform row links a function group (bizunit) to a form of this
        // app.
        Map<Object, DynamicObject> unitRelForms = BusinessDataServiceHelper.loadFromCache("bos_devportal_unitrelform", "bizunit,form", filters);
        if (unitRelForms.isEmpty()) {
            return null;
        }
        List<String> formIds = new ArrayList<>(unitRelForms.size());
        for (DynamicObject unitRelForm : unitRelForms.values()) {
            formIds.add(unitRelForm.getString("form"));
        }
        // All form metadata is loaded in one query by id, and the result is keyed by form id.
        Map<Object, DynamicObject> formMetas = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,name,number",
                new QFilter[]{new QFilter("id", "in", formIds)});
        // 功能分组id -> 该分组下的页面节点
        Map<String, List<TreeNode>> unitPages = new HashMap<>(8);
        for (DynamicObject unitRelForm : unitRelForms.values()) {
            String formId = unitRelForm.getString("form");
            DynamicObject formMeta = formMetas.get(formId);
            // Forms whose metadata was not found are skipped.
            if (formMeta == null) {
                continue;
            }
            String text = formMeta.getLocaleString("name").getLocaleValue() + "-" + formMeta.getString("number");
            unitPages.computeIfAbsent(unitRelForm.getString("bizunit"), k -> new ArrayList<>())
                    .add(new TreeNode(null, bizAppId + SPLIT + formId + "_page", text));
        }
        return buildUnitGroupedNode(bizAppId, appMeta, "page", ResManager.loadKDString("页面", "MetaDataDeployHandler_9", SYS_RICC_PLATFORM), unitPages);
    }

    /**
     * 脚本：按功能分组，分组下为脚本（名称-编码）
     */
    private TreeNode buildScriptNode(String bizAppId, AppMetadata appMeta) {
        QFilter[] filters = new QFilter[]{new QFilter("bizappid", "=", bizAppId)};
        Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript",
                "id, txt_scriptnumber, txt_scriptname,bizunitid", filters, "txt_scriptnumber");
        if (scriptInfos.isEmpty()) {
            return null;
        }
        Map<String, List<TreeNode>> unitScripts = new HashMap<>(8);
        for (DynamicObject scriptInfo : scriptInfos.values()) {
            String text = scriptInfo.getString("txt_scriptname") + "-" + scriptInfo.getString("txt_scriptnumber");
            unitScripts.computeIfAbsent(scriptInfo.getString("bizunitid"), k -> new ArrayList<>())
                    .add(new TreeNode(null, bizAppId + SPLIT + scriptInfo.getString("id") + "_script", text));
        }
        return buildUnitGroupedNode(bizAppId, appMeta, "script", ResManager.loadKDString("脚本", "MetaDataDeployHandler_10", SYS_RICC_PLATFORM), unitScripts);
    }

    /**
     * 按应用的功能分组组织节点，分组之外的节点不显示（与导出时一致）
     */
    private TreeNode buildUnitGroupedNode(String bizAppId, AppMetadata appMeta, String type, String text, Map<String, List<TreeNode>> unitNodes) {
        TreeNode menuNode = newMenuNode(bizAppId, type + "menu", text);
        List<TreeNode> secNodes = new ArrayList<>();
        // Groups follow the order of the app's function packets; leaves whose unit id matches no
        // function packet of the app are dropped.
        for (AppFunctionPacketElement functionElement : appMeta.getAppFunctionPackets()) {
            List<TreeNode> leaves = unitNodes.get(functionElement.getId());
            if (leaves == null || leaves.isEmpty()) {
                continue;
            }
            // Example: app "A1", group "U9" and type "page" give "A1#U9#pagesec".
            String secId = bizAppId + SPLIT + functionElement.getId() + SPLIT + type + "sec";
            TreeNode secNode = new TreeNode(menuNode.getId(), secId, functionElement.getName().getLocaleValue());
            List<TreeNode> children = new ArrayList<>(leaves.size());
            for (TreeNode leaf : leaves) {
                // Copies are made because the leaves were built without a parent.
                children.add(new TreeNode(secId, leaf.getId(), leaf.getText()));
            }
            secNode.addChildren(children);
            secNodes.add(secNode);
        }
        // If no group has any leaves, no category node is added.
        if (secNodes.isEmpty()) {
            return null;
        }
        menuNode.addChildren(secNodes);
        return menuNode;
    }

    /**
     * 应用工作台方案；开发类型为2（扩展应用）时取原应用的方案
     */
    private TreeNode buildWorkbenchNode(String bizAppId, AppMetadata appMeta) {
        // With dev type "2", schemes are looked up under getMasterId() rather than this app's id.
        String schemeAppId = "2".equals(appMeta.getDevType()) ? appMeta.getMasterId() : bizAppId;
        DynamicObject[] schemes = BusinessDataServiceHelper.load("portal_scheme", "id,number,name,schemetype",
                new QFilter[]{new QFilter("bizapp", "=", schemeAppId)}, "schemetype");
        if (schemes == null || schemes.length == 0) {
            return null;
        }
        TreeNode menuNode = newMenuNode(bizAppId, "benchmenu", ResManager.loadKDString("应用工作台", "MetaDataDeployHandler_11", SYS_RICC_PLATFORM));
        List<TreeNode> children = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            children.add(new TreeNode(menuNode.getId(), scheme.getString("id") + SPLIT + "bench", scheme.getString("name")));
        }
        menuNode.addChildren(children);
        return menuNode;
    }

    private static TreeNode newMenuNode(String bizAppId, String menuType, String text) {
        // Menu nodes hang from the app id; for example, "A1" and "btmenu" give "A1#btmenu".
        return new TreeNode(bizAppId, bizAppId + SPLIT + menuType, text);
    }

    /**
     * The same text is appended to both buffers.
     */
    private void addError(String error) {
        detailErrorLogInfo.append(error);
        detailErrorMsg.append(error);
    }

    /**
     * 按勾选的节点整理每个应用已选的节点树。只勾选了应用本身时，应用节点没有下级（导出整个应用）；
     * 勾选的节点保留其全部下级，未勾选的节点只在其下级有勾选时保留。
     */
    private void buildSelectedAppTrees(List<Map<String, Object>> selectedNodes) {
        Map<String, Set<String>> appSelectedIds = new LinkedHashMap<>();
        for (Map<String, Object> selectedNode : selectedNodes) {
            // Empty ids and the root node are skipped.
            String id = ObjectConverter.toString(selectedNode.get("id"));
            if (StringUtils.isEmpty(id) || ROOT_NODE.equals(id)) {
                continue;
            }
            String parentId = ObjectConverter.toString(selectedNode.get("parentid"));
            // Each id is filed under its app; LinkedHashMap keeps the order in which apps are
            // first seen, and LinkedHashSet drops repeated ids.
            String appId = getAppId(id, parentId);
            appSelectedIds.computeIfAbsent(appId, k -> new LinkedHashSet<>()).add(id);
        }
        for (Map.Entry<String, Set<String>> entry : appSelectedIds.entrySet()) {
            String appId = entry.getKey();
            Set<String> selectedIds = entry.getValue();
            TreeNode appNode = new TreeNode(ROOT_NODE, appId, getAppNodeText(appId));
            // The app id is removed from its own set; if nothing else is left, the app node is
            // stored with no children.
            selectedIds.remove(appId);
            if (!selectedIds.isEmpty()) {
                // The app's full tree is loaded again, through database queries, and then pruned
                // to the selected ids.
                List<TreeNode> children = filterSelected(appId, getOneAppTreeNodes(appId), selectedIds);
                if (!children.isEmpty()) {
                    appNode.addChildren(children);
                }
            }
            selectedAppList.add(appId);
            nodeList.add(appNode);
            // Each app's pruned tree is stored as json under its app id.
            treeNodeMap.put(appId, SerializationUtils.toJsonString(appNode));
        }
    }

    /**
     * Every node below an app hangs from a parent whose id starts with the app id, or from the app
     * node itself.
     */
    private static String getAppId(String id, String parentId) {
        // A node with no parent, or whose parent is the root node, is itself an app.
        if (StringUtils.isEmpty(parentId) || ROOT_NODE.equals(parentId)) {
            return id;
        }
        // Example: parent "A1#btmenu" gives "A1", and parent "A1" (the app node) gives "A1".
        int index = parentId.indexOf(SPLIT);
        return index < 0 ? parentId : parentId.substring(0, index);
    }

    private List<TreeNode> filterSelected(String parentId, List<TreeNode> nodes, Set<String> selectedIds) {
        List<TreeNode> result = new ArrayList<>();
        if (nodes == null) {
            return result;
        }
        for (TreeNode node : nodes) {
            // A selected node is kept as it is, with all of its children.
            if (selectedIds.contains(node.getId())) {
                result.add(node);
                continue;
            }
            // Example: selecting only page "A1#F2_page" keeps copies of "A1#pagemenu" and
            // "A1#U9#pagesec" that hold that one page.
            List<TreeNode> children = filterSelected(node.getId(), node.getChildren(), selectedIds);
            if (!children.isEmpty()) {
                // Each copy's parent is the id passed in by the caller, and it holds only the
                // branches that contain a selection.
                TreeNode copy = new TreeNode(parentId, node.getId(), node.getText());
                copy.addChildren(children);
                result.add(copy);
            }
        }
        return result;
    }

    private static String getAppNodeText(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, BOS_DEVPORTAL_BIZAPP, "number,name,industry");
        // An app that is not found is shown by its id.
        if (app == null) {
            return appId;
        }
        DynamicObject industry = app.getDynamicObject("industry");
        String industryName = industry == null ? "" : industry.getLocaleString("name").getLocaleValue();
        return getfirstNodeText(app.getLocaleString("name").getLocaleValue(), app.getString("number"), industryName);
    }
}
