/*
 * Form ids of other platform and ricc forms that this module opens or queries. The first group
 * covers business-engine conversion and write-back rules, operation permission rules, voucher
 * templates, cost-type relations, balance update rules, and workflow and process models. The
 * second group, between the marker comments, covers base-data sync confirmation, progress and log;
 * metadata deploy confirmation; import and export logs; organizations; transfer and packet
 * assembly; batch packing; scheduler job, schedule and task definition; and data-compare plans and
 * reports. Similar names do not mean equal values. RICC_BATCH_PACK_SCHEME is ricc_packscheme,
 * while CommonConstant.RICC_SCHEMECONFIG is ricc_schemeconfig. RICC_ADDTRANSFERPROGRESS also
 * differs from CommonConstant.RICC_ADDPACKETPROGRESS.
 */
package kd.sys.ricc.common.constant;

public final class FormIdConstant {

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private FormIdConstant() {
    }
    //业务引擎-转换规则类
    public static final String FORM_NEW_BOTP = "botp_newconvertpath";
    //工单转换规则定义
    public static final String BOTP_CRLISTCHECKIN = "botp_crlistcheckin";
    // 业务引擎配置--转换规则定义表
    public static final String BOTP_CRLIST = "botp_crlist";
    // 转换策略
    public static final String BOTP_CONVERTRULE = "botp_convertrule";
    //回写策略
    public static final String BOTP_WRITEBACKRULE = "botp_writebackrule";
    //单据转换规则定义
    public static final String BOTP_WRLISTCHECKIN = "botp_wrlistcheckin";
    // 编辑回写策略
    public static final String BOTP_WRITEBACKRULE_EDIT = "botp_writebackruleedit";
    //权限引擎规则
    public static final String PERM_OPERATIONRULE = "perm_operationruleassign";
    //编辑权限引擎规则明细
    public static final String PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";
    //智能核算凭证模板配置
    public static final String AI_VCHTEMPLATE_CONFIGS = "ai_vchtemplate_configs";
    //成本类型与组织关系
    public static final String CAL_COSTTYPEORG_RELATION = "cal_costtypeorg_relation";
    //BMC存量调整规则
    public static final String BALANCEUPDATERULE = "bal_balanceupdaterule";
    // 审批流方案
    public static final String WF_PORCESS_SCHEME = "wf_processconfig_scheme";
    // 审批流定义
    public static final String WF_PORCESS_DEFINITION = "wf_processdefinition";
    // 业务模型
    public static final String WF_MODEL = "wf_model";
    // 流程模型
    public static final String BPM_MODEL = "bpm_model";
    // 流程模板
    public static final String BPM_PROCESSMANAGE = "bpm_processmanage";
    /**
     * 凭证方案
     */
    public static final String RICC_VCHIMPORTPARAM = "ricc_vchimportparam";

    /* ----- 基础服务表单起始 ----- */
    /**
     * 基础数据同步-同步前确认
     */
    public static final String RICC_BDSYNC_CONFIRM = "ricc_bdsync_confirm";
    /**
     * 基础数据同步-同步进度
     */
    public static final String RICC_BDSYNC_PROGRESS = "ricc_bdsync_progress";

    /**
     * 基础数据同步-同步日志
     */
    public static final String RICC_BDSYNC_LOG = "ricc_bdsync_log";

    /**
     * 元数据部署-部署确认
     */
    public static final String RICC_ISCDEPLOY_CONFIRM = "ricc_iscdeploy_confirm";

    /**
     * 导入日志
     */
    public static final String BOS_IMPORTLOG = "bos_importlog";
    /**
     * 导出日志
     */
    public static final String BOS_EXPORTLOG = "bos_exportlog";
    /**
     * bos_org
     */
    public static final String BOS_ORG = "bos_org";

    /**
     * 新增传输单
     */
    public static final String RICC_ADDTANSFER = "ricc_addtansfer";

    /**
     * 快速组装传输包
     */
    public static final String RICC_FASTADDPACKET = "ricc_fastaddpacket";

    /**
     * 组装传输包进度条
     */
    public static final String RICC_ADDTRANSFERPROGRESS = "ricc_addtransferprogress";

    /**
     * 批量打包 表单标识
     */
    public static final String RICC_BATCH_PACK_SCHEME = "ricc_packscheme";
    /**
     * 业务数据树形表单
     */
    public static final String RICC_BASE_DATA_TREE = "ricc_basedata_tree";

    /**
     * 作业中心-后台任务
     */
    public static final String SCH_JOB = "sch_job";
    /**
     * 作业中心-定时计划
     */
    public static final String SCH_SCHEDULE = "sch_schedule";

    /** 动态实体结构 */
    public static final String BOS_ENTITYOBJECT = "bos_entityobject";

    /**
     * 作业中心-任务定义
     */
    public static final String SCH_TASKDEFINE = "sch_taskdefine";

    /**
     * 元数据配置，数据比对
     */
    public static final String RICC_DATA_COMPARE_PLAN = "ricc_datacompare_plan";

    /**
     * 包里的数据比对报告
     */
    public static final String RICC_DATA_COMPARE_RPT = "ricc_datacompare_rpt";

    /* ----- 基础服务表单结束 ----- */
}
