/*
 * Wraps the tray icon so that a balloon can carry a one-shot task. Showing a balloon stores its
 * task. The icon's action event, fired by a balloon click or a double-click on the icon, then
 * either runs and clears that task on a worker thread or, with no task pending, opens the default
 * database. While silenced, balloons are still logged but not shown.
 */
package java2.awt2;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.Threading;
import CROSS.log.LogInit;

import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;

import org.apache.logging.log4j.Logger;

/**
 * The tray icon. Its balloons can be silenced for the session; a balloon may carry a task that a
 * click on it runs. A double-click on the icon opens the default database.
 */
public class TrayIcon2 extends TrayIcon {

    static final Logger LOGGER = LogInit.getLogger();
    public static final String TRAY_ICON_TOOLTIP = "CROSS Library Helper";
    public static final ActionListener startL17withDBMenuItemListener = e -> SingletonHelper.getUIInstance().launchL17WithDefaultDB();

    /**
     * Volatile because these fields are written by callers on any thread and read by the listener
     * on the event thread.
     */
    private volatile boolean silenced;
    private volatile Runnable onClick;

    public TrayIcon2(Image image) {
        super(image, TRAY_ICON_TOOLTIP);
        setImageAutoSize(true);
        addActionListener(e -> {
            // The task is taken and cleared before it runs, so one click runs it at most once, and
            // a later double-click opens the database instead.
            Runnable r = onClick;
            onClick = null;
            if (r != null) {
                Threading.submitTask(r);
            } else {
                startL17withDBMenuItemListener.actionPerformed(e);
            }
        });
    }

    public void displayTrayIconMsg(String caption, String text, MessageType type) {
        displayTrayIconMsg(caption, text, type, null);
    }

    public void displayTrayIconMsg(String caption, String text, MessageType type, Runnable onClick) {
        LOGGER.info("Balloon{}: {} -- {}", silenced ? " (silenced)" : "", caption, text);
        if (!silenced) {
            // A balloon without a task stores null, which discards any task left over from an
            // earlier balloon.
            this.onClick = onClick;
            displayMessage(caption, text, type);
        }
    }

    /** Silences the balloons until showAllMessages. */
    public void hideAllMessages() {
        silenced = true;
        hideCurrentMsg();
    }

    public void showAllMessages() {
        silenced = false;
    }

    public void hideCurrentMsg() {
        onClick = null;
        // Any visible window whose class name contains Balloon is taken to be the shown message
        // and hidden.
        for (Window w : Window.getWindows()) {
            if (w.getClass().getName().contains("Balloon") && w.isVisible()) {
                w.setVisible(false);
            }
        }
    }
}
