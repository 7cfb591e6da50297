// Stand-in of the host platform's API: an app as the entity metadata cache describes it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private String number;
    private LocaleString name;
    private String orgFunc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The org function (view type) the app's orgs serve. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    @Override
    public String toString() {
        return number;
    }
}
