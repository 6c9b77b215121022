package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.concurrent.SingletonHelper;
import CROSS.global.Threading;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 17 and 29: the shutdown paths. The exits of this JVM are caught, not taken. */
@SuppressWarnings("removal")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShutdownTest {

    static volatile Integer exitStatus;

    static final class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission p) {
        }

        @Override
        public void checkExit(int status) {
            exitStatus = status;
            throw new SecurityException("exit " + status);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        System.setSecurityManager(new NoExit());
        L17HelperTrayIcon.main(new String[] { "relaunch" });
    }

    @AfterAll
    static void end() {
        System.setSecurityManager(null);
    }

    @Test
    @Order(1)
    void theShutdownItemEndsLibraryAndTheProgram() throws Exception {
        Process l17 = new ProcessBuilder(new File("C:/L17/L17.EXE").getAbsolutePath(), "C:\\L17\\LIB.L17").start();
        waitForFile("C:/L17/programs.log", "L17.EXE");
        choose("Shutdown CROSS Library (including this icon)");
        waitFor("the exit", () -> exitStatus);
        assertEquals(0, exitStatus);
        assertTrue(l17.waitFor(10, TimeUnit.SECONDS), "Library 1.7 still runs");
    }

    @Test
    @Order(2)
    void aForcedShutdownReleasesTheIconAndExits() throws Exception {
        exitStatus = null;
        Threading.setShuttingDownFlag(false);
        assertThrows(SecurityException.class, () -> SingletonHelper.getUIInstance().shutdown(true));
        assertEquals(0, exitStatus);
        waitFor("the icon to leave the tray", () -> trayIcon() == null);
    }

    @Test
    @Order(3)
    void aShutdownWhileOneIsUnderWayExitsAtOnce() {
        exitStatus = null;
        Threading.setShuttingDownFlag(true);
        assertThrows(SecurityException.class, () -> SingletonHelper.getUIInstance().shutdown_LOCAL(false));
        assertEquals(0, exitStatus);
    }

    /** The program started in a JVM of its own; its output goes to the log file. */
    static Process child(String log) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                L17HelperTrayIcon.class.getName(), "relaunch").redirectErrorStream(true).redirectOutput(new File(log)).start();
        waitFor("the child's ready balloon", () -> read(log).contains("is ready...!"));
        return p;
    }

    @Test
    @Order(4)
    void theOsShutdownSignalReachesTheProgram() throws Exception {
        Process p = child("child.log");
        p.destroy();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), "the signal is handled, not the default exit 143");
        assertTrue(read("child.log").contains("OS shutdown signalled"));
    }

    @Test
    @Order(5)
    void theJvmShutdownHookReleasesTheIcon() throws Exception {
        Process p = child("child2.log");
        new ProcessBuilder("kill", "-INT", String.valueOf(p.pid())).start().waitFor();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(read("child2.log").contains("Releasing TrayIcon resources..."), read("child2.log"));
    }
}
