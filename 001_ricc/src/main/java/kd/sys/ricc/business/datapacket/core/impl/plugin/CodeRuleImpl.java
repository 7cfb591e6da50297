/*
 * Moves code rules between environments as JSON packets, carrying the related entities
 * bos_coderuleappcondpro and bos_crappcondprovalue as sub-entities. Before import, the current
 * user's rights on the form named in guideInfo decide whether the import proceeds. After the batch
 * is saved, each rule's step value for its CODE_RULE_TYPE_SEQ entry is read from the stored record
 * and from the packet JSON. When the two agree and are positive, that step is pushed to every
 * serial-number group recorded for the rule.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** bos编码规则数据的接口实现类
 */
public class CodeRuleImpl extends JsonSupportSubEntityImpl {

	@Override
	protected List<EntityMappingInfo> getSubEntityList() {
		// Handed to the base class; each entry passes a related entity name, the field that refers
		// to it, and "id".
		List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
		entityMappingInfoList.add(new EntityMappingInfo("bos_coderuleappcondpro", "property_id", "id"));
		entityMappingInfoList.add(new EntityMappingInfo("bos_crappcondprovalue", "propertyvalue_id", "id"));
		return entityMappingInfoList;
	}

	@Override
	protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams){
		// The base checks run first, and the permission result set below then replaces whatever
		// success flag they left.
		super.beforeImportPacket(sdpInputParams, sdpOutputParams);
		//bos_coderule导入参数
		Map<String, Object> param = sdpInputParams.getParam();
		// guideInfo is cast and dereferenced without a null check, so the params must contain it.
		DynamicObject guideInfo = (DynamicObject)param.get("guideInfo");
		String formId = guideInfo.getString("page.number");
		String entityName = guideInfo.getString("name");
		boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), CHECKRIGHT_APPID,
				formId, entityName, sdpOutputParams,"47156aff000000ac","4715a0df000000ac");
		sdpOutputParams.setSuccess(hasPermission);
	}

	@Override
	protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
		//bos编码规则同步更新流水号从第几步生效的逻辑代码
		//查数据库
		DynamicObject[] codeRules = BusinessDataServiceHelper.load(idList.toArray(),
				EntityMetadataCache.getDataEntityType("bos_coderule"));
		for (DynamicObject codeRule : codeRules) {
			DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
			String id = codeRule.getString("id");
			// Zero stands for "no matching entry found"; if several entries match, the loop keeps
			// the last one's step.
			int databaseStep = 0;
			for (DynamicObject ruleEntryObj : ruleEntry) {
				String attributeType = ruleEntryObj.getString("attributetype");
				if(attributeType.equals(CODE_RULE_TYPE_SEQ)) {
					databaseStep = ruleEntryObj.getInt("step");
				}
			}
			//查json
			JSONObject codeRuleObj = dataMap.getJSONObject(id);
			JSONObject codeRuleData = codeRuleObj.getJSONObject("data");
			JSONArray ruleEntryArr = codeRuleData.getJSONArray("ruleentry");
			int newStep = 0;
			for (int i = 0; i < ruleEntryArr.size(); ++i) {
				JSONObject ruleEntryObj = ruleEntryArr.getJSONObject(i);
				String attributeType = ruleEntryObj.getString("attributetype");
				if(attributeType.equals(CODE_RULE_TYPE_SEQ)) {
					newStep = ruleEntryObj.getIntValue("step");
				}
			}
			//数据对比
			if(databaseStep>0 && databaseStep == newStep) {
				updateStepForSortItems(id, databaseStep);
			}
		}
	}

	@Override
	protected BatchSaveType getBatchSaveType() {
		// Selects the SAVE batch mode of the base class for code rules.
		return BatchSaveType.SAVE;
	}

	/**
	 * 更新bos_coderule_maxserial中每一个编码方案下sortItemValue分组的下一个流水号记录从第几步开始
	 * @param codeRuleId
	 * @param newStep
	 */
	private void updateStepForSortItems(String codeRuleId, Integer newStep) {
		// Loads only the sortitemvalue column of each max-serial row for this rule and makes one
		// updateStep call per row; if there are no rows, nothing is called.
		QFilter qf = new QFilter("coderuleid", "=", codeRuleId);
		DynamicObject[] codeRuleMaxSerial = BusinessDataServiceHelper.load("bos_coderule_maxserial",
				"sortitemvalue", new QFilter[] {qf});
		for (DynamicObject maxSerial : codeRuleMaxSerial) {
			String sortItemValue = maxSerial.getString("sortitemvalue");
			//编码规则调用
			CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance();
			codeRuleSigner.updateStep(codeRuleId, sortItemValue, newStep);
		}
	}

	/**
	 * Attribute type compared against each rule entry to pick the entry whose step is read.
	 */
	private static final String CODE_RULE_TYPE_SEQ = "16";
	private static final String CHECKRIGHT_APPID = "18XR3MJ0W0ET";
}
