package CROSS.global.swing;

import CROSS.log.LogInit;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.apache.logging.log4j.Logger;

/**
 * A watchdog thread that looks for deadlocked threads every few seconds. When it finds them it
 * logs them and calls customTracing(), once, until reActivateLog(true) lets it report again.
 */
public class DeadlockFinder {

    static final Logger LOGGER = LogInit.getLogger();
    private volatile boolean logActive = true;

    public DeadlockFinder() {
        Thread t = new Thread(this::watch, "DeadlockFinder");
        t.setDaemon(true);
        t.start();
    }

    public void reActivateLog(boolean b) {
        logActive = b;
    }

    /** Called when deadlocked threads are found; true when it traced them. */
    public boolean customTracing() {
        return false;
    }

    private void watch() {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        while (!Thread.currentThread().isInterrupted()) {
            long[] ids = mx.findDeadlockedThreads();
            if (ids != null && logActive) {
                for (ThreadInfo ti : mx.getThreadInfo(ids, true, true)) {
                    LOGGER.error("DEADLOCK: {}", ti);
                }
                customTracing();
                logActive = false;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
