/*
 * Exports and imports organization records as zipped JSON packets. On export, the chosen rows (or
 * every row matching the custom filters) are split into batches of 1000. Each batch is loaded with
 * its importable fields, its structure entries are trimmed by view, and it is written as one JSON
 * file before the local directory is zipped. On import, permissions are checked, then each zip
 * entry is parsed as a list of org maps and turned into OrgParam objects, which are submitted
 * together for that entry. Two pieces of state span all entries: an org-number-to-original-id map
 * and the instance-level pattern cache, which is reset at the start of every import.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.D;

/**
 * 组织一键打包实现。
 */
public class OrgImpl implements ISubDataPacket {
	private static final Log logger = LogFactory.getLog(OrgImpl.class);
	// 批大小，一批1000条组织数据为一个文件
	private static final int BATCH_SIZE = 1000;

	private static final String STRUCTURE = "structure";
	private static final String VIEW_PARENT = "viewparent";
	/**
	 * View id checked by the two structure filters: bos_adminorg keeps only entries with this view
	 * id, and bos_org drops them.
	 */
	private static final long SCHEMA_ADMIN_ORG_ID = 1L;

	/**
	 * Cache from org pattern number to pattern id, filled lazily by getPattern; it lives on the
	 * instance, so importPacket clears it before each run.
	 */
	private Map<String, Long> patternNumberMap;

	/**
	 * An empty selection means a full export driven by the custom filters. The method stops and
	 * reports failure on null input, when nothing is found, or on the first file write error.
	 */
	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		// 1.参数判断
		if (null == sdpInputParams) {
			sdpOutputParams.append(ResManager.loadKDString("输入参数有误，请确认是否勾选数据。", "OrgImpl_0", 
					"sys-ricc-business",new Object[0]));
			return sdpOutputParams;
		}
		ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
		Map<String, Object> customParam = sdpInputParams.getParam();
		String entityName = (String) customParam.get("entityname");
		String entityNumber = (String) customParam.get("entitynumber");
		boolean isAllExport = false;
		// 2.获取组织打包导出数据，是否全量导出
		if (selectRows.isEmpty()) {
			logger.info("组织一键打包导出数据开始");
			String filters = this.getFilters(customParam);
			selectRows = CommonQuery.getAllSelectDatas(entityNumber, filters);
			isAllExport = true;
		}
		// Reached either with an empty explicit selection or after a full query that found no
		// rows.
		if (selectRows.isEmpty()) {
			sdpOutputParams.append(ResManager.loadKDString("暂无可导出数据。\n", "OrgImpl_8", 
					"sys-ricc-business",new Object[0]));
			sdpOutputParams.setSuccess(false);
			return sdpOutputParams;
		}
		int totalSize = selectRows.size();
		logger.info("组织导出数据，总数：" + totalSize);
		// 3.执行进度控制，处理导出完成数量百分比
		AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
		// Export uses the same importable-field set as import, so the JSON carries only fields the
		// import side can set again.
		Set<String> canExportFieldsSet = this.getCanImportFields(entityNumber);
		String canExportFields = String.join(",", canExportFieldsSet);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		int completeNum = 0;
		// 4.将导出数据分批次导出
		List<List<ListSelectedRow>> spitBatchList = BatchSplitUtil.splitBatch(selectRows, BATCH_SIZE);
		for (int i = 0; i < spitBatchList.size(); i++) {
			List<ListSelectedRow> oneBatchList = spitBatchList.get(i);
			String oneBatchOrgString = this.getOneBatchOrgString(oneBatchList, entityType, canExportFields);
			// The batch index prefix keeps file names distinct even if two batches are written
			// within the same millisecond.
			String filename = i + "_" + System.currentTimeMillis()
					+ ".json";
			String fullFilePath = sdpInputParams.getLocalPath() + File.separator + filename;
			try {
				logger.info("组织导出数据,本地文件地址：" + fullFilePath);
				FileUtils.writeStr2File(fullFilePath, oneBatchOrgString);
			} catch (Exception e) {
				logger.error("组织导出数据写入文件出错。", e);
				sdpOutputParams.append(
						String.format(ResManager.loadKDString("组织导出数据写入文件出错，文件名：%1$s %2$s\n", "OrgImpl_9", 
								"sys-ricc-business",new Object[0]), filename, e.getMessage()),
						e);
				sdpOutputParams.setSuccess(false);
				// Returning here leaves earlier batch files in the local path and produces no zip.
				return sdpOutputParams;
			}
			// Progress is reported in rows, not batches, so the last step for 2500 rows reports
			// 2500 of 2500.
			completeNum = completeNum + oneBatchList.size();
			// 更新导出完成数量进度
			ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, completeNum);
		}
		// Zips the whole local directory, so any other files already there are packed as well.
		String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
		sdpOutputParams.setExportFilePath(zipName);
		// 非全量导出，生成选择数据清单
		if (!isAllExport) {
			StringBuilder selectedInfo = new StringBuilder();
			selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
			for (int j = 0; j < selectRows.size(); j++) {
				selectedInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", j + 1, selectRows.get(j).getNumber(),
						selectRows.get(j).getName()));
			}
			sdpOutputParams.setSelectedInfo(selectedInfo.toString());
		}
		sdpOutputParams.setSuccess(true);
		return sdpOutputParams;
	}

	/**
	 * Returns the filters string nested under "custparam", or null when that entry is absent or is
	 * not a map.
	 */
	@SuppressWarnings("unchecked")
	private String getFilters(Map<String, Object> custParam) {
		Object custParamObject = custParam.get("custparam");
		String filters = null;
		if (custParamObject instanceof Map) {
			Map<String, Object> param = (Map<String, Object>) custParamObject;
			filters = (String) param.get("filters");
		}
		return filters;
	}

	/**
	 * Needs "guideInfo" in the parameters to read the form id, name and app id. Counts are
	 * returned even after a parse error, and overall success means no error text was collected.
	 */
	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		// 权限校验。先获取表单标识、数据名称
		Map<String, Object> param = sdpInputParams.getParam();
		DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
		String formId = guideInfo.getString("page.number");
		String entityName = guideInfo.getString("name");
		String appId = guideInfo.getString("page.bizappid");
		boolean hashPermissions = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId,
				formId, entityName, sdpOutputParams, 
				"47150e89000000ac", "0=KX5+QVF5+R");
		if (!hashPermissions) {
			// 有一项权限校验失败则导入失败
			sdpOutputParams.setSuccess(false);
			return sdpOutputParams;
		}
		// 组织形态每次导入重新加载，插件实例是共享的
		this.patternNumberMap = null;
		FileService fs = FileServiceFactory.getAttachmentFileService();
		String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
		// 文件地址校验处理
		fileUrl = CommonUtil.checkUrl(fileUrl);
		if (!fs.exists(fileUrl)) {
			// 文件不存在。
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(
					String.format(
							ResManager.loadKDString("根据地址%s没有获取到有效的文件。", "OrgImpl_3", 
									"sys-ricc-business",new Object[0]),
							fileUrl));
			return sdpOutputParams;
		}
		// The sub entity type holds only the importable fields, which limits what setPropertyMap
		// copies onto each OrgParam.
		Set<String> select = this.getCanImportFields(formId);
		DynamicObjectType entityType = EntityMetadataCache.getSubDataEntityType(formId, select);
		int successCount = 0;
		int totalCount = 0;
		// 导入时，key为组织编码，value为导入前的组织id
		Map<String, Long> importOrgNumberMap = new HashMap<>(16);
		try (InputStream inputStream = fs.getInputStream(fileUrl);
				ZipInputStream zipInputStream = new ZipInputStream(inputStream);) {
			ZipEntry entry;
			// 读取Zip文件中的每个Zip条目
			while ((entry = zipInputStream.getNextEntry()) != null) {
				// Reads the rest of the current entry from the zip stream; each entry is expected
				// to be a JSON array of org maps.
				String fileStr = FileUtils.inputStreamToString(zipInputStream);
				List<Map<String, Object>> orgList = JSON.parseObject(fileStr,
						new TypeReference<List<Map<String, Object>>>() {
						});
				// Numbers are recorded before this entry is imported, so a parent may sit in the
				// same file or an earlier one; orgs from later entries are not known yet.
				this.setImportOrgNumberMap(orgList, importOrgNumberMap);
				logger.info("开始导入组织，文件名: " + entry.getName());
				// Counts every parsed row, so rows that fail validation or the service call end up
				// in failedCount.
				totalCount += orgList.size();
				successCount += this.importOrg(entityType, orgList, importOrgNumberMap, sdpOutputParams);
			}
		} catch (IOException e) {
			logger.error("OrgImpl.importPacket()导入组织文件解析异常。", e);
			sdpOutputParams.setSuccess(false);
			sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
		}
		// 统一使用successCount和failedCount返回数据量
		Map<String, Object> params = new HashMap<>(2);
		params.put("successCount", successCount);
		params.put("failedCount", totalCount - successCount);
		sdpOutputParams.setParam(params);
		// One failed org marks the whole import unsuccessful. For example, 10 rows with 9 saved
		// give successCount 9, failedCount 1 and success false.
		boolean success = sdpOutputParams.getError().length() <= 0;
		sdpOutputParams.setSuccess(success);
		return sdpOutputParams;
	}

	/**
	 * Loads the batch by primary key, ordered by the structure entry's long number, and converts
	 * each object to a map through DynamicObjectUtil.
	 */
	private String getOneBatchOrgString(List<ListSelectedRow> oneBatchList, MainEntityType entityType,
			String canExportFields) {
		Object[] ids = new Object[oneBatchList.size()];
		for (int j = 0; j < oneBatchList.size(); j++) {
			ids[j] = oneBatchList.get(j).getPrimaryKeyValue();
		}
		QFilter qFilters = new QFilter("id", "in", ids);
		DynamicObject[] orgObjects = BusinessDataServiceHelper.load(entityType.getName(), canExportFields,
				qFilters.toArray(), "structure.longnumber");
		this.filterBeforeOrgToStr(entityType.getName(), orgObjects);
		// The default property map built from the first object's type is reused for every object
		// in the batch.
		DataEntityPropertyCollection properties = orgObjects[0].getDynamicObjectType().getProperties();
		Map<String, Object> propertyMap = DynamicObjectUtil.getDefaultPropertyMap(properties);
		List<Map<String, Object>> orgMapData = new ArrayList<>(orgObjects.length);
		for (DynamicObject orgObject : orgObjects) {
			Map<String, Object> orgDataMap = DynamicObjectUtil.object2Map(orgObject, propertyMap);
			orgMapData.add(orgDataMap);
		}
		return JSON.toJSONString(orgMapData);
	}

	/**
	 * Only the two org entity numbers are filtered; any other entity is exported with all its
	 * structure entries.
	 */
	private void filterBeforeOrgToStr(String entityNumber, DynamicObject[] orgObjects) {
		if ("bos_adminorg".equals(entityNumber)) {
			adminOrgFilter(orgObjects);
		} else if ("bos_org".equals(entityNumber)) {
			orgUnitFilter(orgObjects);
		}
	}

	/**
	 * 组织单元需要过滤掉的分录：行政组织视图及非基础维护视图的分录。
	 */
	private void orgUnitFilter(DynamicObject[] orgObjects) {
		// Entries with a null view are kept here, unlike in adminOrgFilter. A null map from
		// getNotBaseMaintainViewMap only disables the second condition.
		Map<String, DynamicObject> notBaseMaintainViewNumberMap = OrgUtils.getNotBaseMaintainViewMap();
		for (DynamicObject orgObj : orgObjects) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection(STRUCTURE);
			Iterator<DynamicObject> iterator = structureCol.iterator();
			while (iterator.hasNext()) {
				DynamicObject structureObj = iterator.next();
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (null == viewObj) {
					continue;
				}
				boolean isAdminOrg = viewObj.getLong("id") == SCHEMA_ADMIN_ORG_ID;
				boolean isNotBaseMaintainView = notBaseMaintainViewNumberMap != null
						&& notBaseMaintainViewNumberMap.containsKey(viewObj.getString("number"));
				if (isAdminOrg || isNotBaseMaintainView) {
					// Removing through the iterator avoids a concurrent modification error while
					// the structure collection is being walked.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 行政组织只保留行政组织视图的分录。
	 */
	private void adminOrgFilter(DynamicObject[] orgObjects) {
		// Any entry with no view, or with a view other than id 1, is removed.
		for (DynamicObject orgObj : orgObjects) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection(STRUCTURE);
			Iterator<DynamicObject> iterator = structureCol.iterator();
			while (iterator.hasNext()) {
				DynamicObject structureObj = iterator.next();
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (null == viewObj || SCHEMA_ADMIN_ORG_ID != viewObj.getLong("id")) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Queries existing orgs once per entry and validates every map. Failed maps add their message
	 * and are skipped. All valid params go to the service in one call, which then sets success and
	 * a message on each param.
	 */
	private int importOrg(DynamicObjectType entityType, List<Map<String, Object>> orgList,
			Map<String, Long> importOrgNumberMap, SdpOutputParams sdpOutputParams) {
		Map<String, DynamicObject> databaseOrgMap = this.getDatabaseOrgMap(entityType.getName(), orgList);
		List<OrgParam> orgParamList = new ArrayList<>(orgList.size());
		for (int i = 0; i < orgList.size(); i++) {
			Map<String, Object> orgMap = orgList.get(i);
			OrgParam orgParam = this.genOrgParam(entityType, orgMap, importOrgNumberMap, databaseOrgMap);
			if (Boolean.TRUE.equals(orgParam.isSuccess())) {
				orgParamList.add(orgParam);
			} else {
				sdpOutputParams.append(orgParam.getMsg());
			}
		}
		int successCount = 0;
		if (!orgParamList.isEmpty()) {
			OrgUnitServiceHelper.addOrUpdate(orgParamList);
			for (int i = 0; i < orgParamList.size(); i++) {
				OrgParam orgParam = orgParamList.get(i);
				if (Boolean.FALSE.equals(orgParam.isSuccess())) {
					// An update is reported by its current id; a new org is reported by the
					// original id it was imported with.
					long orgFid = orgParam.getId() > 0 ? orgParam.getId() : orgParam.getCustomOrgId();
					String error = String
							.format(ResManager.loadKDString(
									"组织单元内码%1$s，组织单元编码%2$s，调用组织单元服务失败，返回的错误：%3$s %n", "OrgImpl_4", 
									"sys-ricc-business",new Object[0]),
									orgFid, orgParam.getNumber(), orgParam.getMsg());
					sdpOutputParams.append(error);
				} else {
					successCount++;
				}
			}
		}
		return successCount;
	}

	/**
	 * 根据单个的组织JSON字符串，生成导入OrgParam对象。
	 *
	 * @param entityType 组织单元DynamicObjectType
	 * @param orgMap     组织转换后的json map
	 * @return 组织导入参数
	 */
	public OrgParam genOrgParam(DynamicObjectType entityType, Map<String, Object> orgMap,
			Map<String, Long> importOrgNumberMap, Map<String, DynamicObject> databaseOrgMap) {
		// Runs three steps in order (pattern, plain properties, views) and returns early once a
		// step has marked the param as failed.
		String number = D.s(orgMap.get("number"));
		long orgId = D.l(orgMap.get("id"));
		OrgParam orgParam = new OrgParam();
		orgParam.setNumber(number);
		@SuppressWarnings("unchecked")
		Map<String, Object> nameMap = (Map<String, Object>) orgMap.get("name");
		// Only the zh_CN value of the multilingual name is carried over.
		orgParam.setName(D.s(nameMap.get("zh_CN")));
		// Orgs are matched to existing ones by number alone, so a match becomes an update under
		// the local id.
		DynamicObject databaseOrg = databaseOrgMap.get(number);
		if (null != databaseOrg) {
			orgParam.setId(databaseOrg.getLong("id"));
		} else {
			// 新增时使用导入前的组织id
			orgParam.setCustomOrgId(orgId);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> orgPatternMap = (Map<String, Object>) orgMap.get("orgpattern");
		// A missing pattern map or a blank pattern number yields 0 and no error; only an unknown
		// number fails.
		long orgPatternId = this.getPattern(orgPatternMap, orgParam);
		if (!orgParam.isSuccess()) {
			return orgParam;
		}
		orgParam.setOrgPatternId(orgPatternId);
		Map<String, Object> propertyMap = new HashMap<>(16);
		orgParam.setPropertyMap(propertyMap);
		this.setPropertyMap(orgParam, entityType, orgMap, propertyMap);
		if (!orgParam.isSuccess()) {
			return orgParam;
		}
		// Views are keyed by view number in sorted order; setOrgView fills this map.
		orgParam.setMultiViewMap(new TreeMap<>());
		this.setOrgView(orgParam, entityType, orgMap, importOrgNumberMap, databaseOrgMap);
		return orgParam;
	}

	private long getPattern(Map<String, Object> orgPatternMap, OrgParam orgParam) {
		// orgPatternMap可能为空
		if (null == orgPatternMap) {
			return 0L;
		}
		Object patternNumber = orgPatternMap.get("number");
		if (StringUtils.isEmpty(patternNumber.toString())) {
			return 0L;
		}
		// The pattern cache is loaded once per import and reused across every batch and entry of
		// it; numbers missing from it are looked up one by one and added.
		if (null == this.patternNumberMap || this.patternNumberMap.isEmpty()) {
			DynamicObject[] bosOrgPatterns = BusinessDataServiceHelper.load("bos_org_pattern",
					"id,number,name", null);
			this.patternNumberMap = new HashMap<>(16);
			for (DynamicObject bosOrgPattern : bosOrgPatterns) {
				this.patternNumberMap.put(bosOrgPattern.getString("number"),
						bosOrgPattern.getLong("id"));
			}
		}
		if (!this.patternNumberMap.containsKey(patternNumber)) {
			QFilter qFilter = new QFilter("number", "=", patternNumber);
			DynamicObject bosOrgPattern = BusinessDataServiceHelper.loadSingle("bos_org_pattern",
					"id,number,name", qFilter.toArray());
			// A number found neither in the cache nor by direct query fails this org but leaves
			// the cache unchanged.
			if (null == bosOrgPattern) {
				String errorMsg = String.format(ResManager.loadKDString(
						"在当前系统找不到编码为【%1$s】的组织形态。", "OrgImpl_5", 
						"sys-ricc-business",new Object[0]), patternNumber);
				this.setOrgParamMsg(orgParam, errorMsg);
				return 0L;
			} else {
				// Caching a found number means later orgs with the same pattern need no further
				// query.
				this.patternNumberMap.put(patternNumber.toString(), bosOrgPattern.getLong("id"));
			}
		}
		return this.patternNumberMap.get(patternNumber);
	}

	/**
	 * 设置组织错误信息。
	 *
	 * @param orgParam 组织参数
	 * @param errorMsg 错误信息
	 */
	private void setOrgParamMsg(OrgParam orgParam, String errorMsg) {
		// Messages accumulate, so an org failing in several places reports each reason in turn,
		// tagged with its local or original id.
		orgParam.setSuccess(false);
		long orgFid = orgParam.getId() > 0 ? orgParam.getId() : orgParam.getCustomOrgId();
		String error = String.format(ResManager.loadKDString(
				"组织单元内码%1$s，组织单元编码%2$s，导入失败，%3$s %n", "OrgImpl_6", 
				"sys-ricc-business",new Object[0]), orgFid, orgParam.getNumber(), errorMsg);
		String orgMsg = orgParam.getMsg();
		if (StringUtils.isEmpty(orgMsg)) {
			orgParam.setMsg(error);
		} else {
			orgParam.setMsg(orgMsg + error);
		}
	}

	/**
	 * Builds one OrgDutyView per structure entry. A parent found locally gives its local id; a
	 * parent inside the import gives its original id, which the service takes as a custom id. A
	 * parent found in neither place fails the org and skips its remaining views.
	 */
	public void setOrgView(OrgParam orgParam, DynamicObjectType entityType, 
			Map<String, Object> orgMap,
			Map<String, Long> importOrgNumberMap, 
			Map<String, DynamicObject> databaseOrgMap) {
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
		// Structure entries are copied using the entry's item type, so only fields declared on the
		// structure entry are mapped.
		DynamicObjectType structurePropertyType = ((EntryProp) entityType.getProperties().get(STRUCTURE))
				.getDynamicCollectionItemPropertyType();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> structures = (List<Map<String, Object>>) orgMap.get(STRUCTURE);
		for (Map<String, Object> structure : structures) {
			@SuppressWarnings("unchecked")
			Map<String, Object> view = (Map<String, Object>) structure.get("view");
			String viewNumber = D.s(view.get("number"));
			OrgDutyView orgDutyView = new OrgDutyView();
			@SuppressWarnings("unchecked")
			Map<String, Object> viewParent = (Map<String, Object>) structure.get(VIEW_PARENT);
			if (null != viewParent) {
				String viewParentNumber = D.s(viewParent.get("number"));
				DynamicObject databaseOrg = databaseOrgMap.get(viewParentNumber);
				if (null != databaseOrg) {
					orgDutyView.setParentId(databaseOrg.getLong("id"));
				} else {
					// 上级组织在本次导入数据中时，使用其导入前的组织id
					if (importOrgNumberMap.containsKey(viewParentNumber)) {
						// Takes the parent's original id from the "$id" field of the parent
						// reference in the JSON, not from importOrgNumberMap.
						long id = D.l(viewParent.get("$id"));
						orgDutyView.setParentId(id);
					} else {
						orgParam.setSuccess(false);
						@SuppressWarnings("unchecked")
						Map<String, String> viewNameMap = (Map<String, String>) viewParent
								.get("name");
						String viewParentName = viewNameMap.get("zh_CN");
						String msg = String.format(ResManager.loadKDString("当前环境找不到组织编码【%1$s】名称【%2$s】的上级组织，请先将上级组织导入当前环境。%n", "OrgImpl_7", 
								"sys-ricc-business",new Object[0]), viewParentNumber,
								viewParentName);
						this.setOrgParamMsg(orgParam, msg);
						return;
					}
				}
			}
			Map<String, Object> propertyMap = new HashMap<>(16);
			orgDutyView.setPropertyMap(propertyMap);
			// A property copy failure marks the org as failed, but the loop still goes on to its
			// remaining views.
			this.setPropertyMap(orgParam, structurePropertyType, structure, propertyMap);
			// If two entries share a view number, the later one replaces the earlier.
			multiViewMap.put(viewNumber, orgDutyView);
		}
	}

	/**
	 * The ignored keys cover identity, name, pattern and structure or view links, which are set
	 * separately on OrgParam or OrgDutyView. Errors are recorded on the param, not thrown.
	 */
	@SuppressWarnings("unchecked")
	private void setPropertyMap(OrgParam orgParam, DynamicObjectType entityType, 
			Map<String, Object> orgMap,
			Map<String, Object> propertyMap) {
		Set<String> propertiesIgnoreSet = new HashSet<>(16);
		propertiesIgnoreSet.add("id");
		propertiesIgnoreSet.add("masterid");
		propertiesIgnoreSet.add("number");
		propertiesIgnoreSet.add("name");
		propertiesIgnoreSet.add("orgpattern");
		propertiesIgnoreSet.add("orgpattern_id");
		propertiesIgnoreSet.add(STRUCTURE);
		propertiesIgnoreSet.add("view");
		propertiesIgnoreSet.add("view_id");
		propertiesIgnoreSet.add("vieworg");
		propertiesIgnoreSet.add(VIEW_PARENT);
		propertiesIgnoreSet.add("viewparent_id");
		propertiesIgnoreSet.add("multilanguagetext");
		try {
			DynamicObjectUtil.setMapValByPropertyVal(entityType, propertyMap, orgMap, propertiesIgnoreSet);
		} catch (Exception e) {
			logger.error("组织单元字段赋值出错。", e);
			String error = e.getMessage();
			this.setOrgParamMsg(orgParam, error);
		}
	}

	/**
	 * Gathers each org number and every parent number from its structure entries, then loads the
	 * matching local orgs with one "in" query keyed by number.
	 */
	private Map<String, DynamicObject> getDatabaseOrgMap(String formId, List<Map<String, Object>> orgList) {
		Set<String> numbers = new HashSet<>(orgList.size());
		// 收集组织编码及其上级组织编码，用于查询当前环境已有的组织
		for (int i = 0; i < orgList.size(); ++i) {
			Map<String, Object> orgMap = orgList.get(i);
			String number = orgMap.get("number").toString();
			numbers.add(number);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> structures = (List<Map<String, Object>>) orgMap.get(STRUCTURE);
			for (Map<String, Object> structure : structures) {
				@SuppressWarnings("unchecked")
				Map<String, Object> viewParent = (Map<String, Object>) structure.get(VIEW_PARENT);
				if (null != viewParent) {
					// Parent numbers are included so setOrgView can tell a locally existing parent
					// from one that only exists in the import.
					numbers.add(viewParent.get("number").toString());
				}
			}
		}
		QFilter qFilter = new QFilter("number", "in", numbers);
		DynamicObject[] dataBaseOrgObjects = BusinessDataServiceHelper.load(formId, "id,number,name",
				qFilter.toArray());
		// If two local rows share a number, the later one loaded wins.
		Map<String, DynamicObject> dataBaseOrgMap = new HashMap<>(dataBaseOrgObjects.length);
		for (DynamicObject dataBaseOrgObject : dataBaseOrgObjects) {
			dataBaseOrgMap.put(dataBaseOrgObject.getString("number"), dataBaseOrgObject);
		}
		return dataBaseOrgMap;
	}

	/**
	 * Maps each org number to its original id; a repeated number keeps the id from the last map
	 * seen.
	 */
	private void setImportOrgNumberMap(List<Map<String, Object>> orgList, 
			Map<String, Long> importOrgNumberMap) {
		for (int i = 0; i < orgList.size(); i++) {
			Map<String, Object> orgMap = orgList.get(i);
			String number = orgMap.get("number").toString();
			long orgId = D.l(orgMap.get("id"));
			importOrgNumberMap.put(number, orgId);
		}
	}

	/**
	 * Reads the entity's runtime metadata and keeps the keys of fields that have a non-blank field
	 * name and are marked importable.
	 */
	private Set<String> getCanImportFields(String entityFormId) {
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityFormId,
							MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> entityItems = entityMetadata.getItems();
		Set<String> itemSet = new HashSet<>(16);
		entityItems.stream().forEach((EntityItem<?> item) -> {
			if(item instanceof Field) {
				Field<?> f=(Field<?>)item;
				if (StringUtils.isNotBlank(f.getFieldName()) && f.getFeatures().isImportable()) {
					itemSet.add(item.getKey());
				}
				// Each field is also passed to PageChangeUtil with the same set, which may add
				// further keys to it.
				PageChangeUtil.getDateAndTimeRangeField(itemSet, item,f);
			}
			
		});
		return itemSet;
	}

}
