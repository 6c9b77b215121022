/*
 * Drives the Replacement Reports window and the tasks that need raised rights against one program
 * instance and a report server run as a separate JVM. Setup lays out the drive, starts the server
 * on a free port, installs an executable as the opener, writes the settings file with the server
 * address and opener path, and writes a two-line customer file, all before the program starts so
 * that it reads them. The tests run in their stated order: the first opens the reports window and
 * stores it in a static field that the next three reuse. Later tests check local copies, the
 * server's data folder, file permissions and programs' logs.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 6, the Replacement Reports window, and jobs 11, 12 and 16, the elevated tasks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportsAndAdminTest {

    /**
     * Every server process started for this class, so the after-all step can end them.
     */
    static final List<Process> servers = new ArrayList<>();
    /**
     * The server-side folder where the test expects this customer's chosen reports; its leading
     * part pairs the id and name lines written to CUSTID.TXT.
     */
    static Path kept;
    /**
     * Static because JUnit makes a new test instance per method; set by the first test and read by
     * the next three.
     */
    static java.awt.Window window;

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        Path data = Files.createDirectories(Paths.get("server-data").toAbsolutePath());
        Files.createDirectories(Paths.get("C:/opener"));
        // The copied program becomes the opener the program runs; the tests later read
        // programs.log in that folder for the files it was asked to open.
        Files.copy(Paths.get("../../stubs/windows/program"), Paths.get("C:/opener/xdg-open"));
        Paths.get("C:/opener/xdg-open").toFile().setExecutable(true);
        // Overwrites the empty settings freshDrive wrote; each list element becomes one line, the
        // first being the server's address line returned by startServer.
        Files.write(Paths.get("C:/cross_jv/L17Helper.properties"), List.of(startServer(data, servers),
                "Opener=" + Paths.get("C:/opener/xdg-open").toAbsolutePath()));
        Files.write(Paths.get("C:/CROSSUPD/CUSTINFO/CUSTID.TXT"), "5\nOgdenville\n".getBytes());
        kept = data.resolve("5_Ogdenville/CUSTINFO/ReplRpts");
        // Started last so that the settings, opener and customer file are all in place when it
        // reads them.
        L17HelperTrayIcon.main(new String[] { "relaunch" });
    }

    @AfterAll
    static void stop() {
        servers.forEach(Process::destroy);
    }

    static void select(int entry) throws Exception {
        // Run on the event thread and waited for, so the selection's listeners have filled in the
        // details before the test reads the window's text.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Component c : all(window)) {
                if (c instanceof JList) {
                    ((JList<?>) c).setSelectedIndex(entry);
                }
            }
        });
    }

    @Test
    @Order(1)
    void theWindowAsksForAnEntryFirst() throws Exception {
        choose("Select Library 1.7 Replacement Reports...");
        window = windowWithButton("Use Replacement Report");
        press("View Replacement Sample");
        // Viewing with no entry selected gives only a message dialog.
        assertTrue(answer("OK").contains("No Report Entry Selected!"));
    }

    @Test
    @Order(2)
    void samplesOpenWithTheDesktopsOpener() throws Exception {
        select(0);
        assertTrue(text(window).contains("Filename: L1732.RPT"));
        press("View Replacement Sample");
        // The opener logs what it was given, so the sample's file name showing up in its log shows
        // the program handed the file to it.
        waitForFile("C:/opener/programs.log", "Replacement Shelf List Report.pdf");
        press("View Original Sample");
        waitForFile("C:/opener/programs.log", "Original Shelf List Report.pdf");
        // The hint appears only after the original sample has been opened.
        waitFor("the hint", () -> text(window).contains("click the \"Use Original Report\" button."));
    }

    @Test
    @Order(3)
    void aReplacementIsUsedAndRecordedOnTheServerThenUndone() throws Exception {
        select(38);
        press("Use Replacement Report");
        assertTrue(answer("OK").contains("has been recorded."));
        assertTrue(Files.exists(Paths.get("C:/L17/L1722CRD.RPT")));
        // Recorded on the server as well as copied into the library folder on this machine.
        assertTrue(Files.exists(kept.resolve("L1722CRD.RPT")));
        press("Use Original Report");
        assertTrue(answer("OK").contains("has been recorded."));
        assertFalse(Files.exists(kept.resolve("L1722CRD.RPT")));
        // Using the original again removes the report from both the server's folder and the local
        // record folder.
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/CUSTINFO/ReplRpts/L1722CRD.RPT")));
    }

    @Test
    @Order(4)
    void offlineTheChoiceStaysOnThisComputer() throws Exception {
        select(19);
        // invokeLater, not invokeAndWait: the click opens a modal dialog, and waiting on it would
        // block the test thread that has to answer that dialog.
        SwingUtilities.invokeLater(() -> {
            for (java.awt.Component c : all(window)) {
                if (c instanceof JCheckBox) {
                    ((JCheckBox) c).doClick();
                }
            }
        });
        answer("OFFLINE MODE");
        press("Use Replacement Report");
        assertTrue(answer("OK").contains("has been selected only for this computer"));
        assertTrue(Files.exists(Paths.get("C:/L17/L1725SET.RPT")));
        // With the box ticked the choice is made locally and nothing reaches the server's folder.
        assertFalse(Files.exists(kept.resolve("L1725SET.RPT")));
        // Closes the reports window, which no later test uses.
        answer("Done");
    }

    @Test
    @Order(5)
    void grantingAccessMakesTheLibraryFoldersWritableByEveryAccount() throws Exception {
        Path db = Files.write(Paths.get("C:/L17/LIB.L17"), "db".getBytes());
        // Owner-only permissions, so the item has to add write access for others.
        Files.setPosixFilePermissions(db, PosixFilePermissions.fromString("rw-------"));
        choose("Grant required access for Limited Windows Accounts to Library 1.7 files and folders");
        answer("OK");
        waitFor("the access", () -> {
            try {
                return Files.getPosixFilePermissions(db).contains(PosixFilePermission.OTHERS_WRITE);
            } catch (Exception e) {
                return false;
            }
        });
        // The program logs a balloon announcing the raised rights.
        balloonSaying("Elevating privileges...");
    }

    @Test
    @Order(6)
    void reinstallRunsTheReinstaller() throws Exception {
        choose("Re-install Library 1.7");
        // The reinstaller's log line must carry this JVM's process id, since the program runs
        // inside the test JVM.
        waitForFile("C:/CROSSUPD/programs.log", "CL_REINSTALL.exe " + ProcessHandle.current().pid());
    }

    @Test
    @Order(7)
    void clearingCustomerInformationAsksForItAgain() throws Exception {
        choose("Clear customer information and prompt for re-entry...");
        // Clearing asks twice, the id first and then the name; each call fills the showing input
        // dialog and presses OK.
        type("6");
        type("Capital City");
        // The program rewrites the customer file as two lines, each ending in a newline.
        waitFor("the new customer", () -> read("C:/CROSSUPD/CUSTINFO/CUSTID.TXT").equals("6\nCapital City\n"));
    }
}
