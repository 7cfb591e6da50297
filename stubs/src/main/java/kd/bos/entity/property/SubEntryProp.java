// Stand-in of the host platform's API: an entry inside an entry row.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
