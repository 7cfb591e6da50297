/*
 * Central constants for the ricc module: form and entity keys, field names, table names, operation
 * keys, permission item ids, page-parameter keys, batch sizes and file names. A few methods return
 * localized messages. Each value is an exact key string, so changing one changes which form, field
 * or permission it names. Some field names also appear inside the comma-separated select strings,
 * and the two must be kept in step by hand. The message methods read resources from the
 * sys-ricc-common project, which is the same text as RICC_COMMON.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

public final class CommonConstant {

    /**
     * The private constructor keeps this final, static-only class from being instantiated.
     */
    private CommonConstant() {
    }

    /** 主单、子单实体 编号*/
    public static final String DATAPACKET_FORMID = "ricc_datapacket";
    /** 传输包实体身份证*/
    public static final String DATAPACKET = "datapacket";
    /** 包实体身份证*/
    public static final String PACKET = "packet";

    /**
     * Form key for destination accounts. DESTDATACENTER below is the destination data-center field
     * and has the same value as DataCenterConstant.DEST_DATACENTER.
     */
    public static final String RICC_DESTACCOUNT = "ricc_destaccount";
    public static final String DESTDATACENTER = "destdatacenter";

    /** 初始化配置表单*/
    public static final String INITCONFIG_FORM = "ricc_initconfig";
    /** 数据传输作业表单*/
    public static final String DATA_PORGTESS = "ricc_syncdataprogress";
    /** 一键打包作业表单*/
    public static final String ONEKEYPACK_PORGTESS = "ricc_onekeypack";
    /** 快速数据传输作业表单*/
    public static final String FAST_TRANSFER = "ricc_fasttransfer";
    /** 分录实体身份证*/
    public static final String DATAPACKETENTRY = "subdatapacket";
    /** 传输包子实体布局*/
    public static final String DATAPACKE_LAYOUT = "ricc_datapacket_lo";
    /** 包上传表单编码 */
    public static final String PACKET_UPLOAD_FORM = "ricc_packageupload";
     /** 动态表单、列表元数据配置-配置项管理表单*/
    public static final String RICC_CONFIGITEMS = "ricc_configitems";
    /** 配置项树形表单*/
    public static final String RICC_CONFIGTREE = "ricc_configtree";
    /** 数据管理表单*/
    public static final String RICC_BASEDATA_ITEM =  "ricc_basedata_item";
    /**
     * Form keys for the base-data log, the controlled-app list and a content dialog. They follow
     * the same ricc_ naming as the form keys above.
     */
    public static final String RICC_BASEDATA_LOG = "ricc_basedata_log";
    public static final String RICC_APPCONTROLLEDLIST = "ricc_appcontrolledlist";
    public static final String RICC_SHOWCONTENT_DIALOG = "ricc_show_content_dialog";
    /** 「添加包」作业*/
    public static final String RICC_ADDPACKETPROGRESS = "ricc_addpacketprogress";
    /** 批量（定时）打包方案配置表单ID*/
    public static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";
    /** 卡片*/
    public static final String FORM_TYPE_FORM = "bos_dynamicform";
    /** 标准列表*/
    public static final String FORM_TYPE_STANDLIST = "bos_list";
    /** 树形列表*/
    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";
    /** 树分录列表*/
    public static final String FORM_TYPE_TREELIST = "bos_treelist";
    /** 自定义*/
    public static final String CUSTOM = "custom";

    /**
     * Table names with the t_ prefix, as distinct from entity keys: the sub-packet table, then the
     * transfer task and its transfer entries. Where an entity key is needed, RICC_TRANSFERTASK and
     * TRANSFERTASK_ENTRY hold it instead.
     */
    public static final String SUBDATAPAKETTABLE_NAME = "t_ricc_subdatapacket";
    public static final String TRANSFERTASK_NAME = "t_ricc_transfertask";
    public static final String TRANSFERTASKENTRY_NAME = "t_ricc_datatransfer";
    /** 系统常用字段Id*/
    public static final String ID = "id";
    /** 系统常用字段name*/
    public static final String NAME = "name";
    /** 系统常用字段billno*/
    public static final String BILL_NO = "billno";
    /** 系统常用字段number*/
    public static final String NUMBER = "number";
    /** 系统常用字段billstatus*/
    public static final String BILL_STATUS = "billstatus";
    /** 作业通用的状态字段*/
    public static final String BASE_STATUS = "status";
    /** 子单附件字段 */
    public static final String ATTKEY = "subdatapacketfile";
    /** 原名称 */
    public static final String FILE_NAME = "filename";

    /**
     * Common field keys for the enable flag, group, parent, long number, allow-change flag and
     * creation time. CREATETIME also appears in CONTROLLEDLIST_SELECTFILEDS, so a change must be
     * made in both.
     */
    public static final String BILL_ENABLE = "enable";
    public static final String BILL_GROUP = "group";
    public static final String BILL_PARENT = "parent";
    public static final String BILL_LONGNUMBER = "longnumber";
    public static final String ALLOW_CHANGE = "allowchange";
    public static final String CREATETIME = "createtime";
    /** 主子包与传输状态字段*/
    public static final String TRANSFER_STATUS = "transferstatus";
    /**
     * Field for the transfer type, next to the transfer status field above.
     */
    public static final String TRANSFER_TYPE = "transfertype";

    /** 主子包与同步目标环境状态字段 */
    public static final String PACKET_SYNSTATUS = "syncstate";
    /**
     * Update-time field of the sub-packet entries, using the same entry prefix as
     * SUBPACKET_SYNSTATUS.
     */
    public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";
    /**
     * 子包 分录 同步状态
     */
    public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";
    /**
     * 序号字段
     */
    public static final String ORDER_FIELD = "orderfield";
    /**
     * page
     */
    public static final String PAGE_FIELD = "page";
    /**
     * rightpage
     */
    public static final String RIGHTPAGE_FIELD = "rightpage";
    /** 系统或者平台级单据标记字段 */
    public static final String APP_RICC = "ricc";
    /**
     * Marker value for platform-level bills; APP_RICC is the marker for the ricc app itself.
     */
    public static final String APP_BOS = "bos";
    /** 预置数据创建人用户id*/
    public static final long PREINS_CREATOR_ID = 1L;
    /** 预置数据创建时间*/
    public static final long PREINS_CREATE_TIME = 1533722888L;
    /** 是否预置*/
    public static final String IS_PRESET = "ispreset";
    /** 控制实体字段*/
    public static final String CONTROLLED = "controlled";
    /** 是否全部导出*/
    public static final String CANEXPORTALL = "canexportall";
    /** 导出过滤*/
    public static final String EXPORT_FILTERS = "exportfilters";
    /**
     * Companion keys of EXPORT_FILTERS: a tag, a readable description, and the action name for
     * editing the filter.
     */
    public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";
    public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";
    public static final String FILTER_EDIT_ACTION = "filtereditaction";

    /** JSON配置信息中存放实体身份证编码的键*/
    public static final String ENTITY_TYPE = "entityType";

    /** 查询配置项字段*/
    public static final String CONFIG_SELECTFILEDS ="id,number,name,page.number as formid,page.modeltype modeltype,pagetype,"
            + " custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,"
            + "custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry";
    /** 基础资料页签管理--字段*/
    public static final String BDITEM_SELECTFILEDS ="id,number,name,page.number as formid,page.modeltype modeltype,"
            + "pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";
    /** 可控实体表单表单字段 */
    public static final String CONTROLLEDLIST_SELECTFILEDS ="id,app,page,perm,opuser,createtime";

    /** 查询查看权限*/
    public static final String QUERY_PERM = "47150e89000000ac";
    /** 新增权限*/
    public static final String ADD_PERM = "47156aff000000ac";
    /** 编辑权限*/
    public static final String EDIT_PERM = "4715a0df000000ac";
    /** 删除权限*/
    public static final String DELETE_PERM = "4715e1f1000000ac";
    /** 禁用权限*/
    public static final String DISABLE_PERM = "47160c2b000000ac";
    /** 启用权限*/
    public static final String ENABLE_PERM = "4730fc5d000000ac";
    /** 复制权限*/
    public static final String COPY_PERM = "4730fc9f000020ae";
    /** 保存权限*/
    public static final String SAVE_PERM = "0=KX5+QVF5+R";
    /** 导入权限*/
    public static final String IMPORT_PERM = "4730fc9f000003ae";
    /** 导出权限*/
    public static final String EXPORT_PERM = "4730fc9f000004ae";
    /** 批量打包*/
    public static final String BATCHPACK_PERM = "2EQ14YWDAHC7";
    /**
     * Permission item ids for submit and audit. Like the other permission constants, they are
     * opaque ids that are matched exactly, not readable names.
     */
    public static final String SUBMIT_PERM = "804f6478000000ac";
    public static final String AUDIT_PERM = "47162f66000000ac";
    /** 在线传输*/
    public static final String TRANSFER_ONLINE_PERM = "1VXY8XGP/EFK";
    /** 传输并同步*/
    public static final String TRANSFER_AND_SYN_PERM = "";

    /** 操作类型*/
    public static final String NEW_OPKEY = "new";
    /**
     * SAVE_OPKEY and SAVE_OP_TYPE hold the same value, as do IMPORT_OPKEY and IMPORT_DATA_OP_TYPE,
     * so either constant of a pair names the same operation.
     */
    public static final String SAVE_OPKEY = "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    public static final String ENABLE_OPKEY = "enable";
    /**
     * The export key is exportlist, not export, and the import key is importdata.
     */
    public static final String EXPORT_OPKEY = "exportlist";
    public static final String IMPORT_OPKEY = "importdata";
    public static final String ICON_CLICK = "iconclick";
    public static final String ISC_SYNC_OPKEY = "isc_sync";
    public static final String OK_OPKEY = "ok";
    /** 暂存状态*/
    public static final String BILLSTATUS_A = "A";
    /** 审核中*/
    public static final String BILLSTATUS_B = "B";
    /** 已审核*/
    public static final String BILLSTATUS_C = "C";
    /** 数据包来源*/
    public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";
    /** 从制度入口来*/
    public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";
    /** 从元数据入口来*/
    public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";
    /** 路径后缀值*/
    public static final String PATH_SUFFIX = "/";
    /** 选中的记录*/
    public static final String SELECTED_PACKET = "selectedPacket";
    /** 选中的记录数据*/
    public static final String SELECTED_DATA = "selectedData";
    /** 动态表单元数据配置表单的单据id*/
    public static final String RICC_FORM_ID = "riccFormId";
    /** 制度Id*/
    public static final String GUIDE_ID = "guideId";
    /** 当前页面的页面类型*/
    public static final String PAGE_TYPE = "pageType";
    /** 当前页面的模型类型*/
    public static final String MODEL_TYPE = "riccModelType";
    /** 自由参数传递参数*/
    public static final String CUST_PARAM_PAGE = "custParamPage";
    /** 当前页面传递过来的选择元数据id*/
    public static final String RICC_SELECTEDID = "riccSelectedId";
    /** 当前页面传递过来的选择元数据name*/
    public static final String RICC_SELECTEDNAME = "riccSelectedName";
    /** 当前页面传递过来的选择元数据名number*/
    public static final String RICC_SELECTEDNUMBER = "riccSelectedNumber";
    /** 是否从制度保存链接页面打开标识参数*/
    public static final String ADDPACKET_CLOSE = "addPacketClose";
    /** 是否从数据传输作业保存链接页面打开标识参数*/
    public static final String ADDTRANSFER_CLOSE = "addTransferClose";
    /** 系统实体黑名单表单*/
    public static final String BOS_APP_BLACKLIST = "bos_app_blacklist";
    /** 迁移平台应用Id*/
    public static final String RICC_APPID = "1KBEY0C69Q92";
    /** 传输作业进度注册下载标识*/
    public static final String RICC_TRANSFERPROGRESS = "ricc_transferprogress";
    /** 选中的行*/
    public static final String SELECTROWS = "selectRows";

    /** 传输任务*/
    public static final String RICC_TRANSFERTASK = "ricc_transfertask";
    /**
     * Entry key inside the RICC_TRANSFERTASK entity.
     */
    public static final String TRANSFERTASK_ENTRY = "datapackettrans";
    /** 传输任务 成功*/
    public static final String TRANSFER_SUCCESS = "success";
    public static final String RICC_LOG = "ricc_log";
    /**
     * Key for custom parameters. CUST_PARAM_PAGE holds a different, camel-case value.
     */
    public static final String CUSTPARAM = "custparam";
    /**
     * Operation keys for online transfer and for transfer-and-sync, matching the names of
     * TRANSFER_ONLINE_PERM and TRANSFER_AND_SYN_PERM.
     */
    public static final String OP_TRANSFERONLINE = "transferonline";
    public static final String OP_TRANSFERANDSYN = "transferandsyn";
    /** 批量作业处理量*/
    public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
    /**
     * Batch size for IN-list queries. For example, 450 ids split by this size give three queries
     * of 200, 200 and 50.
     */
    public static final int SQL_IN_QUERY_NUM = 200;
    /** 格式化输出*/
    public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";
    /** 选择包缓存*/
    public static final String SELECTED_INFO = "selectedInfo";
    /** 元数据配置公共模块*/
    public static final String RICC_COMMON = "sys-ricc-common";
    /** 元数据配置业务模块*/
    public static final String RICC_BUSINESS = "sys-ricc-business";
    /** 元数据配置平台模块*/
    public static final String RICC_PLATFORM = "sys-ricc-platform";
    /** 实体名*/
    public static final String ENTITYNAME = "entityname";
    /** 实体标识（主实体）*/
    public static final String ENTITYNUMBER = "entitynumber";
    /** 制度编码*/
    public static final String GUIDENUMBER = "guidenumber";
    /** 包类型*/
    public static final String PACKET_TYPE = "packettype";
    /** 导出任务界面*/
    public static final String BOS_EXPORT_TASK_CLICK = "kd.bos.form.plugin.expt.ExportTaskClick";
    /**
     * Fully qualified name of the platform export data task, kept as text.
     * ExtPlugins.EXPORT_TASK_EXT names the ricc export task class.
     */
    public static final String BOS_EXPORT_DATATASK = "kd.bos.mvc.export.ExportDataTask";
    /** 导入模板*/
    public static final String IMPORT_TEMPLATE = "importtemplate";
    /**
     * Same text as the importtemplateid entry in CONFIG_SELECTFILEDS and BDITEM_SELECTFILEDS.
     * IMPORT_TEMPLATE above is the shorter key without the id.
     */
    public static final String IMPORT_TEMPLATEID = "importtemplateid";
    /** 传递页面参数*/
    public static final String PAGEENTERPARAMS = "pageenterparam";
    /** 版本管理，版本集合实体标识*/
    public static final String RICC_VERSION = "ricc_version";
    /** 版本管理，包版本字段*/
    public static final String PACKET_VERSION = "packetversion";
    /** 版本管理，包版本Number字段*/
    public static final String PACKET_VERSION_NUMBER = "packetversion_number";
    /** 序列字段*/
    public static final String BILL_SEQ = "seq";
    /** 备注字段*/
    public static final String REMARKS = "remarks";
    /** 简体中文*/
    public static final String ZH_CN = "zh_CN";
    /** 繁体中文*/
    public static final String ZH_TW = "zh_TW";
    /** 多语言语言环境参数*/
    public static final String GLANG = "Glang";
    /** 导入实体与meta连接符*/
    public static final String CONNECTOR = "$$$";
    /** 字段簇连接符*/
    public static final char FIELD_CONNECTOR = '、';
    /** 拼接附件 键(number)的前缀*/
    public static final String NUMBER_PREFIX = "c_";
    /**
     * Code suffix for copied records. For names, getNameSuffix returns a localized suffix instead.
     */
    public static final String NUMBER_SUFFIX = "_copy";
    /** 添加配置项*/
    public static final String RICC_ITEM_CONFIG_ADD = "ricc_itemconfig_add";
    /** 配置项树形新增表单标识参数*/
    public static final String RICC_SELECT_CONFIG_ITEM = "ricc_select_configitem";
    /** 基础模板表单标识*/
    public static final String BOS_BASETPL = "bos_basetpl";
    /** 单据模板表单标识*/
    public static final String BOS_BILLTPL = "bos_billtpl";
    /** 保存操作类型*/
    public static final String SAVE_OP_TYPE = "save";
    /** 导入操作类型*/
    public static final String IMPORT_DATA_OP_TYPE = "importdata";
    /** 数据包序列化文件名*/
    public static final String DATA_PACKET_JSON = "ricc_datapacket.json";
    /**
     * Serialized file names that sit beside DATA_PACKET_JSON. Each ends with JSON_SUFFIX, so
     * stripping it gives a form key: ricc_configitems.json yields ricc_configitems, which is
     * RICC_CONFIGITEMS.
     */
    public static final String CONFIG_ITEM_JSON = "ricc_configitems.json";
    public static final String CONFIG_TREE_JSON = "ricc_configtree.json";
    public static final String JSON_SUFFIX = ".json";

    /**
     * 获取传输包
     * @return 传输包
     */
    public static String getMsgTransferPacketName() {
        // Looks up resource CommonConstant_7 in project sys-ricc-common. The Chinese argument,
        // meaning transfer packet, is the default text, and the empty array fills no placeholders.
        return ResManager.loadKDString("传输包", "CommonConstant_7", "sys-ricc-common", new Object[0]);
    }

    /**
     * 获取传输任务
     * @return 传输任务
     */
    public static String getMsgTransferTaskName() {
        // Same lookup with key CommonConstant_8; the default text means transfer task.
        return ResManager.loadKDString("传输任务", "CommonConstant_8", "sys-ricc-common", new Object[0]);
    }

    /**
     * 获取选择项信息
     * @return 选择项信息
     */
    public static String getSelectedTitle() {
        // Header with columns for sequence, a code and a name, and two unfilled slots for the kind
        // of item. Formatting it with Bill and Bill gives the sequence word, then two tabs, Bill
        // plus the word for code, two tabs, and Bill plus the word for name, ending in \r\n. Rows
        // built from SELECTED_FORMAT with 1, A01 and Alpha give 1, A01 and Alpha separated by two
        // tabs, followed by a space and the platform line separator.
        return ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称\r\n", "CommonConstant_13", "sys-ricc-common", new Object[0]);
    }

    /**
     * 获取导入文件错误提示
     * @return 导入文件错误提示
     */
    public static String getImportFileErrorTip() {
        // The default text reports an unknown error while importing the file in brackets. The %s
        // is returned unfilled, to be completed with String.format.
        return ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_10", "sys-ricc-common", new Object[0]);
    }

    /**
     * 获取导出文件错误提示
     * @return 导出文件错误提示
     */
    public static String getExportFileErrorTip() {
        // Export counterpart of the message above, also with one %s slot.
        return ResManager.loadKDString("导出[%s]发生未知错误。", "CommonConstant_14", "sys-ricc-common", new Object[0]);
    }

    /**
     * 获取批量打包权限不足提示
     * @return 批量打包权限不足提示
     */
    public static String getBatchPackPerm() {
        // The default text says the environment is production, that only administrators granted in
        // permission management may use batch packing, and that the user should ask a system
        // administrator for access.
        return ResManager.loadKDString("当前环境类型为生产环境，仅管理员（基础服务-权限管理-管理员中授权）可使用批量打包功能，请联系系统管理员授权",
                "CommonConstant_15", "sys-ricc-common", new Object[0]);
    }


    /**
     * 获取复制后的名称后缀
     * @return 名称后缀
     * */
    public static String getNameSuffix() {
        // Localized suffix for copied names, with the default meaning copy. The code-side
        // counterpart is NUMBER_SUFFIX.
        return ResManager.loadKDString("_复制", "CommonConstant_6", "sys-ricc-common", new Object[0]);
    }


}
