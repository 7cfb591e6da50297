// Stand-in of the host platform's API: one selected row of a list: its key, number and name.
package kd.bos.entity.datamodel;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    /** In JSON a row's key, number and name are "pkv", "nu" and "na". */
    @JSONField(name = "pkv", alternateNames = "primaryKeyValue")
    private Object primaryKeyValue;
    @JSONField(name = "nu", alternateNames = "number")
    private String number;
    @JSONField(name = "na", alternateNames = "name")
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The row as the user reads it: its number, else its key. */
    @Override
    public String toString() {
        return number != null ? number : String.valueOf(primaryKeyValue);
    }
}
