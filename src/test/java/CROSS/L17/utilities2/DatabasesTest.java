/*
 * Runs export, local rebuild, import and merge on real Access files. Each file is made from the
 * program's empty database and filled through UCanAccess. The tests run in declared order because
 * each uses files that earlier ones left: order 3 imports the 300-record export from order 1,
 * order 6 imports the export from order 5, and order 7 checks the TWO database that order 6 built.
 * Operations that show dialogs run on another thread while the test presses buttons and answers
 * them.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.L17.utilities.Util;
import CROSS.concurrent.SingletonHelper;
import CROSS.local.interf.IL17TrayIcon.operations;
import CROSS.os.filesystem.File;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.awt.Window;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 24, 25, 26 and 27 on real Access files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabasesTest {

    static L17HelperTrayIcon ui;

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        L17HelperTrayIcon.main(new String[] { "relaunch" });
        ui = SingletonHelper.getUIInstance();
    }

    /** C:\L17\<name>.L17 with the records from first to last Accession#, and one subject, publisher and type. */
    static void database(String name, int first, int last) throws Exception {
        // Each database gets one subject, publisher and type, so every record can point at code 1
        // for all three. The author's quote is written as two single quotes in SQL.
        Util.unpackEmptyDB(new File("C:\\L17"), name, ".L17", false, false, operations.OP_REBUILD, op -> false);
        sql(name, "INSERT INTO [SUBJECTS] ([Subject Name]) VALUES ('Birds')", "INSERT INTO [PUBLISHERS] ([Publisher Name]) VALUES ('Acme')",
                "INSERT INTO [TYPES] ([Type Name], [Days Due]) VALUES ('Book', 14)");
        // One statement per Accession# from first to last inclusive, so first 295 and last 305
        // give 11 records.
        String[] rows = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            rows[i - first] = "INSERT INTO [LIBRARY RECORDS] ([Accession#], [Title], [Author], [Subject 1], [Publisher], [Item Type], [Cost])"
                    + " VALUES (" + i + ", 'Title " + i + "', 'O''Brien', 1, 1, 1, 9.5)";
        }
        sql(name, rows);
    }

    /**
     * All statements share one connection, which is closed at the end so the program can open the
     * file.
     */
    static void sql(String name, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File("C:\\L17\\" + name + ".L17").getAbsolutePath() + ";immediatelyReleaseResources=true");
                Statement s = c.createStatement()) {
            for (String q : statements) {
                s.executeUpdate(q);
            }
        }
    }

    static List<Integer> accessions(String name) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File("C:\\L17\\" + name + ".L17").getAbsolutePath() + ";immediatelyReleaseResources=true");
                ResultSet rs = c.createStatement().executeQuery("SELECT [Accession#] FROM [LIBRARY RECORDS] ORDER BY [Accession#]")) {
            List<Integer> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(rs.getInt(1));
            }
            return l;
        }
    }

    @Test
    @Order(1)
    void exportWritesTheRecordsWithTheirNamesToATextFile() throws Exception {
        database("LIB", 1, 300);
        // A pre-operation backup of LIB dated 400 days back. The long literal matters: 400 ×
        // 86,400,000 = 34,560,000,000 ms, which would overflow an int.
        java.io.File old = Files.write(Files.createDirectories(Paths.get("C:/L17/PREDBRBL")).resolve("B4_Operation_LIB.L17_OLD.L17"), new byte[1]).toFile();
        old.setLastModified(System.currentTimeMillis() - 400L * 24 * 3600 * 1000);
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.exportDB(ui, "C:\\L17\\LIB.L17", "EXPORT.TXT", true,
                operations.OP_EXPORT, false, false));
        assertTrue(answer("OK").contains("Export is complete!"));
        assertTrue(done.get(60, TimeUnit.SECONDS));
        List<String> lines = Files.readAllLines(Paths.get("C:/L17/EXPORT.TXT"));
        // The header line plus the 300 records.
        assertEquals(301, lines.size());
        // The header and the rows carry names, not codes: subject code 1 shows up as Birds.
        assertTrue(lines.get(0).contains("SubjectName1") && lines.get(0).contains("Publisher Name"), lines.get(0));
        assertTrue(lines.get(1).contains("Birds") && lines.get(1).contains("O'Brien"), lines.get(1));
        assertEquals(300, accessions("LIB").size(), "the database is back in place");
        assertFalse(old.exists(), "a backup older than a year is deleted");
    }

    @Test
    @Order(2)
    void theLocalRebuildKeepsEveryRecordWithAnAccessionNumber() throws Exception {
        // A row without an Accession# makes 301. The rebuild drops it, leaving 300, and removes
        // its work file CROSSRB.WRK.
        sql("LIB", "INSERT INTO [LIBRARY RECORDS] ([Title]) VALUES ('no Accession#')");
        assertEquals(301, accessions("LIB").size());
        assertTrue(L17HelperTrayIcon.L17Rebuilder0(ui, "C:\\L17\\LIB.L17", false, false));
        assertEquals(300, accessions("LIB").size());
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/CROSSRB.WRK")));
        // A second rebuild right away must not trip over anything the first left behind.
        assertTrue(L17HelperTrayIcon.L17Rebuilder0(ui, "C:\\L17\\LIB.L17", false, false), "a second rebuild at once");
        assertEquals(300, accessions("LIB").size());
        database("NOPUB", 1, 3);
        // A database without a PUBLISHERS table must still rebuild and keep its 3 records. The
        // call is made on another thread with a 60-second limit.
        sql("NOPUB", "DROP TABLE [PUBLISHERS]");
        assertTrue(CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.L17Rebuilder0(ui, "C:\\L17\\NOPUB.L17", false, false)).get(60, TimeUnit.SECONDS));
        assertEquals(3, accessions("NOPUB").size());
    }

    @Test
    @Order(3)
    void importMakesANewDatabaseWithTheNamesMappedBackToCodes() throws Exception {
        // A null target makes the import build a new database, which is checked as IMPORT.L17 with
        // all 300 records.
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.importDB(ui, null, "C:\\L17\\EXPORT.TXT", false, false));
        press("Import");
        assertTrue(done.get(60, TimeUnit.SECONDS));
        assertEquals(300, accessions("IMPORT").size());
        // The join proves that every imported subject name was mapped back to the code of Birds,
        // and that type and publisher came back as 1.
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File("C:\\L17\\IMPORT.L17").getAbsolutePath() + ";immediatelyReleaseResources=true");
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM [LIBRARY RECORDS] INNER JOIN [SUBJECTS] ON [Subject 1] = [Subject Code]"
                        + " WHERE [Subject Name] = 'Birds' AND [Item Type] = 1 AND [Publisher] = 1 AND [Author] = 'O''Brien'")) {
            rs.next();
            assertEquals(300, rs.getInt(1));
        }
    }

    @Test
    @Order(4)
    void mergeDropsTheSameRecordsAndRemapsClashingAccessionNumbers() throws Exception {
        // MIX holds 295 to 305 and LIB 1 to 300, so 295 to 300 clash. Records 295 to 298 keep
        // equal titles and are the same records; 299 and 300 get a different title.
        database("MIX", 295, 305);
        sql("MIX", "UPDATE [LIBRARY RECORDS] SET [Title] = 'Other' WHERE [Accession#] >= 299");
        // The first merge cancels the file chooser, which must end in a No File Chosen message and
        // false.
        CompletableFuture<Boolean> none = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.mergeDB(ui, "C:\\L17\\MIX.L17", null, false, false));
        windowWithButton("Merge");
        press("Cancel");
        assertTrue(answer("OK").contains("No File Chosen to Merge!"));
        assertFalse(none.get(10, TimeUnit.SECONDS));
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.mergeDB(ui, "C:\\L17\\MIX.L17", null, false, false));
        Window w = windowWithButton("Merge");
        // The chooser is set and approved on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> all(w).stream().filter(c -> c instanceof JFileChooser).map(c -> (JFileChooser) c).forEach(c -> {
            c.setSelectedFile(new java.io.File("C:/L17/LIB.L17"));
            c.approveSelection();
        }));
        press("Import");
        // Dropping all duplicates removes 295 to 298 in one answer. Remapping covers 299 and 300,
        // which share an Accession# but not a title.
        assertTrue(answer("Drop ALL Duplicates").contains("Accession#: 295"));
        assertTrue(answer("Remap ALL DUPLICATE Accn#s (if no Title/Author match)").contains("The Accession# 299"));
        answer("OK"); // the next free Accession#, 306
        assertTrue(answer("Save Changes").contains("drop 4 records"));
        assertTrue(done.get(60, TimeUnit.SECONDS));
        List<Integer> merged = accessions("MIX");
        // 11 + 300 − 4 = 307 records. The two remapped records get 306 and 307, after MIX's
        // highest, 305, which puts them at indexes 304 to 306.
        assertEquals(307, merged.size());
        assertEquals(List.of(305, 306, 307), merged.subList(304, 307));
    }

    @Test
    @Order(5)
    void anExportOfADatabaseOutsideTheLibraryFolderHoldsOnlyItsRecords() throws Exception {
        // BRANCH is moved out of C:\L17, and a file named EXPORT.TXT is put beside it. The export
        // must still overwrite C:\L17\EXPORT.TXT and leave that other file alone.
        database("BRANCH", 1, 2);
        Files.createDirectories(Paths.get("C:/DATA"));
        Files.move(Paths.get("C:/L17/BRANCH.L17"), Paths.get("C:/DATA/BRANCH.L17"));
        Files.write(Paths.get("C:/DATA/EXPORT.TXT"), "not an export".getBytes());
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.exportDB(ui, "C:\\DATA\\BRANCH.L17", "EXPORT.TXT", true,
                operations.OP_EXPORT, false, false));
        answer("OK");
        assertTrue(done.get(60, TimeUnit.SECONDS));
        assertEquals(3, Files.readAllLines(Paths.get("C:/L17/EXPORT.TXT")).size(), "the header and its 2 records, after an export of 300");
        assertEquals("not an export", read("C:/DATA/EXPORT.TXT"));
    }

    @Test
    @Order(6)
    void anExportAndTwoImportsOfOneDatabaseInOneRunKeepAllTheRecords() throws Exception {
        // TWO holds 101 and 102, and ONE holds 50. Importing EXPORT.TXT, which holds BRANCH's 1
        // and 2, and then ONE.TXT into TWO must keep all five records.
        database("TWO", 101, 102);
        database("ONE", 50, 50);
        for (String name : new String[] { "ONE", "TWO" }) {
            assertTrue(L17HelperTrayIcon.exportDB(ui, "C:\\L17\\" + name + ".L17", name + ".TXT", false, operations.OP_EXPORT, false, false));
        }
        for (String file : new String[] { "EXPORT.TXT", "ONE.TXT" }) {
            CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.importDB(ui, "C:\\L17\\TWO.L17", "C:\\L17\\" + file, false, false));
            press("Import");
            assertTrue(done.get(60, TimeUnit.SECONDS));
        }
        assertEquals(List.of(1, 2, 50, 101, 102), accessions("TWO"));
    }

    @Test
    @Order(7)
    void anImportOfATextFileThatIsNotThereFailsAndLeavesTheDatabase() throws Exception {
        // A missing text file must fail the import and leave TWO's five records untouched.
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.importDB(ui, "C:\\L17\\TWO.L17", "C:\\L17\\NOSUCH.TXT", false, false));
        press("Import");
        assertFalse(done.get(60, TimeUnit.SECONDS));
        assertEquals(List.of(1, 2, 50, 101, 102), accessions("TWO"));
    }
}
