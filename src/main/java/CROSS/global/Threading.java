/*
 * Keeps two lazily created daemon executors and two volatile flags that long-running code polls to
 * know when to stop. setupExecutors runs before every submitTask and getTimedExecutor call, so a
 * later call after shutdown gets fresh pools. mesleep polls the shutting-down flag in 100 ms
 * slices, and SignalHandledCaller sets that flag when the OS signals a shutdown. The remaining
 * methods log or interrupt threads across the whole JVM.
 */
package CROSS.global;

import CROSS.log.LogInit;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.Logger;

/** The program's task executor and timed executor, and its shutdown flags. */
public final class Threading {

    static final Logger LOGGER = LogInit.getLogger();

    private static ExecutorService taskExecutor;
    private static ScheduledExecutorService timedExecutor;
    /**
     * Volatile, so a flag set on one thread, such as a signal handler, is seen by loops polling it
     * on other threads without locking.
     */
    private static volatile boolean shuttingDown;
    private static volatile boolean requestHandlerExit;

    /**
     * Daemon threads keep these pools from holding the JVM open after the other threads end; every
     * pool thread is named CROSS-task.
     */
    private static final ThreadFactory DAEMONS = r -> {
        Thread t = new Thread(r, "CROSS-task");
        t.setDaemon(true);
        return t;
    };

    private Threading() {
    }

    /** Creates the executors that are missing or shut down; calling it again changes nothing. */
    public static synchronized void setupExecutors() {
        // A shut-down pool is replaced rather than reused, because it would reject new tasks.
        if (taskExecutor == null || taskExecutor.isShutdown()) {
            taskExecutor = Executors.newCachedThreadPool(DAEMONS);
        }
        if (timedExecutor == null || timedExecutor.isShutdown()) {
            // A single thread runs scheduled tasks one at a time, so a long task delays the next
            // one.
            timedExecutor = Executors.newScheduledThreadPool(1, DAEMONS);
        }
    }

    public static synchronized ScheduledExecutorService getTimedExecutor() {
        setupExecutors();
        return timedExecutor;
    }

    public static synchronized Future<?> submitTask(Runnable r) {
        setupExecutors();
        return taskExecutor.submit(r);
    }

    /** Lets the submitted tasks finish and takes no new ones. */
    public static synchronized void shutdown() {
        // The pools stay referenced after shutdown; the next submitTask or getTimedExecutor call
        // replaces them through setupExecutors.
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
        if (timedExecutor != null) {
            timedExecutor.shutdown();
        }
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    public static void setShuttingDownFlag(boolean b) {
        shuttingDown = b;
    }

    public static boolean signallingRequestHandlerExit() {
        return requestHandlerExit;
    }

    public static void setRequestHandlerExit(boolean b) {
        requestHandlerExit = b;
    }

    /**
     * Sleeps ms milliseconds. Returns true when cut short: interrupted, or (with checkShutdown)
     * the shutting-down flag is set.
     */
    public static boolean mesleep(long ms, boolean quiet, boolean checkShutdown) {
        // The deadline is fixed up front so every slice is measured against the same end; for
        // example, ms=250 sleeps about 100, 100, then 50.
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                if (checkShutdown && shuttingDown) {
                    return true;
                }
                // Slices of at most 100 ms limit how late a newly set shutting-down flag is
                // noticed.
                Thread.sleep(Math.min(left, 100));
            }
        } catch (InterruptedException e) {
            if (!quiet) {
                LOGGER.debug("mesleep interrupted");
            }
            // Restores the interrupt status that Thread.sleep cleared, so callers can still see
            // it.
            Thread.currentThread().interrupt();
            return true;
        }
        // Also true when the flag was set during the last slice; a zero or negative ms skips the
        // loop, so only this check decides.
        return checkShutdown && shuttingDown;
    }

    /** Writes the stack of every thread into the log. */
    public static void dumpAllStackTraces() {
        StringBuilder sb = new StringBuilder("Thread dump:");
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append("\n\"").append(e.getKey().getName()).append("\" ").append(e.getKey().getState());
            for (StackTraceElement el : e.getValue()) {
                sb.append("\n\tat ").append(el);
            }
        }
        LOGGER.info(sb);
    }

    /** Interrupts every other live thread; daemons too when includeDaemons. */
    public static void interruptAllThreads(boolean includeDaemons) {
        // Only the key set of Thread.getAllStackTraces is used, as the list of live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Skips the calling thread, the thread named main, and threads whose names start with
            // AWT-.
            if (t != Thread.currentThread() && t.isAlive() && (includeDaemons || !t.isDaemon())
                    && !t.getName().startsWith("AWT-") && !t.getName().equals("main")) {
                t.interrupt();
            }
        }
    }
}
