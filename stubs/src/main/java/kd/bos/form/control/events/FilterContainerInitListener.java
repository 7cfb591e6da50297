// Stand-in of the host platform's API: told when a filter container initializes.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
