// Stand-in of the host platform's API: the availability policy of a distributed cache region.
package kd.bos.cache;

/** The stand-in keeps every region in memory, so the policy carries nothing. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }
}
