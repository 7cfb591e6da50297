// Stand-in of the host platform's API: creates the data provider of a list.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
