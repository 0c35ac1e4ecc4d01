/*
 * Runs tasks on a fixed number of threads, queueing the rest without limit until terminate shuts
 * the pool down.
 */
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private ThreadPoolExecutor threadPool = null;
    private LinkedBlockingQueue<Runnable> queue = null;
    public ThreadPool(int poolSize) {
        queue = new LinkedBlockingQueue<>();
        threadPool = new ThreadPoolExecutor(poolSize,poolSize,10, TimeUnit.SECONDS,queue);
    }
    public void doWork(Runnable task) {
        threadPool.execute(task);
    }
    public void terminate() {
        threadPool.shutdown();
        try {
            // Queued tasks still run; the wait ends after an hour or on interrupt, and doWork is
            // rejected from then on.
            threadPool.awaitTermination(3600,TimeUnit.SECONDS);
        } catch (InterruptedException e) {}
        queue = null;
    }
}
