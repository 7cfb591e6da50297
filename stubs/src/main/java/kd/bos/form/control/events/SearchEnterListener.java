// Stand-in of the host platform's API: told of search texts.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
