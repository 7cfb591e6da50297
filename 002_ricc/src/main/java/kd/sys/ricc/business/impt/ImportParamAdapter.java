/*
 * Builds a FormShowParameter that carries the settings an import of a given form needs, and
 * applies extra settings given as JSON. createFormShowParameter4Import chooses a form or list
 * parameter by page type. It then reads the form configuration and the entity metadata (display
 * name, save operation, first enabled importdata plugin) and stores them as custom parameters
 * together with the import mode. specialFormParameters works on any FormShowParameter, including
 * the one returned above.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 导入参数适配器
 */
public class ImportParamAdapter {

	private static final Log logger = LogFactory.getLog(ImportParamAdapter.class);

	/**
	 * Operation key whose plugin list getImportPlugin reads.
	 */
	public static final String IMPORT_OP = "importdata";

	//specialFormParameters 支持的参数设置方式
	private static final String SETCUSTOMPARAM = "setCustomParam";
	private static final String SETAPPID = "setAppId";
	private static final String SETCAPTION = "setCaption";
	private static final String ADDCUSTPLUGIN = "addCustPlugin";

	private ImportParamAdapter() {
	}

	/**
	 * 创建导入参数
	 *
	 * @param formId 发起的表单id
	 * @param pageType 发起的界面类型，list列表等等
	 * @param excelParams excel模板参数
	 * @return 表单显示参数
	 */
	public static FormShowParameter createFormShowParameter4Import(String formId, String pageType,Map<String, String> excelParams) {
		// Only the page type "bos_dynamicform" gets a plain form parameter; any other value goes
		// to listShowParameter.
		FormShowParameter showParameter;
		if("bos_dynamicform".equals(pageType)) {
			showParameter=ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null);
		}else {
			showParameter=ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage, null, null, "", "");
		}
		
		// The form configuration supplies bizAppNumber, which is used below as appId,
		// CheckRightAppId and the custom appId.
		FormConfig formConfig = getFormConfig(formId, showParameter);
		String bizAppNumber = formConfig.getBizAppNumber();

		String serviceAppId = showParameter.getServiceAppId();
		logger.info(String.format("createFormShowParameter4Import serviceAppId:%1$s,appid:%2$s", serviceAppId, formConfig.getAppId()));

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		String entityDisplayName = entityType.getDisplayName().getLocaleValue();
		String entityName = entityType.getName();
		// The entity's save operation key is stored as both OpSave and OperateKey.
		String saveOp = EntityMetadataCache.getDataEntityOperations(entityName).getSave();
		String importPlugin = getImportPlugin(entityName);
		// An empty dataimporttype falls back to "overridenew", and keyfields and isoverrideentry
		// are copied as given. Without excelParams the defaults are overridenew, key fields ",id,"
		// and entry overriding on.
		if (excelParams != null) {
			// Type
			String importType = excelParams.get("dataimporttype");
			if (StringUtils.isEmpty(importType)) {
				showParameter.setCustomParam("Type", "overridenew");
			} else {
				showParameter.setCustomParam("Type", importType);
			}

			// KeyFields
			String keyFields = excelParams.get("keyfields");
			showParameter.setCustomParam("KeyFields", keyFields);

			// OverrideEntry
			String isOverrideEntry = excelParams.get("isoverrideentry");
			showParameter.setCustomParam("OverrideEntry", isOverrideEntry);
			
		} else {
			// 默认全覆盖
			showParameter.setCustomParam("Type", "overridenew");
			showParameter.setCustomParam("KeyFields", ",id,");
			showParameter.setCustomParam("OverrideEntry", "true");
		}
		showParameter.setAppId(bizAppNumber);
		// SetNULL
		showParameter.setCustomParam("SetNULL", "true");
		// ServiceAppId
		showParameter.setCustomParam("ServiceAppId", serviceAppId);
		// CheckRightAppId
		showParameter.setCustomParam("CheckRightAppId", bizAppNumber);
		// BillFormId
		showParameter.setCustomParam("BillFormId", formId);
		// ListName
		showParameter.setCustomParam("ListName", entityDisplayName);
		// OpSave
		showParameter.setCustomParam("OpSave", saveOp);
		// ImportPlugin
		showParameter.setCustomParam("ImportPlugin", importPlugin);
		// OperateKey
		showParameter.setCustomParam("OperateKey", saveOp);
		showParameter.setCustomParam("appId", bizAppNumber);
		// Replaces the MainNewTabPage show type given at creation with NonModal.
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		return showParameter;
	}

	/**
	 * 获取表单配置
	 */
	private static FormConfig getFormConfig(String formId,FormShowParameter showParameter) {
		// List parameters are resolved through their bill form id instead of formId.
		FormConfig formConfig=null;
		if(showParameter instanceof ListShowParameter ) {
			formConfig = FormMetadataCache.getListFormConfig(((ListShowParameter)showParameter).getBillFormId());
		}else {
			formConfig = FormMetadataCache.getFormConfig(formId);
		}
		return formConfig;
	}

	/**
	 * 特殊表单共用的参数
	 * @param pageEnterParam
	 * 结构类似：{"params": {"setCustomParam":{"key":"value"},"setAppId":{"appid":"appnumber"},"setCaption":{"caption":"caption"},"addCustPlugin":{"plugin":"plugin"}}}
	 * @param formShowParameter 要设置的表单显示参数
	 */
	public static void specialFormParameters(String pageEnterParam,FormShowParameter formShowParameter) {
		// Returns unchanged on empty text or when there is no "params" object. Each outer key
		// picks a setter, and each inner entry is applied in turn: setCustomParam uses name and
		// value, while the other three use only the value as a String. With several entries the
		// last one wins for setAppId and setCaption, and addCustPlugin adds each. Unknown outer
		// keys are ignored.
		if(StringUtils.isEmpty(pageEnterParam)) {
			return;
		}
		Map<String,Map<String,Object>> map=(Map)JSONObject.parseObject(pageEnterParam).getJSONObject("params");
		if(map==null) {
			return;
		}
		for(Map.Entry<String,Map<String,Object>> entry:map.entrySet()){
			String key=entry.getKey();
			Map<String,Object> tempMap=entry.getValue();
			for(Map.Entry<String,Object> anoentry:tempMap.entrySet()){
				String name=anoentry.getKey();
				Object value=anoentry.getValue();
				switch(key) {
				case SETCUSTOMPARAM:formShowParameter.setCustomParam(name, value);break;
				case SETAPPID:formShowParameter.setAppId((String) value);break;
				case SETCAPTION:formShowParameter.setCaption((String) value);break;
				case ADDCUSTPLUGIN:formShowParameter.addCustPlugin((String) value);break;
				}
			}
		}
	}

	/**
	 * 获取指定实体的importdata操作对应的导入插件
	 * @param entityName 实体编码
	 * @return 第一个启用的插件类名，没有则为空串
	 */
	private static String getImportPlugin(String entityName) {
		String importPlugin="";
		// Returns the ClassName of the first plugin whose Enabled is Boolean true; a string "true"
		// does not count. With no parameter, no plugins or none enabled, the result is the empty
		// string.
		Map<String, Object> importOpMap = EntityMetadataCache.getDataEntityOperate(entityName, IMPORT_OP);
		LinkedHashMap<String, Object> opParam = (LinkedHashMap<String, Object>)importOpMap.get("parameter");
		if (opParam != null) {
			ArrayList<LinkedHashMap<String, Object>> plugins = (ArrayList<LinkedHashMap<String, Object>>) opParam.get("plugins");
			if (plugins != null) {
				int size = plugins.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Map<String, Object> p = plugins.get(i);
						if (Boolean.TRUE.equals(p.get("Enabled"))) {
							importPlugin = String.valueOf(p.get("ClassName"));
							break;
						}
					}
				}
			}
		}
		return importPlugin;
	}

}
