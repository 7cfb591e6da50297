/*
 * Tests the data-compare API of a data center seeded from compare.json. Each test logs in with a
 * phone number and a fixed id, then checks the answers of the biz and batchdatacompare requests
 * and their error codes. The web servers are stopped after each test.
 */
package kd.sys.ricc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.WebServer;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;

class RiccDataCompareApiTest {

    @BeforeEach
    void start() {
        TestData.start("compare.json");
    }

    @AfterEach
    void stop() {
        WebServer.stopAll();
    }

    private static JSONObject ask(String phone, String bizType, Map<String, Object> data) {
        // The API returns a JSON string, which is parsed so the tests can read status, errorCode
        // and data.
        return JSON.parseObject(ApiUtil.getDestAccountData(data, TransferUtil.destAccountLoginParams(138000000000080001L, phone), bizType));
    }

    private static Map<String, Object> batch() {
        Map<String, Object> data = new HashMap<>();
        data.put("entitynumber", "bos_user");
        // The filter is sent serialized as text. It matches zhangsan and clerk, but
        // compareDataKeys holds only zhangsan, which is the only key the test expects back.
        data.put("qFilter", new QFilter("number", "in", List.of("zhangsan", "clerk")).toSerializedString());
        data.put("keyFieldsSet", List.of("number"));
        data.put("compareDataKeys", List.of("zhangsan"));
        return data;
    }

    private static Map<String, Object> biz(String keyName) {
        Map<String, Object> data = new HashMap<>();
        data.put("billNumber", "bos_user");
        data.put("idtype", "1");
        data.put("uniquekeytype", keyName);
        data.put("uniquekeyvalue", "zhangsan");
        return data;
    }

    @Test
    void bizReturnsTheRecordFoundByTheUniqueKey() {
        // Idtype 1 with unique key type number and value zhangsan finds the user whose Chinese
        // name is 张三.
        JSONObject answer = ask("13900000001", "biz", biz("number"));
        JSONObject record = JSON.parseArray(answer.getString("data")).getJSONObject(0);
        assertEquals("张三", record.getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void batchCompareReturnsTheMatchingRowsByKey() {
        JSONObject answer = ask("13900000001", "batchdatacompare", batch());
        JSONObject byKey = JSON.parseObject(answer.getString("data"));
        // The answer's data is keyed by the compared number, and each key holds an array of
        // matching rows.
        assertEquals(List.of("zhangsan"), List.copyOf(byKey.keySet()));
        assertEquals(91001L, byKey.getJSONArray("zhangsan").getJSONObject(0).getLongValue("id"));
    }

    @Test
    void errorsAreAnswered() {
        // The user with phone 13900000003 gets NoQueryPerm for both the batch and the biz request.
        JSONObject noPerm = ask("13900000003", "batchdatacompare", batch());
        assertFalse(noPerm.getBooleanValue("status"));
        assertEquals("NoQueryPerm", noPerm.getString("errorCode"));
        assertEquals("NoQueryPerm", ask("13900000003", "biz", biz("number")).getString("errorCode"));
        // The unknown business type report with empty data is answered with errorCode 500.
        assertEquals("500", ask("13900000001", "report", new HashMap<>()).getString("errorCode"));
        // A blank unique key type is answered with ParamError.
        assertEquals("ParamError", ask("13900000001", "biz", biz("")).getString("errorCode"));
    }
}
