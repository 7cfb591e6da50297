/*
 * Keeps the message template cache in step with imported templates. Before the batch is saved,
 * each template that already exists is loaded, and the cache keys built from its stored type,
 * channel, scenes, entity and number are deleted. After the save, the templates are loaded again
 * and their content is written under keys built from the new values. Because deletion runs first,
 * keys for scenes or numbers that the import changed lose their old entries.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 消息模板导入后刷新模板缓存
 */
public class MsgTplImpl extends JsonDataPacketImpl {
	private static final Log logger = LogFactory.getLog(MsgTplImpl.class);
	private static final String NUMBER = "number";
	private static final String MSGTYPE = "msgtype";
	private static final String MSGCHANNEL = "msgchannel";
	private static final String MSGENTITY = "msgentity";
	private static final String MSGSCENE = "msgscene";
	private static final String MSGTEMPLATE = "msgtemplate";
	private static final String BIZPLUGIN = "bizPlugin";
	private static final String TPLCONTENT = "tplContent";
	private static final String MSG_TEMPLATE = "msg_template";

	@Override
	protected void beforeBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams)
	{
		// The old keys are read from the templates as they are stored before the save.
		forEachTemplate(ids, this::deleteCache);
	}

	@Override
	protected void afterBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams)
	{
		forEachTemplate(ids, this::updateCache);
	}

	private static void forEachTemplate(List<Object> ids, Consumer<DynamicObject> action)
	{
		// Loads the templates for the given ids in one call and hands each loaded template to the
		// action in array order.
		DynamicObject[] msgTpls = BusinessDataServiceHelper.load(ids.toArray(),
				MetadataServiceHelper.getDataEntityType(MSG_TEMPLATE));
		for (DynamicObject msgTpl : msgTpls) {
			action.accept(msgTpl);
		}
	}

	private void deleteCache(DynamicObject msgTpl)
	{
		// Only records marked as coming from the database have keys to remove; for any other
		// record nothing is deleted.
		boolean isModify = msgTpl.getDataEntityState().getFromDatabase();
		if (isModify)
		{
			// Scenes are stored comma-separated. Example: type t, channel c, scenes "a,b", entity
			// e and number n give three keys: (t,c,a,e), (t,c,b,e) and the key for n.
			String[] orginalScene = msgTpl.getString(MSGSCENE).split(",");
			String orginalChannel = msgTpl.getString(MSGCHANNEL);
			String orginalType = msgTpl.getString(MSGTYPE);
			String orginalEntity = msgTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
			List<String> cacheKeys = new ArrayList<>(orginalScene.length * 2);
			for (String s : orginalScene)
			{
				String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalType, orginalChannel, s, orginalEntity);
				cacheKeys.add(k);
			}
			String number = msgTpl.getString(NUMBER);
			if (StringUtils.isNotBlank(number))
			{
				String k = MsgServiceCacheHelper.getTemplateCacheKey(number);
				cacheKeys.add(k);
			}
			String[] deleteCacheKeys = cacheKeys.toArray(new String[0]);
			MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
			logger.info("修改状态下删除的key--" + Arrays.toString(deleteCacheKeys));
		}
	}

	private void updateCache(DynamicObject msgTpl)
	{
		String bizPlugin = msgTpl.getString(BIZPLUGIN);
		String entityNumber = msgTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
		String msgType = msgTpl.getString(MSGTYPE);
		String msgChannel = msgTpl.getString(MSGCHANNEL);
		String msgScene = msgTpl.getString(MSGSCENE);
		String templateNumber = msgTpl.getString(NUMBER);

		ILocaleString msgTplStr = msgTpl.getLocaleString(MSGTEMPLATE);
		ILocaleString tplContent = new LocaleString();
		tplContent.putAll(msgTplStr);
		// Copies every language of the template text and adds a "commonlang" entry holding the
		// text in the current language.
		tplContent.put("commonlang", msgTplStr.get(Lang.get().toString()));
		// The same JSON value, holding tplContent, bizPlugin and tplNumber, is stored under each
		// scene key and under the number key.
		Map<String, Object> cacheData = new HashMap<>(8);
		cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
		cacheData.put(BIZPLUGIN, bizPlugin);
		cacheData.put("tplNumber", templateNumber);
		String[] sceneArray = msgScene.split(",");
		for (String scene : sceneArray) {
			MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene,
					entityNumber, SerializationUtils.toJsonString(cacheData));
		}
		// A blank template number gets no number-keyed entry; deleteCache skips such a number as
		// well.
		if (StringUtils.isNotBlank(templateNumber)) {
			MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));
		}

	}
}
