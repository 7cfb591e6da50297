// Stand-in of the host platform's API: told of items removed from a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
