/*
 * Hands each task to a cached pool that reuses idle threads or makes new ones when none is free.
 * startExecute returns at once, and because the threads are daemons, unfinished tasks do not hold
 * the JVM open.
 */
package nc.bs.framework.execute;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on a pool of daemon threads.
 */
public class ExecutorManager {
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ExecutorManager");
            t.setDaemon(true);
            return t;
        }
    });

    public void startExecute(Runnable task) {
        pool.execute(task);
    }
}
