package CROSS.global.swing;

import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.Logger;

/** Runs work on the event thread and shows the program's dialogs there. */
public class SwingUtils {

    static final Logger LOGGER = LogInit.getLogger();

    /** Runs r now on the event thread, or waits while the event thread runs it. */
    public static void runNowIfDispatch(Runnable r) {
        runNowIfDispatch(r, new SwingUtils(), true);
    }

    /**
     * Runs r now on the event thread, or hands it to the event thread, waiting only when wait.
     * Returns utils, or null when the task could not be handed over. While the JVM shuts down the
     * event thread may itself be in System.exit, waiting for the shutdown hooks: then the wait is
     * bounded, and null is returned when the task has not run by then.
     */
    public static SwingUtils runNowIfDispatch(Runnable r, SwingUtils utils, boolean wait) {
        if (EventQueue.isDispatchThread()) {
            r.run();
            return utils;
        }
        try {
            if (wait && exiting()) {
                FutureTask<Void> task = new FutureTask<>(r, null);
                EventQueue.invokeLater(task);
                task.get(5, TimeUnit.SECONDS);
            } else if (wait) {
                EventQueue.invokeAndWait(r);
            } else {
                EventQueue.invokeLater(r);
            }
            return utils;
        } catch (InvocationTargetException | ExecutionException e) {
            LOGGER.error("", e.getCause());
            return utils;
        } catch (TimeoutException e) {
            LOGGER.warn("The event thread did not run the task while the JVM shuts down");
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (RuntimeException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /** True once the JVM has begun to shut down: no shutdown hook can be added then. */
    private static boolean exiting() {
        try {
            Thread probe = new Thread(() -> {
            });
            Runtime.getRuntime().addShutdownHook(probe);
            Runtime.getRuntime().removeShutdownHook(probe);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static void showMessageDialog(IShutdownProc owner, Component parent, String msg) {
        showMessageDialog(owner, parent, msg, "CROSS Library", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showMessageDialog(IShutdownProc owner, Component parent, String msg, String title, int type) {
        runNowIfDispatch(() -> JOptionPane.showMessageDialog(parent, msg, title, type));
    }

    public static int showOptionDialog(IShutdownProc owner, Component parent, String msg, String title, int optionType,
            int messageType, Icon icon, Object[] options, Object initial) {
        AtomicInteger answer = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        runNowIfDispatch(() -> answer.set(JOptionPane.showOptionDialog(parent, msg, title, optionType, messageType, icon, options, initial)));
        return answer.get();
    }

    /** A frame to own dialogs: the given one, or a new one when there is none. */
    public static JFrame ensureValidRootFrame(JFrame frame) {
        return frame != null ? frame : new JFrame();
    }

    /** Waits on lock until w is showing. */
    public static void waitUntilVisible(Window w, Object lock) {
        waitFor(w, lock, true);
    }

    /** Waits on lock while w is showing. */
    public static void waitWhileVisible(Window w, Object lock) {
        waitFor(w, lock, false);
    }

    private static void waitFor(Window w, Object lock, boolean visible) {
        synchronized (lock) {
            while (w.isVisible() != visible) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
