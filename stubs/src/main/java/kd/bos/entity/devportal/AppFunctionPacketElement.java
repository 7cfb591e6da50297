// Stand-in of the host platform's API: a function packet (group of pages) of an app.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
    private final String id;
    private final LocaleString name;

    public AppFunctionPacketElement(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
