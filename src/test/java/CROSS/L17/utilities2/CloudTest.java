/*
 * Runs the backup, restore, listing and rebuild jobs of the tray program against a server started
 * as a separate process. The tests run in declared order because they share state: the backups
 * made first are listed and restored later, and the servers are stopped in the last test. Setup
 * writes what startServer returns into the program's properties file, writes a customer ID file,
 * starts the program, and makes two databases. Operations that show dialogs run on another thread
 * while this one answers them.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import CROSS.L17.utilities.Util;
import CROSS.concurrent.SingletonHelper;
import CROSS.local.interf.IL17TrayIcon.operations;
import CROSS.os.filesystem.File;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 21, 22, 23 and 28 against the CROSS server replacement, run as a process of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudTest {

    /**
     * Every server process started, so that stop and the unreachable-server test can destroy them.
     */
    static final List<Process> servers = new ArrayList<>();
    static Path customer;
    static L17HelperTrayIcon ui;

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        Path data = Files.createDirectories(Paths.get("server-data").toAbsolutePath());
        // Written before main is called below.
        Files.write(Paths.get("C:/cross_jv/L17Helper.properties"), startServer(data, servers).getBytes());
        Files.write(Paths.get("C:/CROSSUPD/CUSTINFO/CUSTID.TXT"), "1234\nSpringfield School\n".getBytes());
        // The customer's files are expected in a folder named ID_name, from the two lines of
        // CUSTID.TXT.
        customer = data.resolve("1234_Springfield School");
        L17HelperTrayIcon.main(new String[] { "relaunch" });
        ui = SingletonHelper.getUIInstance();
        // LIB gets 30 records and KIDS 5; later tests check these counts after rebuilds and after
        // a failed restore.
        database("LIB", 30);
        database("KIDS", 5);
    }

    @AfterAll
    static void stop() {
        servers.forEach(Process::destroy);
    }

    /** A Library 1.7 database C:\L17\<name>.L17 with n records. */
    static void database(String name, int n) throws Exception {
        // Starts from the program's own empty database and fills Accession#, Title and Author for
        // records 1 to n. With immediatelyReleaseResources the file is let go when the connection
        // closes, so the program can open it next.
        File db = Util.unpackEmptyDB(new File("C:\\L17"), name, ".L17", false, false, operations.OP_REBUILD, op -> false);
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + db.getAbsolutePath() + ";immediatelyReleaseResources=true"); Statement s = c.createStatement()) {
            for (int i = 1; i <= n; i++) {
                s.executeUpdate("INSERT INTO [LIBRARY RECORDS] ([Accession#], [Title], [Author]) VALUES (" + i + ", 'Title " + i + "', 'Author')");
            }
        }
    }

    static int records(String db) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File(db).getAbsolutePath() + ";immediatelyReleaseResources=true");
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM [LIBRARY RECORDS]")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    static Path kept(String machine, String db) {
        // The folder the backups of one machine's database are expected in, where the database
        // path is in the comma form that convertPath makes of C:/L17/ paths.
        return customer.resolve("backups").resolve(machine).resolve("C^,L17," + db);
    }

    @Test
    @Order(1)
    void backupsFromTwoMachinesAreKeptWithTheirPreviousOnes() throws Exception {
        byte[] lib = Files.readAllBytes(Paths.get("C:/L17/LIB.L17"));
        // The machine name is read from this file, so rewriting it between backups makes one
        // program act as two machines.
        Files.write(Paths.get("C:/cross_jv/machineName.txt"), "FRONT DESK".getBytes());
        assertTrue(L17HelperTrayIcon.iBackupFile(ui, "C:\\L17\\LIB.L17", false, false));
        // A second backup of LIB from the same machine keeps the first, so that folder must hold
        // two entries, one of them LATEST_BACKUP.
        assertTrue(L17HelperTrayIcon.iBackupFile(ui, "C:\\L17\\LIB.L17", false, false));
        Files.write(Paths.get("C:/cross_jv/machineName.txt"), "OFFICE".getBytes());
        assertTrue(L17HelperTrayIcon.iBackupFile(ui, "C:\\L17\\KIDS.L17", false, false));
        assertArrayEquals(lib, Files.readAllBytes(kept("FRONT DESK", "LIB.L17").resolve("LATEST_BACKUP")));
        assertEquals(2, kept("FRONT DESK", "LIB.L17").toFile().list().length);
        assertTrue(Files.exists(kept("OFFICE", "KIDS.L17").resolve("LATEST_BACKUP")));
        // Backing up must leave the local file unchanged.
        assertArrayEquals(lib, Files.readAllBytes(Paths.get("C:/L17/LIB.L17")));
    }

    @Test
    @Order(2)
    void theChosenBackupIsRestoredToANewPath() throws Exception {
        // The restore shows modal forms, so it runs on another thread while this one finds the
        // form and fills it in.
        CompletableFuture<Boolean> restored = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.iGetListOfBackups0(ui, false, false));
        SelectRestoreOption form = (SelectRestoreOption) windowWithButton("Restore the backup selected above...");
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Component c : all(form)) {
                // Choosing FRONT DESK in the machine list must select LIB's latest backup, which
                // the next two asserts check.
                if ("MachineNames".equals(c.getName())) {
                    ((JComboBox<?>) c).setSelectedItem("FRONT DESK");
                }
            }
        });
        assertEquals("C:/L17/LIB.L17", form.getDatabaseToRestore());
        assertEquals("LATEST_BACKUP", form.getBackupName());
        press("Restore the backup selected above...");
        // The typed target path contains a space and a bracketed number; the restored file must
        // equal the kept backup byte for byte.
        type("C:\\L17\\COPY (2)\\RESTORED.L17");
        assertTrue(restored.get(60, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(kept("FRONT DESK", "LIB.L17").resolve("LATEST_BACKUP")),
                Files.readAllBytes(Paths.get("C:/L17/COPY (2)/RESTORED.L17")));
    }

    @Test
    @Order(3)
    void aRestoreWithoutSuchABackupFails() throws Exception {
        // The server has no backup for NONE.L17, so the restore fails and a balloon reports it.
        assertFalse(L17HelperTrayIcon.iRestore(ui, "C^,L17", new File("C:\\L17\\NONE.L17"), "FRONT DESK", "LATEST_BACKUP", "NONE.L17", false, false));
        balloonSaying("Library 1.7 Restore Failed...");
        // Restoring over the existing KIDS.L17 first asks for confirmation. When the download then
        // fails, the old file must be put back with its 5 records.
        CompletableFuture<Boolean> over = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.iRestore(ui, "C^,L17", new File("C:\\L17\\KIDS.L17"),
                "FRONT DESK", "LATEST_BACKUP", "NONE.L17", false, false));
        answer("Accept and Restore over existing database");
        assertFalse(over.get(60, TimeUnit.SECONDS));
        assertEquals(5, records("C:\\L17\\KIDS.L17"), "the database it would have replaced is back");
    }

    @Test
    @Order(4)
    void theCloudRebuildGivesBackADatabaseWithEveryRecordThatTakesAnImport() throws Exception {
        // The cloud rebuild must keep all 30 records of LIB.
        L17HelperTrayIcon.iRebuildL17(ui, "C:\\L17\\LIB.L17");
        assertEquals(30, records("C:\\L17\\LIB.L17"));
        // MORE gets records 1 to 32 and then loses 1 to 30, leaving 31 and 32. Importing its
        // export into the rebuilt LIB gives 30 + 2 = 32 records.
        database("MORE", 32);
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File("C:\\L17\\MORE.L17").getAbsolutePath() + ";immediatelyReleaseResources=true")) {
            c.createStatement().executeUpdate("DELETE FROM [LIBRARY RECORDS] WHERE [Accession#] <= 30");
        }
        assertTrue(L17HelperTrayIcon.exportDB(ui, "C:\\L17\\MORE.L17", "MORE.TXT", false, operations.OP_EXPORT, false, false));
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.importDB(ui, "C:\\L17\\LIB.L17", "C:\\L17\\MORE.TXT", false, false));
        press("Import");
        assertTrue(done.get(60, TimeUnit.SECONDS));
        assertEquals(32, records("C:\\L17\\LIB.L17"), "the rebuilt database takes an import in the same run");
    }

    @Test
    @Order(4)
    void aLocalRebuildThatCannotBeDoneHereGoesToTheCloud() throws Exception {
        // An Access 2000 file whose LIBRARY RECORDS table lacks Accession#. The local rebuild
        // cannot take it, so it goes to the cloud, and all 7 rows must come back.
        try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + new File("C:\\L17\\OLD.L17").getAbsolutePath()
                + ";newdatabaseversion=V2000;immediatelyReleaseResources=true"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE [LIBRARY RECORDS] ([Title] VARCHAR(50))"); // no Accession#
            for (int i = 1; i <= 7; i++) {
                s.executeUpdate("INSERT INTO [LIBRARY RECORDS] ([Title]) VALUES ('Title " + i + "')");
            }
        }
        L17HelperTrayIcon.L17Rebuilder0(ui, "C:\\L17\\OLD.L17", false, false); // answers the caller's failOutIfNeededOtherwiseSuccess
        assertEquals(7, records("C:\\L17\\OLD.L17"));
        // A link to a missing file takes away the empty database that the local rebuild copies
        // into, so KIDS goes to the cloud as well. The link is deleted afterwards so later tests
        // see the normal layout.
        Path blank = Files.createSymbolicLink(Paths.get("C:/CROSSUPD/CROSSRB.WRK"), Paths.get("/nonexistent/CROSSRB.WRK")); // no empty database to rebuild into
        L17HelperTrayIcon.L17Rebuilder0(ui, "C:\\L17\\KIDS.L17", false, false);
        Files.deleteIfExists(blank);
        assertEquals(5, records("C:\\L17\\KIDS.L17"));
    }

    @Test
    @Order(5)
    void theMachineNameIsAskedForOnceAndKept() throws Exception {
        // With the name file gone, the first call asks for a name. The second must return the same
        // name without asking, which shows it was kept.
        Files.delete(Paths.get("C:/cross_jv/machineName.txt"));
        CompletableFuture<String> name = CompletableFuture.supplyAsync(L17HelperTrayIcon::getMachineName);
        type("Library PC");
        assertEquals("Library PC", name.get(20, TimeUnit.SECONDS));
        assertEquals("Library PC", L17HelperTrayIcon.getMachineName());
    }

    @Test
    @Order(6)
    void withoutCustomerInformationTheServerRefusesAndTheUserIsTold() throws Exception {
        // Without CUSTID.TXT the server refuses the listing: the user gets an OK dialog and the
        // call returns false. The file is written back for the next test.
        Files.delete(Paths.get("C:/CROSSUPD/CUSTINFO/CUSTID.TXT"));
        CompletableFuture<Boolean> listed = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.iGetListOfBackups0(ui, false, false));
        assertTrue(answer("OK").contains("Internet restore function unable to complete!"));
        assertFalse(listed.get(20, TimeUnit.SECONDS));
        Files.write(Paths.get("C:/CROSSUPD/CUSTINFO/CUSTID.TXT"), "1234\nSpringfield School\n".getBytes());
    }

    @Test
    @Order(7)
    void anUnreachableServerOffersRetryOrOffline() throws Exception {
        // All servers are destroyed and the first is awaited so the connection surely fails. The
        // user retries once and then chooses offline, so the listing returns false. This test
        // comes last because the servers stay down.
        servers.forEach(Process::destroy);
        servers.get(0).waitFor();
        CompletableFuture<Boolean> listed = CompletableFuture.supplyAsync(() -> L17HelperTrayIcon.iGetListOfBackups0(ui, false, false));
        assertTrue(answer("Retry").contains("cannot be reached"));
        assertTrue(answer("Work OFFLINE").contains("cannot be reached"));
        assertFalse(listed.get(20, TimeUnit.SECONDS));
    }
}
