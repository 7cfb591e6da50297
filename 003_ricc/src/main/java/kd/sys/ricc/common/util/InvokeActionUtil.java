/*
 * Calls a form's batchInvokeAction in another app through the BOS dispatch service, then pulls out
 * the page id of the form that the call opened. getPageIdByAppId first walks the parsed response
 * and, if that finds nothing, falls back to a regex over the raw text. When neither finds a page
 * id, callers get an empty string rather than an exception.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;

/**
 * 工具类防止实例化
 *
 */
public class InvokeActionUtil {

    private static final Log logger = LogFactory.getLog(InvokeActionUtil.class);
    /**
     * Lazily captures the text between the quotes after a pageId key: for example,
     * ...,"pageId":"abc"} gives abc. Because of the leading comma, a pageId that is the first key
     * of an object is not matched.
     */
    private static final Pattern PAGEID_PATTERN = Pattern.compile(",\"pageId\":\"(.+?)\"");

    private InvokeActionUtil() {
    }

    /**
     * 通过appId调用invokeAction接口
     * @param appId 应用id
     * @param currentPageId 关联页面pageId
     * @param params 调用参数
     * @return 返回结果字符串回调
     */
    public static String invokeActionByAppId(String appId, String currentPageId, String params) {
        return DispatchServiceHelper.invokeBOSServiceByAppId(appId, "FormService", "batchInvokeAction",
                new Object[]{currentPageId, params}).toString();
    }

    /**
     * 通过appId调用invokeAction接口
     *
     * @param appId         应用id
     * @param currentPageId 关联页面pageId
     * @param params        调用参数
     * @return 返回生成的动态pageId
     */
    public static String getPageIdByAppId(String appId, String currentPageId, String params) {
        String pageId = "";
        String callBackArg = invokeActionByAppId(appId, currentPageId, params);
        // Parses the response as a JSON array of objects, each holding its argument list under the
        // key p.
        List<Map<Object, ArrayList<Object>>> results = (List<Map<Object, ArrayList<Object>>>) SerializationUtils.fromJsonString(callBackArg, List.class);
        for (int i = 0; i < results.size(); i++) {
            ArrayList result = results.get(i).get("p");
            // 在参数列表中查找含有 pageId 的 Map，取最后一个
            for (int j = 0; j < result.size(); j++) {
                if (result.get(j) instanceof Map) {
                    Map<String, String> map = (Map<String, String>) result.get(j);
                    String pageIdStr = map.get("pageId");
                    if (pageIdStr != null) {
                        pageId = pageIdStr;
                    }
                }
            }
        }
        // 若直接获取不到 pageId，通过正则去取确保回调不影响后续代码执行
        if (StringUtils.isBlank(pageId)) {
            Matcher m = PAGEID_PATTERN.matcher(callBackArg);
            if (m.find()) {
                pageId = m.group(1);
            }
        }
        // Logs the raw response only when both strategies fail; the blank value is still returned
        // to the caller.
        if (pageId == null || "".equals(pageId.trim())) {
            logger.error(callBackArg);
        }
        return pageId;
    }

}
