/*
 * Tests the program's shutdown paths in two ways. In this JVM a security manager turns every call
 * to System.exit into a SecurityException and records its status, so direct shutdown calls can be
 * checked for exit 0 without ending the test run. The other paths start the program as a child JVM
 * and end it for real: by a right-click and click on its tray menu with a Robot, by SIGTERM from
 * Process.destroy and by SIGINT from kill, then check exit values and the child's log. The tests
 * run in order; the first removes this JVM's icon while the child runs and puts it back, and the
 * second and third shut down the in-process instance.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.Threading;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.InputEvent;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 17 and 29: the shutdown paths. The exits of this JVM are caught, not taken; the children's are taken. */
@SuppressWarnings("removal")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShutdownTest {

    /**
     * Written on whatever thread calls exit and read on the test thread, hence volatile; null
     * means no exit was seen, so each test resets it first.
     */
    static volatile Integer exitStatus;

    /**
     * Allows every permission except exiting, so only exits are affected.
     */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission p) {
        }

        @Override
        public void checkExit(int status) {
            exitStatus = status;
            // Throwing stops the exit; the exception travels up to whoever called shutdown, where
            // assertThrows catches it.
            throw new SecurityException("exit " + status);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        // Installed before main so that any exit from the program is caught.
        System.setSecurityManager(new NoExit());
        L17HelperTrayIcon.main(new String[] { "relaunch" });
    }

    @AfterAll
    static void end() {
        // Removing the manager is allowed because checkPermission permits everything; without this
        // the run's own exit would be blocked.
        System.setSecurityManager(null);
    }

    /**
     * The program in a JVM of its own, its exit not intercepted, the item clicked on the desktop: it
     * ends with Library 1.7, and a process whose command line merely holds the jar's name runs on.
     */
    @Test
    @Order(1)
    void theShutdownItemEndsLibraryAndTheProgram() throws Exception {
        JPopupMenu menu = openMenu(); // this JVM's menu shows where the child's will be
        Point at = new Point();
        // Measured on the event thread: the item's centre on screen, where the child's same item
        // is expected, then the menu is hidden again.
        SwingUtilities.invokeAndWait(() -> {
            JMenuItem i = find(menu.getComponents(), "Shutdown CROSS Library (including this icon)");
            at.setLocation(i.getLocationOnScreen().x + i.getWidth() / 2, i.getLocationOnScreen().y + i.getHeight() / 2);
            menu.setVisible(false);
        });
        TrayIcon mine = trayIcon();
        // Takes this JVM's icon off the tray so that the tray's only icon is the child's, at the
        // corner clicked below.
        SystemTray.getSystemTray().remove(mine);
        // With sh -c the argument after the script becomes the shell's $0, so this process's
        // command line holds the jar's name without being the program.
        Process other = new ProcessBuilder("sh", "-c", "sleep 120", "l17-helper.jar").start();
        // Library 1.7's executable is started with a database so the shutdown has it to end.
        Process l17 = new ProcessBuilder(new File("C:/L17/L17.EXE").getAbsolutePath(), "C:\\L17\\LIB.L17").start();
        Process p = child("child0.log");
        try {
            Robot robot = new Robot();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            robot.mouseMove(screen.width - 13, screen.height - 12); // the tray's one icon (stubs/desktop.sh)
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            // Polls until the pixel at the item's centre is no longer black, taken as the child's
            // menu having been drawn there.
            waitFor("the child's menu", () -> !Color.BLACK.equals(robot.getPixelColor(at.x, at.y)));
            robot.mouseMove(at.x, at.y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            // The child ending within 20 s shows the shutdown item ended the program itself.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the program still runs");
            assertTrue(l17.waitFor(10, TimeUnit.SECONDS), "Library 1.7 still runs");
            assertTrue(other.isAlive(), "a process that is not this program was ended");
        } finally {
            // Cleanup runs even on failure, and the icon goes back so that later tests in this JVM
            // find it.
            p.destroyForcibly();
            other.destroy();
            SystemTray.getSystemTray().add(mine);
        }
    }

    @Test
    @Order(2)
    void aForcedShutdownReleasesTheIconAndExits() throws Exception {
        exitStatus = null;
        // With the flag cleared, shutdown goes through its whole path, which ends in an exit that
        // NoExit records and stops.
        Threading.setShuttingDownFlag(false);
        assertThrows(SecurityException.class, () -> SingletonHelper.getUIInstance().shutdown(true));
        assertEquals(0, exitStatus);
        // The icon's removal is polled, since it may land after the exit attempt.
        waitFor("the icon to leave the tray", () -> trayIcon() == null);
    }

    @Test
    @Order(3)
    void aShutdownWhileOneIsUnderWayExitsAtOnce() {
        exitStatus = null;
        // With the flag already set, shutdown_LOCAL is expected to exit at once with 0.
        Threading.setShuttingDownFlag(true);
        assertThrows(SecurityException.class, () -> SingletonHelper.getUIInstance().shutdown_LOCAL(false));
        assertEquals(0, exitStatus);
    }

    /** The program started in a JVM of its own; its output goes to the log file. */
    static Process child(String log) throws Exception {
        // Same java binary and class path as the tests, with standard error merged into the log
        // file so one file holds all the output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                L17HelperTrayIcon.class.getName(), "relaunch").redirectErrorStream(true).redirectOutput(new File(log)).start();
        // Returns only once the child has logged its ready balloon, so signals sent afterwards
        // reach a started program.
        waitFor("the child's ready balloon", () -> read(log).contains("is ready...!"));
        return p;
    }

    @Test
    @Order(4)
    void theOsShutdownSignalReachesTheProgram() throws Exception {
        Process p = child("child.log");
        // On Unix destroy sends SIGTERM; an unhandled SIGTERM ends a JVM with 143, that is 128
        // plus 15.
        p.destroy();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), "the signal is handled, not the default exit 143");
        assertTrue(read("child.log").contains("OS shutdown signalled"));
    }

    @Test
    @Order(5)
    void theJvmShutdownHookReleasesTheIcon() throws Exception {
        Process p = child("child2.log");
        // SIGINT makes the child JVM run its shutdown hooks; waiting on kill ensures the signal
        // was sent before the timed wait.
        new ProcessBuilder("kill", "-INT", String.valueOf(p.pid())).start().waitFor();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // The log is the assertion's message, so a failure shows what the child wrote.
        assertTrue(read("child2.log").contains("Releasing TrayIcon resources..."), read("child2.log"));
    }
}
