/*
 * Collects import parameters in a dialog, checks that every field is filled, and returns the
 * values to the form that opened it. The opener may pass a serialized filter under the custom
 * parameter "vch_filter", which narrows the org picker's list. On confirm, the fields to check
 * come from the dialog's runtime form metadata, so the validated keys follow the form design
 * rather than a fixed list. The first empty field stops the confirm with a tip, and nothing is
 * returned.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.StringUtils;

public class VchtemplateImportParamsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

	private static final Log logger = LogFactory.getLog(VchtemplateImportParamsFormPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering "btnok" is what routes the confirm button to click(), and so to btnOkAction.
		this.addClickListeners(new String[]{"btnok"});
		OrgEdit orgEdit = this.getControl("org");
		// The plugin is only registered as the F7 listener on "org", so beforeF7Select acts on
		// that control alone.
		orgEdit.addBeforeF7SelectListener(this);
	}
	
	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt){
		String key = ((Control) evt.getSource()).getKey();
		if("btnok".equalsIgnoreCase(key)){
			btnOkAction();
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		Control sourceCtl = (Control) source;
		String key = sourceCtl.getKey();
		if("org".equals(key)){
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			ListFilterParameter filterParam = showParameter.getListFilterParameter();
			String vchFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("vch_filter");
			// With no "vch_filter" passed, the org list opens with only its default filters.
			if(StringUtils.isNotEmpty(vchFilterStr)){
				// The string must be in QFilter's serialized form; it is added to the list's
				// existing filters, so it narrows the choices rather than replacing them.
				QFilter qFilter = QFilter.fromSerializedString(vchFilterStr);
				filterParam.getQFilters().add(qFilter);
			}
		}
	}

	/**
	 * 确认按钮点击事件
	 */
	public void btnOkAction(){
		Map<String, Object> paramMap = new HashMap<>();
		Object fieldApVal = null;
		// 判断参数是否为空
		List<ControlAp<?>> items = this.getAllFields();
		// Only FieldAp items are checked, and their metadata order decides which empty field is
		// reported first.
		for(ControlAp<?> ap : items){
			if(ap instanceof FieldAp){
				fieldApVal = this.getModel().getValue(ap.getKey());
				// An empty String value is treated as not filled, whether it is the
				// interned literal or built at runtime.
				if(fieldApVal == null || "".equals(fieldApVal)){
					this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写字段【%s】", "VchtemplateImportParamsFormPlugin_0", "sys-ricc-business"), ap.getName()));
					return;
				}
				paramMap.put(ap.getKey(), fieldApVal);
				// For a reference field such as "org", the map ends with org set to the object's
				// id as a long and org_number set to its code.
				if(fieldApVal instanceof DynamicObject){
					DynamicObject dy = (DynamicObject) fieldApVal;
					paramMap.put(ap.getKey(), dy.getLong("id"));
					// 获取对象的编码
					String number = null;
					try {
						number = dy.getString("number");
					} catch (Exception e) {
						logger.error("获取对象的编码失败，key:" + ap.getKey(), e);
					}
					paramMap.put(ap.getKey() + "_number", number);
				}
			}
		}
		
		this.getView().returnDataToParent(paramMap);
		this.getView().close();
	}
	
	/**
	 * 获取模版下的字段
	 */
	private List<ControlAp<?>> getAllFields(){
		// The form metadata is found by the entity's name used as a form number, so the two must
		// match.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getView().getFormShowParameter().getFormId());
		final FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> items = taskMeta.getItems();
		return items;
	}

}
