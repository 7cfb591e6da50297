// Stand-in of the host platform's API: a pool of host threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    <T> Future<T> submit(Callable<T> task);

    /** Stops taking tasks; running tasks finish. */
    void close();
}
