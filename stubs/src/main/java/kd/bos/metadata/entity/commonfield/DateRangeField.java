// Stand-in of the host platform's API: a date range field: a start and an end field with their own columns.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<Object> {
    private String startDateFieldKey;
    private String endDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldName;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldName() {
        return startDateFieldName;
    }

    public void setStartDateFieldName(String startDateFieldName) {
        this.startDateFieldName = startDateFieldName;
    }

    public String getEndDateFieldName() {
        return endDateFieldName;
    }

    public void setEndDateFieldName(String endDateFieldName) {
        this.endDateFieldName = endDateFieldName;
    }
}
