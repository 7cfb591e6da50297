// Stand-in of the host platform's API: builders of client actions.
package kd.bos.form;

import kd.bos.form.builder.ListCellStyleBuilder;

public class ClientActions {
    private ClientActions() {
    }

    public static ListCellStyleBuilder createCellStyle() {
        return new ListCellStyleBuilder();
    }
}
