// Stand-in of the host platform's API: the main entity type of base data.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
