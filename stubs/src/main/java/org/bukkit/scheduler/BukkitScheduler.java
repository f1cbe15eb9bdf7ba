// Stand-in for the Paper 1.20.4 server API (MythicDungeons tests and console host): only the members the plugin calls.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Sync tasks run in order when due on each tick; async tasks run one after another on a worker thread.
 * A plugin that is not enabled may not schedule. */
public class BukkitScheduler {
    private final class SyncTask {
        private final BukkitTask task;
        private final Runnable runnable;
        private final long period;
        private long due;

        private SyncTask(BukkitTask task, Runnable runnable, long due, long period) {
            this.task = task;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final PriorityQueue<SyncTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((SyncTask t) -> t.due).thenComparingInt(t -> t.task.getTaskId()));
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger asyncPending = new AtomicInteger();
    private long currentTick;
    private int nextId = 1;

    private static void requireEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        requireEnabled(plugin);
        BukkitTask task = new BukkitTask(nextId++, plugin);
        queue.add(new SyncTask(task, runnable, currentTick + Math.max(1, delay), period));
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1, period));
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return runTaskTimer(plugin, runnable, delay, period).getTaskId();
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        requireEnabled(plugin);
        BukkitTask task = new BukkitTask(nextId++, plugin);
        asyncPending.incrementAndGet();
        worker.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Server").log(Level.WARNING, "Async task " + task.getTaskId() + " failed", ex);
            } finally {
                asyncPending.decrementAndGet();
            }
        });
        return task;
    }

    public synchronized void cancelTask(int taskId) {
        queue.stream().filter(t -> t.task.getTaskId() == taskId).forEach(t -> t.task.cancel());
    }

    /** Ends every sync task of the plugin, as when it is disabled; async work already handed over runs on. */
    public synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(t -> t.task.getOwner() == plugin).forEach(t -> t.task.cancel());
    }

    /** One server tick: runs every sync task that is due, repeating ones again after their period. */
    public void tick() {
        long now;
        synchronized (this) {
            now = ++currentTick;
        }
        while (true) {
            SyncTask next;
            synchronized (this) {
                next = queue.peek();
                if (next == null || next.due > now) {
                    return;
                }
                queue.poll();
            }
            if (next.task.isCancelled()) {
                continue;
            }
            try {
                next.runnable.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Server").log(Level.WARNING, "Task " + next.task.getTaskId() + " failed", ex);
            }
            if (next.period > 0 && !next.task.isCancelled()) {
                synchronized (this) {
                    next.due = now + next.period;
                    queue.add(next);
                }
            }
        }
    }

    /** Waits until the worker has run every async task, including those they queued. */
    public void awaitAsync() {
        while (asyncPending.get() > 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
