// Stand-in of the host platform's API: told of clicks on a toolbar's items.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
