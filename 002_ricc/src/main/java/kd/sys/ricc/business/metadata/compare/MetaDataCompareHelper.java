/*
 * Builds a side-by-side comparison of form metadata from a source and a target in a form's entry
 * grid. A form's runtime info is loaded by number from cached bos_formmeta records, and its
 * extension records (type '2', with the form's id as parentid) are attached recursively, giving a
 * tree of RuntimeMetaInfo. buildMetaEntry walks two such trees together. It writes each pair into
 * an entry row and inserts a new row for each matched or one-sided extension, while setDiffStatus
 * flags differing rows and paints their cells red. The caller supplies the row for the top pair,
 * and all extension rows are created here.
 */
package kd.sys.ricc.business.metadata.compare;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.FormViewUtil;

public class MetaDataCompareHelper {
	/**
	 * Entry grid key used both when inserting extension rows and when applying the red cell
	 * styles.
	 */
	public static final String META_DATA_COMPARE_ENTRY = "metadatacompareentry";

	/**
	 * Boolean column set to true on a row and on its top-level row whenever a difference is found;
	 * nothing in this helper sets it back to false.
	 */
	private static final String HAS_DIFF = "hasdiff";

	/**
	 * Columns filled from the source side; the TAR_ columns below hold the same values for the
	 * target side.
	 */
	private static final String SRC_ID = "srcid";
	private static final String SRC_NUMBER = "srcnumber";
	private static final String SRC_NAME = "srcname";
	private static final String SRC_VERSION = "srcversion";
	private static final String SRC_MODIFY_TIME = "srcmodifytime";

	private static final String TAR_ID = "tarid";
	private static final String TAR_NUMBER = "tarnumber";
	private static final String TAR_NAME = "tarname";
	private static final String TAR_VERSION = "tarversion";
	private static final String TAR_MODIFY_TIME = "tarmodifytime";

	private static final String ISV = "isv";
	/**
	 * Per-side ISV columns; they take part in both the equality check and the red highlighting.
	 */
	private static final String TAR_ISV = "tarisv";
	private static final String SRC_ISV = "srcisv";

	private MetaDataCompareHelper() {

	}

	/**
	 * Returns null when the cached query finds no form with this number; otherwise returns the
	 * root info with its whole extension tree attached.
	 */
	public static RuntimeMetaInfo getRuntimeMetaInfoByNumber(String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		DynamicObject bosFormMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
				"id,number,name,isv,version,parentid,modifydate", qFilter.toArray());
		if (bosFormMeta == null) {
			return null;
		}
		RuntimeMetaInfo parentRuntimeMetaInfo = buildRuntimeMetaInfo(bosFormMeta);
		getExtendRuntimeMetaInfo(parentRuntimeMetaInfo);
		return parentRuntimeMetaInfo;
	}

	/**
	 * Works depth-first: each extension found is attached to its parent and then searched for its
	 * own extensions, so extensions of extensions are loaded to any depth. A null map from the
	 * cached query ends that branch.
	 */
	public static void getExtendRuntimeMetaInfo(RuntimeMetaInfo parentRuntimeMetaInfo) {
		String pid = parentRuntimeMetaInfo.getId();
		QFilter qFilter = new QFilter("parentid", "=", pid);
		qFilter.and(new QFilter("type", "=", '2'));
		Map<Object, DynamicObject> extendMetaMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
				"id,number,name,isv,version,parentid,modifydate", qFilter.toArray());
		if (extendMetaMap == null) {
			return;
		}
		Collection<DynamicObject> extendMetas = extendMetaMap.values();
		for (DynamicObject extendMeta : extendMetas) {
			RuntimeMetaInfo runtimeMetaInfo = buildRuntimeMetaInfo(extendMeta);
			parentRuntimeMetaInfo.addExtendMeta(runtimeMetaInfo);
			getExtendRuntimeMetaInfo(runtimeMetaInfo);
		}
	}

	/**
	 * Copies the seven selected columns as strings. The name is resolved to its value in the
	 * current locale, so the loaded object must carry name as a localized string.
	 */
	public static RuntimeMetaInfo buildRuntimeMetaInfo(DynamicObject bosFormMeta) {
		RuntimeMetaInfo runtimeMetaInfo = new RuntimeMetaInfo();
		runtimeMetaInfo.setId(bosFormMeta.getString("id"));
		runtimeMetaInfo.setNumber(bosFormMeta.getString("number"));
		runtimeMetaInfo.setName(bosFormMeta.getLocaleString("name").getLocaleValue());
		runtimeMetaInfo.setIsv(bosFormMeta.getString("isv"));
		runtimeMetaInfo.setVersion(bosFormMeta.getString("version"));
		runtimeMetaInfo.setModifyDate(bosFormMeta.getString("modifydate"));
		runtimeMetaInfo.setParentId(bosFormMeta.getString("parentid"));
		return runtimeMetaInfo;
	}

	/**
	 * Fills the row at insertIndex with one source/target pair, where either side may be null, and
	 * then recurses into their extensions. rowIndex is passed unchanged down the recursion, so it
	 * always names the top-level row, which receives the hasdiff flag for any nested difference.
	 */
	public static void buildMetaEntry(RuntimeMetaInfo srcRuntimeMetaInfo, RuntimeMetaInfo tarRuntimeMetaInfo,
			int rowIndex, int insertIndex, IFormView formView) {
		Map<String, RuntimeMetaInfo> srcExtendMeta = Collections.emptyMap();
		Map<String, RuntimeMetaInfo> tarExtendMeta = Collections.emptyMap();
		IDataModel model = formView.getModel();
		if (tarRuntimeMetaInfo != null) {
			model.setValue("number", tarRuntimeMetaInfo.getNumber(), insertIndex);
			model.setValue("name", tarRuntimeMetaInfo.getName(), insertIndex);
			model.setValue(TAR_ISV, tarRuntimeMetaInfo.getIsv(), insertIndex);
			model.setValue(TAR_ID, tarRuntimeMetaInfo.getId(), insertIndex);
			model.setValue(TAR_NUMBER, tarRuntimeMetaInfo.getNumber(), insertIndex);
			model.setValue(TAR_NAME, tarRuntimeMetaInfo.getName(), insertIndex);
			model.setValue(TAR_VERSION, tarRuntimeMetaInfo.getVersion(), insertIndex);
			model.setValue(TAR_MODIFY_TIME, tarRuntimeMetaInfo.getModifyDate(), insertIndex);
			tarExtendMeta = tarRuntimeMetaInfo.getExtendMeta();
		}
		// Target is written first and source second. The shared number and name columns therefore
		// show the source values when both sides exist, and fall back to the target when the
		// source is null.
		if (srcRuntimeMetaInfo != null) {
			model.setValue("number", srcRuntimeMetaInfo.getNumber(), insertIndex);
			model.setValue("name", srcRuntimeMetaInfo.getName(), insertIndex);
			model.setValue(SRC_ISV, srcRuntimeMetaInfo.getIsv(), insertIndex);
			model.setValue(SRC_ID, srcRuntimeMetaInfo.getId(), insertIndex);
			model.setValue(SRC_NUMBER, srcRuntimeMetaInfo.getNumber(), insertIndex);
			model.setValue(SRC_NAME, srcRuntimeMetaInfo.getName(), insertIndex);
			model.setValue(SRC_VERSION, srcRuntimeMetaInfo.getVersion(), insertIndex);
			model.setValue(SRC_MODIFY_TIME, srcRuntimeMetaInfo.getModifyDate(), insertIndex);
			srcExtendMeta = srcRuntimeMetaInfo.getExtendMeta();
		}
		setDiffStatus(srcRuntimeMetaInfo, tarRuntimeMetaInfo, rowIndex, insertIndex, formView);
		// When neither side has extensions, the row is a leaf and no child rows are inserted.
		if (srcExtendMeta.isEmpty() && tarExtendMeta.isEmpty()) {
			return;
		}
		Set<Map.Entry<String, RuntimeMetaInfo>> entries = srcExtendMeta.entrySet();
		for (Map.Entry<String, RuntimeMetaInfo> entry : entries) {
			String isv = entry.getKey();
			RuntimeMetaInfo srcExRuntimeMetaInfo = entry.getValue();
			// Extensions are paired by map key. Removing the match from the target map leaves the
			// later loop only target extensions with no source counterpart. For example, source
			// keys {a,b} and target keys {b,c} give rows for (a,null), (b,b) and then (null,c).
			RuntimeMetaInfo tarExRuntimeMetaInfo = tarExtendMeta.remove(isv);
			// Each child row is inserted at the parent's insertIndex, and the row number returned
			// is where the child pair and its own extensions are written.
			int insertRowNum = model.insertEntryRow(META_DATA_COMPARE_ENTRY, insertIndex);
			buildMetaEntry(srcExRuntimeMetaInfo, tarExRuntimeMetaInfo, rowIndex, insertRowNum, formView);
		}
		if (tarExtendMeta.isEmpty()) {
			return;
		}
		Set<Map.Entry<String, RuntimeMetaInfo>> tarEntries = tarExtendMeta.entrySet();
		for (Map.Entry<String, RuntimeMetaInfo> tarEntry : tarEntries) {
			RuntimeMetaInfo tarExRuntimeMetaInfo = tarEntry.getValue();
			int insertRowNum = model.insertEntryRow(META_DATA_COMPARE_ENTRY, insertIndex);
			buildMetaEntry(null, tarExRuntimeMetaInfo, rowIndex, insertRowNum, formView);
		}
	}

	/**
	 * Does nothing when both sides are null. When only one side exists, hasdiff is set and all six
	 * columns of that side are painted red. When both exist, only id, number, version and isv are
	 * compared, and each mismatch paints that column on both sides, so name and modify time never
	 * count as differences.
	 */
	public static void setDiffStatus(RuntimeMetaInfo srcRuntimeMetaInfo, RuntimeMetaInfo tarRuntimeMetaInfo, int rowIndex,
			int insertIndex, IFormView formView) {
		if (srcRuntimeMetaInfo == null && tarRuntimeMetaInfo == null) {
			return;
		}
		List<CellStyle> cellStyles = new ArrayList<>(5);
		IDataModel model = formView.getModel();
		if (srcRuntimeMetaInfo == null && tarRuntimeMetaInfo != null) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(TAR_ID, insertIndex, cellStyles);
			buildDiffCellStyle(TAR_NUMBER, insertIndex, cellStyles);
			buildDiffCellStyle(TAR_NAME, insertIndex, cellStyles);
			buildDiffCellStyle(TAR_VERSION, insertIndex, cellStyles);
			buildDiffCellStyle(TAR_MODIFY_TIME, insertIndex, cellStyles);
			buildDiffCellStyle(TAR_ISV, insertIndex, cellStyles);
			FormViewUtil.setCellStyle(cellStyles, META_DATA_COMPARE_ENTRY, formView);
			return;
		}
		if (srcRuntimeMetaInfo != null && tarRuntimeMetaInfo == null) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(SRC_ID, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_NUMBER, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_NAME, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_VERSION, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_MODIFY_TIME, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_ISV, insertIndex, cellStyles);
			FormViewUtil.setCellStyle(cellStyles, META_DATA_COMPARE_ENTRY, formView);
			return;
		}
		// Both sides are non-null from here on, and each value is compared by calling equals on
		// the source value.
		if (!srcRuntimeMetaInfo.getId().equals(tarRuntimeMetaInfo.getId())) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(TAR_ID, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_ID, insertIndex, cellStyles);
		}
		if (!srcRuntimeMetaInfo.getNumber().equals(tarRuntimeMetaInfo.getNumber())) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(TAR_NUMBER, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_NUMBER, insertIndex, cellStyles);
		}
		if (!srcRuntimeMetaInfo.getVersion().equals(tarRuntimeMetaInfo.getVersion())) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(TAR_VERSION, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_VERSION, insertIndex, cellStyles);
		}
		if (!srcRuntimeMetaInfo.getIsv().equals(tarRuntimeMetaInfo.getIsv())) {
			model.setValue(HAS_DIFF, Boolean.TRUE, insertIndex);
			model.setValue(HAS_DIFF, Boolean.TRUE, rowIndex);
			buildDiffCellStyle(TAR_ISV, insertIndex, cellStyles);
			buildDiffCellStyle(SRC_ISV, insertIndex, cellStyles);
		}
		// Runs even when no field differed, in which case an empty style list is passed.
		FormViewUtil.setCellStyle(cellStyles, META_DATA_COMPARE_ENTRY, formView);
	}

	/**
	 * Appends a red foreground style for one field in one row. Callers collect these and apply the
	 * whole list with a single FormViewUtil.setCellStyle call.
	 */
	public static void buildDiffCellStyle(String key, int rowIndex, List<CellStyle> cellStyles) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setForeColor("red");
		cellStyle.setRow(rowIndex);
		cellStyle.setFieldKey(key);
		cellStyles.add(cellStyle);
	}

}
