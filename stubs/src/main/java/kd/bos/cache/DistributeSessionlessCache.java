// Stand-in of the host platform's API: a cache shared by all sessions of a data center.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Adds the values to the set kept under the key; the timeout (seconds) is not enforced. */
    void addToSet(String key, String[] values, int timeout);
}
