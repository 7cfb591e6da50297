// Stand-in of the host platform's API: the base of form plug-ins: the view, its model, page cache
// and controls, and the listeners the plug-in registers on them.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /** The class name the host knows this plug-in by. */
    public String getPluginName() {
        return getClass().getName();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Clicks on these controls reach this plug-in's click. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    /** Clicks on the items of these toolbars reach this plug-in's beforeItemClick and itemClick. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addItemClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }
}
