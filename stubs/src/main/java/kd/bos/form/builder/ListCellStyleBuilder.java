// Stand-in of the host platform's API: collects cell styles and sends them to a grid.
package kd.bos.form.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;

public class ListCellStyleBuilder {
    private final List<CellStyle> styles = new ArrayList<>();

    public void addAll(List<CellStyle> cellStyles) {
        styles.addAll(cellStyles);
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setCellStyle", new ArrayList<>(styles));
    }
}
