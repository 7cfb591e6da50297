// Stand-in of the host platform's API: told of search clicks of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
