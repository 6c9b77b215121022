/*
 * Starts the tray program once with a network share and drive letter configured, a default
 * database, and install and no-auto-open marker files. It then picks tray menu items in declared
 * order. Each check reads the programs.log in a program folder to see which executable started and
 * with what argument. The tests share that one running program, so earlier choices, such as an
 * opened client, shape later ones.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1 (multi-user drive, auto-open), 2, 3, 4, 5 and 7: Library 1.7 and its utilities from the tray. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {

    static final Path L17 = Paths.get("C:/L17");
    static final String DB = "C:\\L17\\LIB.L17";

    @BeforeAll
    static void start() throws Exception {
        // L: is to end up as a symbolic link to the relative folder HOST/SHARE, which test 1
        // checks.
        freshDrive("Server=\\\\\\\\HOST\\\\SHARE", "driveL=L:");
        Files.createDirectories(Paths.get("HOST/SHARE"));
        Files.write(Paths.get("C:/cross_jv/defaultD.txt"), DB.getBytes());
        Files.write(L17.resolve("LIB.L17"), "the library".getBytes());
        // With installed.txt present, the start must open the default database once despite
        // noautoopen.txt, and must delete installed.txt.
        Files.createFile(Paths.get("C:/cross_jv/noautoopen.txt"));
        Files.createFile(Paths.get("C:/CROSSUPD/installed.txt"));
        L17HelperTrayIcon.main(new String[0]);
    }

    @AfterAll
    static void end() {
        // Ends any client the tests left running.
        L17HelperTrayIcon.cancelL17(true, false, false);
    }

    /** The lines the program stand-ins of that folder logged; the log starts again. */
    static List<String> ran(Path dir) throws Exception {
        // Waits until some program writes the log and returns its lines. The log is deleted so the
        // next call sees only new launches. The empty invokeAndWait then lets work already queued
        // on the event thread finish.
        Path log = dir.resolve("programs.log");
        List<String> l = waitFor("a program to run in " + dir, () -> {
            try {
                return Files.exists(log) ? Files.readAllLines(log) : null;
            } catch (Exception e) {
                return null;
            }
        });
        Files.delete(log);
        SwingUtilities.invokeAndWait(() -> {
        });
        return l;
    }

    @Test
    @Order(1)
    void startMapsTheDriveAndOpensTheDefaultDatabaseOnceAfterAnInstall() throws Exception {
        // L17.EXE was started with the default database as its argument.
        assertEquals(List.of("L17.EXE " + DB), ran(L17));
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/installed.txt")));
        assertTrue(Files.isDirectory(Paths.get("L:")));
        assertEquals(Paths.get("HOST/SHARE").toAbsolutePath(), Files.readSymbolicLink(Paths.get("L:")));
    }

    @Test
    @Order(2)
    void openOpensTheDefaultDatabaseOrFallsBackWithAWarning() throws Exception {
        choose("Open CROSS Library...");
        assertEquals(List.of("L17.EXE " + DB), ran(L17));
        Files.move(L17.resolve("LIB.L17"), L17.resolve("LIB.BAK"));
        choose("Open CROSS Library...");
        // With LIB.L17 renamed away, the client starts with an empty argument and a balloon warns
        // that the default was not found.
        assertEquals(List.of("L17.EXE "), ran(L17));
        balloonSaying("LIB.L17) not found!");
        Files.move(L17.resolve("LIB.BAK"), L17.resolve("LIB.L17"));
    }

    @Test
    @Order(3)
    void openWithNoDefaultDatabase() throws Exception {
        choose("Open CROSS Library...(no default database)");
        assertEquals(List.of("L17.EXE "), ran(L17));
    }

    @Test
    @Order(4)
    void theUnusedAccessionReportRunsOnTheOpenDatabase() throws Exception {
        // With no client running, the report refuses and asks for the database to be opened first.
        // Once it is open, L17UACCN.EXE runs in C:/CROSS_REPORTS on a copy named LIB2.mdb whose
        // bytes match LIB.L17.
        L17HelperTrayIcon.cancelL17(true, false, false);
        choose("Unused Accession # Report... (current database)");
        balloonSaying("FIRST, open your database in Library 1.7!");
        choose("Open CROSS Library...");
        ran(L17);
        choose("Unused Accession # Report... (current database)");
        assertEquals(List.of("L17UACCN.EXE "), ran(Paths.get("C:/CROSS_REPORTS")));
        assertEquals("the library", new String(Files.readAllBytes(Paths.get("C:/CROSS_REPORTS/LIB2.mdb"))));
    }

    @Test
    @Order(5)
    void combineRunsOnTheOpenDatabaseOrWithAnEmptyArgument() throws Exception {
        choose("Open CROSS Library...");
        ran(L17);
        choose("Combine Subjects, Publishers, Media Types...");
        assertEquals(List.of("Combine.exe " + DB), ran(L17));
        // The second choice finds no open database and passes an empty argument.
        choose("Combine Subjects, Publishers, Media Types...");
        assertEquals(List.of("Combine.exe "), ran(L17));
    }

    @Test
    @Order(6)
    void aMissingDatabaseIsOfferedBackFromItsNewestBackup() throws Exception {
        Path predbrbl = Files.createDirectories(L17.resolve("PREDBRBL"));
        // The file whose name sorts later is made one day (86,400,000 ms) older on disk. The
        // backup holding newer must be recovered, so recency is judged by modification time, not
        // by name.
        Path older = Files.write(predbrbl.resolve("B4_Operation_OLD.L17_20260101.L17"), "older".getBytes());
        Files.write(predbrbl.resolve("B4_Operation_OLD.L17_20250101.L17"), "newer".getBytes());
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));
        choose("Open CROSS Library...(no default database)");
        assertTrue(answer("Recover File").contains("(OLD.L17)"));
        ran(L17);
        // In multi-user mode the recovered file is written to L:, the drive mapped at start.
        assertEquals("newer", new String(Files.readAllBytes(Paths.get("L:/OLD.L17"))), "multi-user mode recovers to the drive");
    }

    @Test
    @Order(7)
    void dontPromptAgainLeavesAnIgnoreMarker() throws Exception {
        // Choosing not to be asked again must leave an upper-cased .ignore marker beside the
        // backup and recover nothing. The next open must then start the client without asking.
        Files.write(Files.createDirectories(L17.resolve("PREDBRBL")).resolve("B4_Repair_GONE.L17_20260101.L17"), "gone".getBytes());
        choose("Open CROSS Library...(no default database)");
        assertTrue(answer("Don't prompt me again for this file!").contains("(GONE.L17)"));
        ran(L17);
        assertTrue(Files.exists(L17.resolve("PREDBRBL/B4_REPAIR_GONE.L17_20260101.L17.ignore")));
        assertFalse(Files.exists(Paths.get("L:/GONE.L17")));
        choose("Open CROSS Library...(no default database)");
        assertEquals(List.of("L17.EXE "), ran(L17));
    }
}
