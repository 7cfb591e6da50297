// Stand-in of the host platform's API: the selected rows of a list, serialized as JSON text.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

import com.alibaba.fastjson.JSON;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    public String serialize() {
        return JSON.toJSONString(this);
    }

    public static ListSelectedRowCollection deSerialize(String text) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (text != null) {
            rows.addAll(JSON.parseArray(text, ListSelectedRow.class));
        }
        return rows;
    }
}
