// Stand-in for the Bukkit API, written for this project.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final BlockingQueue<Runnable> mainThreadTasks = new LinkedBlockingQueue<>();
    private final AtomicInteger unfinished = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool();

    /**
     * Returns no BukkitTask, and the task runs only when finish drains the queue, not on a server
     * tick.
     */
    public void runTask(JavaPlugin plugin, Runnable task) {
        unfinished.incrementAndGet();
        mainThreadTasks.add(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        unfinished.incrementAndGet();
        async.execute(() -> run(task));
    }

    /** Runs main-thread tasks until no task is queued or running. */
    public void finish() throws InterruptedException {
        while (unfinished.get() > 0) {
            Runnable task = mainThreadTasks.poll(10, TimeUnit.MILLISECONDS);
            if (task != null) run(task);
        }
    }

    private void run(Runnable task) {
        try {
            task.run();
        } finally {
            unfinished.decrementAndGet();
        }
    }
}
