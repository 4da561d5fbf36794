/*
 * Splits work into batches or page indexes and runs it in one of three places: on the calling
 * thread, on a fixed pool made for one call, or on one shared static pool. batchHandle and handle
 * build their executor per call and shut it down before returning. They read futures in submission
 * order, so results keep input order. handleAsync returns at once and leaves the task to the
 * shared pool.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Runs work in batches, in pages, or off the calling thread.
 */
public class BatchProcessHelper {

    /**
     * One pool shared by every handleAsync caller; nothing in this class shuts it down.
     */
    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("bcm_BatchProcessHelperAsync");

    /**
     * IO doubles the pool size batchHandle creates; CPU uses the thread count as given.
     */
    public enum Scene {
        CPU, IO
    }

    /**
     * Hands the items to the consumer in consecutive lists of at most batchSize.
     */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // A List is used as is for index access, and any other collection is copied first. Each
        // batch is its own ArrayList, so the consumer may keep or change it without touching
        // items. Five items with batchSize 2 give [a,b], [c,d], [e].
        List<T> all = items instanceof List ? (List<T>) items : new ArrayList<>(items);
        for (int from = 0; from < all.size(); from += batchSize) {
            consumer.accept(new ArrayList<>(all.subList(from, Math.min(from + batchSize, all.size()))));
        }
    }

    /**
     * Calls the consumer with each page index (from 0) needed to cover total rows in pages of pageSize.
     */
    public static void pageConsume(int total, int pageSize, IntConsumer consumer) {
        // Runs ceil(total / pageSize) times: total 25 and pageSize 10 give indexes 0, 1, 2, and
        // total 0 gives no call.
        for (int index = 0; index * pageSize < total; index++) {
            consumer.accept(index);
        }
    }

    /**
     * Handles the data in batches on up to threads threads and joins the results in batch order. A
     * failed batch goes to errorHandler, or is thrown when there is none.
     */
    public static <T, R> List<R> batchHandle(List<T> data, int batchSize, int threads, Function<List<T>, List<R>> handler,
            Consumer<Throwable> errorHandler, Scene scene) {
        List<R> result = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return result;
        }
        // Math.max keeps one thread when threads is 0 or negative; threads 4 with Scene.IO gives
        // 8.
        int size = Math.max(1, scene == Scene.IO ? threads * 2 : threads);
        ExecutorService executor = Executors.newFixedThreadPool(size);
        try {
            List<Future<List<R>>> futures = new ArrayList<>();
            for (int from = 0; from < data.size(); from += batchSize) {
                List<T> batch = new ArrayList<>(data.subList(from, Math.min(from + batchSize, data.size())));
                futures.add(executor.submit(() -> handler.apply(batch)));
            }
            for (Future<List<R>> future : futures) {
                try {
                    List<R> part = future.get();
                    if (part != null) {
                        result.addAll(part);
                    }
                } catch (Exception e) {
                    // An ExecutionException carries the batch's own exception as its cause; an
                    // exception without a cause is used itself. Without an errorHandler, the first
                    // failed batch in order ends the call.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    if (errorHandler == null) {
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    }
                    errorHandler.accept(cause);
                }
            }
        } finally {
            // shutdown stops new work but lets batches already submitted finish.
            executor.shutdown();
        }
        return result;
    }

    /**
     * Handles each item on a pool of threads and waits at most timeoutSeconds for all of them.
     */
    public static <T, R> List<R> handle(Collection<T> items, Function<T, R> handler, int timeoutSeconds) {
        List<R> result = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        // One thread per item up to the processor count; items is non-empty here, so there is at
        // least one.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(items.size(), Runtime.getRuntime().availableProcessors()));
        try {
            List<Future<R>> futures = new ArrayList<>(items.size());
            for (T item : items) {
                futures.add(executor.submit(() -> handler.apply(item)));
            }
            // One deadline covers all items, not each item. Each get waits only the time left, and
            // once it has passed, get(0) throws TimeoutException unless that result is already
            // done.
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
            for (Future<R> future : futures) {
                result.add(future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
            }
        } catch (Exception e) {
            // Unlike batchHandle, an ExecutionException is wrapped whole rather than unwrapped,
            // and a timeout ends the call.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            // shutdownNow interrupts tasks still running, such as those left after a timeout.
            executor.shutdownNow();
        }
        return result;
    }

    public static void handleAsync(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * Runs the task and returns when it has ended.
     */
    public static void handleSync(Runnable task) {
        task.run();
    }
}
