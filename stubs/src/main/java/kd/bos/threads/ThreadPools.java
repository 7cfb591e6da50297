// Stand-in of the host platform's API: creates pools of host threads.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private ThreadPools() {
    }

    /** A pool of n threads; each task runs in the request context of the thread that submitted it. */
    public static ThreadPool newFixedThreadPool(String name, int n) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(n, r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                RequestContext ctx = RequestContext.get();
                return executor.submit(() -> {
                    RequestContext.set(ctx);
                    return task.call();
                });
            }

            @Override
            public void close() {
                executor.shutdown();
            }
        };
    }
}
