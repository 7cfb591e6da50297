// Stand-in of the host platform's API: names the parameter object a reader or writer works on.
package kd.bos.entity.param;

public class ParamPublishObject {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
