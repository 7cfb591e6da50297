/*
 * After subscriptions are imported, reloads them and registers their event numbers in a
 * distributed cache in the workflow region. Event numbers are grouped by the text before their
 * first dot. Each group's numbers are added to one set, whose key joins the current account id,
 * ".evt.cacheEvent." and the group name.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

public class EventSubscriptionImpl extends JsonDataPacketImpl {

	@Override
	protected void afterBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams) {
		DynamicObject[] savedSubscriptions =  BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(EVT_SUBSCRIPTION));
		// Maps each group name to the event numbers that the loop further down adds to that
		// group's cached set.
		Map<String, List<String>> needCachedEvtNumMap = new HashMap<String, List<String>>(ids.size());
		for (DynamicObject subscription : savedSubscriptions) {
			//build cache data structrue
			String evtNumber = subscription.getString(EVENTNUMBER);
			String groupNumber;
			// Example: "wf.start.v2" goes to group "wf", while a number without a dot goes to
			// "defaultGroup".
			if (evtNumber.contains(".")) {
				groupNumber = evtNumber.split("\\.")[0];
			} else {
				groupNumber = "defaultGroup";
			}
			List<String> needRemovedEvent = needCachedEvtNumMap.get(groupNumber);
			if (needRemovedEvent == null) {
				needRemovedEvent = new ArrayList<String>();
				needCachedEvtNumMap.put(groupNumber, needRemovedEvent);
			}
			needRemovedEvent.add(evtNumber);
		}
		//add event numbers to the cached set of each group
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION_WF, new DistributeCacheHAPolicy());
		StringBuilder sb = new StringBuilder();
		// Key prefix: for example, account 100 gives "100.evt.cacheEvent", and the group is
		// appended after a further dot.
		sb.append(RequestContext.get().getAccountId()).append(".evt.").append(CACHE_EVENT);
		Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNumMap.entrySet();
		for (Map.Entry<String, List<String>> entry : entrySet) {
			String deleteKey = String.format("%s.%s", sb, entry.getKey());
			cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
		}
	}

	private static final String CACHE_EVENT = "cacheEvent";
	private static final String EVT_SUBSCRIPTION = "evt_subscription";
	private static final String EVENTNUMBER = "eventnumber";
	private static final String REGION_WF = "workflow";
}
