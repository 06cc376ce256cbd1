package fr.galdalio.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on one background thread for as long as its screen lives. close() interrupts the
 * running task and refuses any later one.
 */
final class LifecycleTaskRunner {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "lifecycle-task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    synchronized void execute(Runnable task) {
        if (!closed) executor.execute(task);
    }

    boolean isClosed() { return closed; }

    synchronized void close() {
        closed = true;
        executor.shutdownNow();
    }
}
