/*
 * Fills default values on a migration form and builds login parameters for a target data center
 * account. setDefaultCenterAndUser picks the data center from the current user's newest matching
 * log entry among enabled accounts, or the common default when there is no such log, and then
 * fills in the user phone for that center. setTransferControl reads the chosen center's evntype to
 * pick the transfer mode, so it only has an effect after a center is set. destAccountLoginParams
 * copies fields of one ricc_destaccount record into a parameter map.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.query.CommonQuery;

/**
 * 数据迁移工具类
 */
public class TransferUtil {
	
	
	/**
	 * Throwing here means the class cannot be instantiated, even through reflection.
	 */
	private TransferUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * 设置数据中心和账号默认值
	 * 
	 * @param view 
	 */
	public static void setDefaultCenterAndUser(IFormView view) {
		//默认数据中心
		Object targetDataCenter = view.getModel().getValue("targetdatacenter");
		// Defaults apply only when no center is chosen yet; an existing choice leaves both the
		// center and the user field untouched.
		if(targetDataCenter == null) {
			long dataCenter = getDataCenter();
			view.getModel().setValue("targetdatacenter", dataCenter);
			//默认迁移账号
			String phone = (String) view.getModel().getValue("targetdatacenteruser");
			// A phone the user already typed is kept; only an empty value is replaced with the
			// latest transfer user for the chosen center.
			if(StringUtils.isEmpty(phone)) {
				view.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(dataCenter));
			}
		}
	}
	
	/**
	 * 设置迁移控制
	 * 
	 * @param view 
	 */
	public static void setTransferControl(IFormView view) {
		DynamicObject targetDataCenter = (DynamicObject) view.getModel().getValue("targetdatacenter");
		if(targetDataCenter != null) {
			String evnType = (String) targetDataCenter.get("evntype");
			// An evntype of "4" gives transferandsyn, and any other value, including null, gives
			// transfer; nothing is set while no center is selected.
			if(StringUtils.equals(evnType, "4")) {
				view.getModel().setValue("transfercontrol", "transferandsyn");
			}else {
				view.getModel().setValue("transfercontrol", "transfer");
			}
		}
	}
		
	/**
	 * 获取数据中心
	 * 
	 * @return 
	 */
	private static long getDataCenter() {
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// Stays 0 when no data center is enabled, because then neither the log query nor the
		// default lookup runs.
		long dataCenter = 0L;
		QFilter logsFilter = new QFilter("creator.id", "=", currentUserId);
		// Only log entries whose optype is 1, 4 or 5 count toward the user's last used center.
		logsFilter.and(new QFilter("optype", "in", new String[] {"1","4","5"}));
		
		// 仅取可用的数据中心
		QFilter enableFilter = new QFilter("enable", "=", "1");
		List<Object> enableDataCenterIds = QueryServiceHelper.queryPrimaryKeys("ricc_destaccount", enableFilter.toArray(), null, -1);
		if(!enableDataCenterIds.isEmpty()) {
			logsFilter.and("targetdatacenter.id", "in", enableDataCenterIds);
			// Sorting by optime descending with a limit of 1 loads just the newest qualifying log
			// entry.
			DynamicObject[] logs = BusinessDataServiceHelper.load("ricc_log", "targetdatacenter", logsFilter.toArray(), "optime desc",1);
			if(logs != null && logs.length>0) {
				dataCenter = logs[0].getDynamicObject("targetdatacenter").getLong("id");
			}else {
				dataCenter = CommonQuery.getDefaultDataCenter();
			}
		}
		
		return dataCenter;
	}
	
	public static Map<String,Object> destAccountLoginParams(long id,String targetDataCenter){
		// Sized for the five keys put below.
		Map<String,Object> loginParams = new HashMap<>(5);
		boolean isExists = QueryServiceHelper.exists("ricc_destaccount", Long.valueOf(id));
		// A missing account yields an empty map, so callers must not assume the keys exist.
		if(!isExists) {
			return loginParams;
		}
		DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "ricc_destaccount");
		loginParams.put("evnurl", destAccount.getString("evnurl"));
		loginParams.put("appsecuret", destAccount.getString("appsecuret"));	
		// The second argument is stored under the targetdatacenteruser key, not read from the
		// account.
		loginParams.put("targetdatacenteruser", targetDataCenter);
		loginParams.put("accountId", destAccount.getString("number"));
		loginParams.put("evntype", destAccount.getString("evntype"));
		return loginParams;
	}
}
