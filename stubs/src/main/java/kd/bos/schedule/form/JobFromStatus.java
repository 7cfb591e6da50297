// Stand-in of the host platform's API: the states of a job form's record.
package kd.bos.schedule.form;

public enum JobFromStatus {
    Create("0");

    private final String value;

    JobFromStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
