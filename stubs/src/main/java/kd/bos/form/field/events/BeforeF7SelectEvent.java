// Stand-in of the host platform's API: a base data picker is about to open; a plug-in may narrow its rows.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private ListShowParameter formShowParameter = new ListShowParameter();
    private final List<QFilter> customQFilters = new ArrayList<>();

    /**
     * This stub drops the row and value; the platform's event keeps them.
     */
    public BeforeF7SelectEvent(Object source, int row, Object value) {
        super(source);
    }

    /** The field of the editor the picker opens for (a field of the form or of one of its entries). */
    public IDataEntityProperty getProperty() {
        Control control = (Control) getSource();
        return control.getView() == null ? null
                : host.Forms.fieldProperty(control.getView().getModel().getDataEntityType(), control.getKey());
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
