/*
 * Calls another environment's open APIs over HTTP on behalf of the data-transfer features.
 * transfer and getDestAccountData first run doLogin, which posts to getAppToken and then uses that
 * token in getAccessToken; they then append the resulting access token to the target URL and post
 * a JSON body. doPostByHttpClient and doGetByHttpClient open a fresh client per request, picking
 * SSLClient for https addresses, and turn every failure into a RiccBizException.
 * getDestDataCenterList and getDestDataCenterStr read the remote data center list through GET.
 * createViewForApi builds a form view for web API use, and invokeRiccServiceByAppId dispatches
 * calls to another app's service factory.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * 调用目标环境开放接口的工具方法
 *
 */

public class ApiUtil {

    private ApiUtil() {
    }

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ApiUtil.class);

    /**
     * appId
     */
    private static final String APPID = "ricc";

    /**
     * 数据传输接口
     */
    private static final String API_TRANSFER = "transfer";

    /**
     * Key read from the data object of the getAppToken response.
     */
    private static final String APP_TOKEN = "app_token";

    /**
     * Used both as the query-string parameter name on calls made after login and as the key read
     * from the login response's data object.
     */
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * Factory class name handed to DispatchService.invoke together with the service and method
     * names.
     */
    public static final String RICC_SERVICE_FACTORY = "kd.bamp.ricc.servicehelper.ServiceFactory";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=UTF-8";

    /**
     * 数据传输接口
     * POST请求
     */
    public static String transfer(Map<String, String> data, Map<String, Object> loginParam) {
        // Every call logs in again, so each transfer makes two token requests before the payload
        // is posted.
        String accessToken = doLogin(loginParam);
        //数据传输接口的url
        String url = loginParam.get("evnurl") + "/kapi/app/" + APPID + "/" + API_TRANSFER + "?" + ACCESS_TOKEN + "=" + accessToken;

        // Writes into the caller's map, so the map passed in carries apiName afterwards.
        data.put("apiName", API_TRANSFER);
        String jsonStr = JSON.toJSONString(data);

        //发送post请求
        return doPostByHttpClient(url, jsonStr);
    }

    public static String getDestAccountData(Map<String, Object> data, Map<String, Object> loginParam, String type) {
        String accessToken = doLogin(loginParam);


        data.put("bizType", type);
        // bizType is added to the caller's map before serialising, so the remote side receives the
        // type inside the same JSON body.
        String url = loginParam.get("evnurl") + "/kapi/v2/" + APPID + "/openApi/dataCompare/getTargetData?" +  ACCESS_TOKEN + "=" + accessToken;
        String jsonStr = JSON.toJSONString(data);

        return doPostByHttpClient(url, jsonStr);
    }



    /**
     * loginParam must provide evnurl, accountId, appsecuret and targetdatacenteruser as strings;
     * each cast fails on any other type.
     */
    public static String doLogin(Map<String, Object> loginParam) {

        String phoneNumber = (String) loginParam.get("targetdatacenteruser");
        String number = (String) loginParam.get("accountId");
        String evnurl = (String) loginParam.get("evnurl");
        String appsecuret = (String) loginParam.get("appsecuret");
        Map<String, Object> mapAppToken = getAppToken(number, evnurl, appsecuret);
        // getAppToken has already thrown unless state equalled success, so the data object is only
        // read after a successful reply.
        String appToken = (String) ((Map<String, Object>) mapAppToken.get("data")).get(APP_TOKEN);
        Map<String, Object> mapUserToken = getAccessToken(phoneNumber, number, evnurl, appToken);
        return (String) ((Map<String, Object>) mapUserToken.get("data")).get(ACCESS_TOKEN);
    }

    /**
     * @param phoneNumber 手机号
     * @param number      目标账套id
     * @param evnurl      环境地址
     * @param appToken    appToken
     * @return 根据参数获取UserToken
     */
    public static Map<String, Object> getAccessToken(String phoneNumber, String number, String evnurl, String appToken) {

        String url = evnurl + "/api/login.do";
        Map<String, String> param = new HashMap<>(5);
        param.put("user", phoneNumber);
        param.put("apptoken", appToken);
        param.put("accountId", number);
        // The user is identified by phone number, which is why the callers resolve a phone before
        // logging in.
        param.put("usertype", "Mobile");
        String data = JSON.toJSONString(param);

        String response = doPostByHttpClient(url, data);

        Map<String, Object> mapUserToken = JSON.parseObject(response, Map.class);
        // Any reply whose state is not exactly "success" aborts with the remote errorMsg placed in
        // the message.
        if (!StringUtils.equals((String) mapUserToken.get("state"), "success")) {
            logger.info("获取access_token失败！" + url);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取accessToken失败：%s",
                    "ApiUtil_21", "sys-ricc-common",
                    new Object[0]), mapUserToken.get("errorMsg")));
        }

        return mapUserToken;


    }

    public static Map<String, Object> getAppToken(String accountId, String evnUrl, String appSecuret) {
        String url = evnUrl + "/api/getAppToken.do";
        Map<String, String> param = new HashMap<>(5);
        param.put("appId", APPID);
        param.put("appSecuret", appSecuret);
        param.put("accountId", accountId);
        // The language is fixed rather than taken from the current user.
        param.put("language", "zh_CN");
        String data = JSON.toJSONString(param);
        String response = doPostByHttpClient(url, data);
        Map<String, Object> mapAppToken = JSON.parseObject(response, Map.class);
        if (!StringUtils.equals((String) mapAppToken.get("state"), "success")) {
            logger.info("获取app_token失败！" + url);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取appToken失败：%s",
                    "ApiUtil_22", "sys-ricc-common",
                    new Object[0]), mapAppToken.get("errorMsg")));
        }
        return mapAppToken;
    }

    /**
     * @param url  请求链接
     * @param data 请求参数
     * @return 根据url和data通过post请求返回结果
     */
    public static String doPostByHttpClient(String url, String data) {
        try (CloseableHttpClient client = url.toLowerCase(Locale.ENGLISH).startsWith("https://") ? new SSLClient() : HttpClients.createDefault()) {
            HttpPost httpPost = buildHttpPost(url);

            httpPost.addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8);
            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("text/json");
            se.setContentEncoding(new BasicHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8));
            httpPost.setEntity(se);
            CloseableHttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success; any other status, including other 2xx codes, raises an
            // error.
            if (statusCode != 200) {
                String outUrl = url;
                // The URL is cut just before the token parameter, so
                // "host/kapi/app/ricc/transfer?access_token=abc" is reported as
                // "host/kapi/app/ricc/transfer?" and the token stays out of the message.
                int index = url.indexOf("access_token");
                if (index != -1) {
                    outUrl = url.substring(0, index);
                }
                throw new RiccBizException(String.format(ResManager.loadKDString("%n连接目标苍穹服务器发生错误: %n%1$s%n 访问地址：%2$s",
                        "ApiUtil_23", "sys-ricc-common",
                        new Object[0]), response, outUrl));
            }
            return EntityUtils.toString(response.getEntity());
        } catch (RiccBizException e) {
            // Rethrown as it is, so the status error above is not wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new RiccBizException(
                    String.format(ResManager.loadKDString("连接目标苍穹服务器发生异常：%s", "ApiUtil_24", "sys-ricc-common",
                            new Object[0]), e.getMessage()),
                    e);
        }
    }

    private static HttpPost buildHttpPost(String url) {
        return new HttpPost(url);
    }

    public static String doGetByHttpClient(String url) {
        try (CloseableHttpClient client = url.toLowerCase(Locale.ENGLISH).startsWith("https://") ? new SSLClient() : HttpClients.createDefault()) {
            URIBuilder uriBuilder = new URIBuilder(url);

            // Connecting, waiting for a pooled connection and reading the socket are each limited
            // to 10000 ms.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(10000)    //10s
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(10000)
                    .build();


            HttpUriRequest httpGet = RequestBuilder.get(uriBuilder.build())
                    .setConfig(requestConfig)
                    .addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8).build();


            HttpResponse response = client.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                // The error thrown after this log is itself caught by the final catch block, so
                // callers see the no-data-center message with this exception as its cause.
                logger.error(EntityUtils.toString(response.getEntity()));
                throw new RiccBizException(String.format(ResManager.loadKDString("连接服务器发生错误！错误代码为%s",
                        "ApiUtil_25", "sys-ricc-common",
                        new Object[0]), statusCode));
            }
            return EntityUtils.toString(response.getEntity());
        } catch (ConnectException e) {
            logger.error("网络连接超时，请检查录入的环境地址是否正确，或联系管理员检查当前环境与目标环境网络连接是否正常。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("网络连接超时，请检查录入的环境地址是否正确，或联系管理员检查当前环境与目标环境网络连接是否正常。%s",
                    "ApiUtil_29", "sys-ricc-common",
                    new Object[0]), getEvnUrlMessage()), e);
        } catch (UnknownHostException | URISyntaxException e) {
            logger.error("不正确的目标环境地址，请输入正确的目标环境地址。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("不正确的目标环境地址，请输入正确的目标环境地址。%s",
                    "ApiUtil_30", "sys-ricc-common",
                    new Object[0]), getEvnUrlMessage()), e);
        } catch (Exception e) {
            logger.error("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。%s",
                    "ApiUtil_31", "sys-ricc-common",
                    new Object[0]), getEvnUrlMessage()), e);
        }
    }


    /**
     * 返回环境地址录入的参考提示
     */
    private static String getEvnUrlMessage() {
        return ResManager.loadKDString("环境地址的录入请参考社区文档：\nhttps://vip.kingdee.com/article/485100837476354048",
                "ApiUtil_32", "sys-ricc-common",
                new Object[0]);
    }

    /**
     * 获取api的view
     */
    public static IFormView createViewForApi(String formId, String app) {
        Map<String, Object> openParameter = new HashMap<>(8);
        openParameter.put("formId", formId);
        openParameter.put("type", "bos_dynamicform");
        openParameter.put("billFormId", "bos_dynamicform");
        openParameter.put("linkQueryPkIds", new ArrayList<>());
        openParameter.put("linkQueryPkIdIntervals", new ArrayList<>());
        openParameter.put("pkId", "");
        // Opens in view status, with empty link-query id lists and an empty pkId, so no existing
        // record is loaded.
        openParameter.put("Status","VIEW");
        openParameter.put("app", app);
        BillShowParameter billShowParameter = new BillShowParameter();
        BillViewForWebApi formView = (BillViewForWebApi) billShowParameter.createViewForWebApi();
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        //以数据包实体作为视图的表单配置
        FormConfig formConfig = new FormConfig();
        // The entity type is always ricc_datapacket, whatever formId the caller passes.
        formConfig.setEntityTypeId("ricc_datapacket");
        formShowParameter.setFormConfig(formConfig);
        formView.initialize(formShowParameter);
        return formView;
    }

    public static IFormView createViewForApi() {
        // Convenience overload: packet form under the bos app.
        return createViewForApi("ricc_datapacket", "bos");
    }

    public static Object invokeRiccServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        // The DispatchService is looked up per call by app id, so the target app decides which
        // implementation serves the request.
        DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, appId);
        return dispatchService.invoke(RICC_SERVICE_FACTORY, serviceName, methodName, params);
    }

    public static List<JSONObject> getDestDataCenterList(String evnUrl) {
        List<JSONObject> retList = null;
        String url = evnUrl + "/auth/getAllDatacenters.do";
        String response = doGetByHttpClient(url);
        try {
            retList = JSON.parseObject(response, List.class);
        } catch (Exception e) {
            logger.error("获取目标数据中心账套失败,请检查录入的环境地址是否正确或环境是否服务异常。" + url, e);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取目标数据中心账套失败,请检查录入的环境地址是否正确或环境是否服务异常。%s",
                    "ApiUtil_26", "sys-ricc-common",
                    new Object[0]), getEvnUrlMessage()), e);
        }

        // One entry with a blank accountId rejects the whole list; an empty list passes and is
        // returned as is.
        for (JSONObject ret : retList) {
            String accountId = ret.getString("accountId");
            if (StringUtils.isBlank(accountId)) {
                logger.error("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。" + url);
                throw new RiccBizException(String.format(ResManager.loadKDString("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。%s",
                        "ApiUtil_31", "sys-ricc-common",
                        new Object[0]), getEvnUrlMessage()));
            }
        }

        return retList;
    }

    public static String getDestDataCenterStr(String evnUrl) {
        List<JSONObject> dataCenterList = getDestDataCenterList(evnUrl);
        StringBuilder stringBuilder = new StringBuilder();
        // Text layout: the address followed by a heading, a column header, then one
        // "accountId---------accountName" line per data center.
        stringBuilder.append(evnUrl);
        stringBuilder.append(ResManager.loadKDString("环境数据中心信息\n","ApiUtil_27", "sys-ricc-common",
                new Object[0]));
        stringBuilder.append(ResManager.loadKDString("数据中心id---------数据中心名称\n","ApiUtil_28", "sys-ricc-common",
                new Object[0]));
        for (JSONObject oneCeneter : dataCenterList) {
            stringBuilder.append(oneCeneter.getString("accountId"));
            stringBuilder.append("---------");
            stringBuilder.append(oneCeneter.getString("accountName"));
            stringBuilder.append('\n');
        }

        return stringBuilder.toString();
    }

}
