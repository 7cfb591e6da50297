/*
 * Tests DynamicObjectUtil.object2Map on a test_setters object, saved and reloaded in a fresh
 * "test" data center. The setup saves a user, then an object with a number, a two-language name, a
 * status, that user as creator and one entry row. The first test maps the whole object. The second
 * passes a map of required fields, including a nested map for the reference.
 */
package kd.sys.ricc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataCenter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DynamicObjectUtilTest {
    private DynamicObject object;

    @BeforeEach
    void start() {
        DataCenter.start("test");
        // The user is saved first, so the creator reference has a stored id to point at when the
        // object is saved.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "u01");
        user.set("name", "张三");
        SaveServiceHelper.save(new DynamicObject[]{user});
        object = BusinessDataServiceHelper.newDynamicObject("test_setters");
        object.set("number", "n01");
        LocaleString name = new LocaleString("名称");
        name.put("en_US", "Name");
        object.set("name", name);
        object.set("status", "B");
        object.set("creator", user);
        DynamicObject row = object.getDynamicObjectCollection("entryentity").addNew();
        row.set("remark", "r1");
        row.set("qty", 3);
        SaveServiceHelper.save(new DynamicObject[]{object});
        // Reloaded from the store, so the object being mapped is the one read back rather than the
        // one built here.
        object = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "test_setters");
    }

    @Test
    @SuppressWarnings("unchecked")
    void wholeObjectGoesThroughEachSetter() {
        Map<String, Object> map = DynamicObjectUtil.object2Map(object);
        // The primary key appears under "$id", beside the fields keyed by their own names.
        assertEquals(object.getPkValue(), map.get("$id"));
        assertEquals("n01", map.get("number"));
        // A multilingual name becomes a map from locale code to text.
        assertEquals(Map.of("zh_CN", "名称", "en_US", "Name"), map.get("name"));
        assertEquals("B", map.get("status"));
        // A loaded reference is left out when no fields of it are asked for.
        assertFalse(map.containsKey("creator"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("entryentity");
        assertEquals(1, rows.size());
        assertEquals("r1", rows.get(0).get("remark"));
        // The entry becomes a list of row maps, and qty keeps its integer value 3.
        assertEquals(3, rows.get(0).get("qty"));
        assertFalse(map.containsKey("multilanguagetext"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void requiredFieldsOfAReferenceAreNested() {
        // The value 1 marks a field to include, and a nested map names the fields wanted from a
        // reference.
        Map<String, Object> requires = new HashMap<>();
        requires.put("number", 1);
        requires.put("creator", new HashMap<>(Map.of("number", 1)));
        Map<String, Object> map = DynamicObjectUtil.object2Map(object, requires);
        assertEquals("u01", ((Map<String, Object>) map.get("creator")).get("number"));
        // Fields not named in the required map, such as status, are left out.
        assertFalse(map.containsKey("status"));
    }
}
