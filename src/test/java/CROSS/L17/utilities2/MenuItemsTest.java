/*
 * Exercises the tray menu items of one program instance, started once for the class after a fresh
 * drive folder is laid out, and checks what each item leaves behind: marker files in the settings
 * folder, dialog texts, relabelled menu items, the root log level and lines in the log. Each test
 * picks an item with choose, which clicks it without waiting, then waits on the dialog with
 * answer, which returns the dialog's text and waits until it closes. All tests share the one
 * running instance and its files, so each toggle test switches its setting back.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.global.Threading;

import java.awt.TrayIcon;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8, 9, 10, 13, 14, 15, 18 and 20: the tray menu's items that act on this machine alone. */
class MenuItemsTest {

    /**
     * The path has no root on this file system, so it resolves inside the working directory that
     * freshDrive lays out.
     */
    static final Path JV = Paths.get("C:/cross_jv");

    @BeforeAll
    static void start() throws Exception {
        // Must run before main so that the program starts against empty settings and no leftover
        // markers.
        freshDrive();
        L17HelperTrayIcon.main(new String[] { "relaunch" });
    }

    @Test
    void autoLaunchTogglesItsMarkerAndLabel() throws Exception {
        choose("Disable auto-launch of Library 1.7 at startup");
        assertTrue(answer("OK").contains("You have disabled the auto-launching"));
        assertTrue(Files.exists(JV.resolve("noautoopen.txt")));
        choose("Enable auto-launch of Library 1.7 at startup");
        // Enabling shows no dialog to wait on, so the test polls until the marker file has been
        // deleted.
        waitFor("noautoopen.txt to go", () -> !Files.exists(JV.resolve("noautoopen.txt")));
        assertNotNull(menuItem("Disable auto-launch of Library 1.7 at startup"));
    }

    @Test
    void theDefaultDatabaseSettingIsRemoved() throws Exception {
        // A default database setting is written first so that the item has one to remove.
        Files.write(JV.resolve("defaultD.txt"), "C:\\L17\\LIB.L17".getBytes());
        choose("Disable auto-open of default database when Library 1.7 starts");
        assertTrue(answer("OK").contains("You have removed the default database setting"));
        assertFalse(Files.exists(JV.resolve("defaultD.txt")));
        assertNotNull(menuItem("Default Library 1.7 database NOT defined..."));
    }

    @Test
    void signallingAHangingLibraryAnswersItsRequestWithFailure() throws Exception {
        choose("Signal Library 1.7 (if Library 1.7 is \"hanging\")");
        // waitFor treats a false result like null and keeps polling, up to 200 tries 100 ms apart,
        // about 20 s.
        waitFor("the request handler to be told", Threading::signallingRequestHandlerExit);
        // The response file must hold exactly the failure word, with no line end.
        assertEquals("FAILURE", new String(Files.readAllBytes(Paths.get("C:/CROSSUPD/response.out"))));
    }

    @Test
    void aSnapshotOfTheSystemGoesIntoTheLog() throws Exception {
        choose("Capture snapshot of system...");
        // The dump is appended to the program's log, which is polled until it holds the heading.
        waitForFile("C:/cross_jv/L17Helper.log", "Thread dump:");
    }

    @Test
    void diagnosticLoggingTogglesItsMarkerAndLabel() throws Exception {
        choose("Disable Diagnostic Logging (not recommended");
        assertTrue(answer("OK").contains("You have disabled diagnostic logging"));
        assertTrue(Files.exists(JV.resolve("nologging.txt")));
        choose("Enable Diagnostic Logging (RECOMMENDED)");
        assertTrue(answer("OK").contains("You have re-enabled diagnostic logging"));
        assertFalse(Files.exists(JV.resolve("nologging.txt")));
    }

    @Test
    void debugModeTogglesItsMarkerLabelAndLogLevel() throws Exception {
        choose("Enable Extended Debug Detail (for Diagnostic Logging)");
        // The dialog's text is not checked here; only the marker file and log level are.
        answer("OK");
        assertTrue(Files.exists(JV.resolve("enableDebug.txt")));
        // Enabling switches the root logger at run time, not only at the next start.
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
        choose("Disable Extended Debug Detail (NORMAL Mode)");
        assertTrue(answer("OK").contains("You have disabled Extended Debug logging"));
        assertFalse(Files.exists(JV.resolve("enableDebug.txt")));
        assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
    }

    @Test
    void popupsAreSilencedForTheSessionAndReEnabled() throws Exception {
        choose("Silence popups for this session");
        // Silencing shows no dialog, so the test waits for the item to be relabelled; menuItem
        // throws a checked exception, so a failure becomes null and the wait goes on.
        waitFor("the label to change", () -> {
            try {
                return menuItem("Re-enable popups for this session");
            } catch (Exception e) {
                return null;
            }
        });
        // Called directly on the running program while popups are silenced.
        L17HelperTrayIcon.displayTrayIconMsg("silenced", "not shown", TrayIcon.MessageType.INFO);
        // The balloon is still logged, prefixed with the silenced marker; balloonSaying moves past
        // that log line, so the later check can only match a newer balloon.
        balloonSaying("(silenced): silenced");
        choose("Re-enable popups for this session");
        waitFor("the label to change back", () -> {
            try {
                return menuItem("Silence popups for this session");
            } catch (Exception e) {
                return null;
            }
        });
        L17HelperTrayIcon.displayTrayIconMsg("shown again", "a balloon", TrayIcon.MessageType.INFO);
        // The returned log line must carry the message without the silenced prefix.
        assertTrue(balloonSaying("shown again").contains("Balloon: shown again"));
    }

    @Test
    void theInfoItemsShowTheSystemJavaAndVersion() throws Exception {
        assertNotNull(menuItem("Linux (64-bit)"));
        // Built from this JVM's own properties, so it matches whichever runtime runs the tests.
        assertNotNull(menuItem("Java: " + System.getProperty("java.vm.name") + "(" + System.getProperty("java.runtime.version") + ")"));
        assertNotNull(menuItem("CROSS Library for 32-bit Windows - 2021 (ver. 08.28cz4-9Z0-1) - Click to close menu"));
    }
}
