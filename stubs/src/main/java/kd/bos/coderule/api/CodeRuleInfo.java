// Stand-in of the host platform's API: a code rule as a service lists it.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String id;
    private final String name;

    public CodeRuleInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
