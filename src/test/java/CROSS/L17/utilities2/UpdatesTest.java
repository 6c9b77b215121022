/*
 * These tests start the replacement CROSS server, point the helper at it and launch the tray icon
 * program, then check its update runs against what the server publishes. The ordered tests 1 to 5
 * share the server's published folder, the customer's CUSTINFO and the CROSSUPD tree, so each one
 * builds on the files the previous ones left. Two unordered tests call the private queue methods
 * by reflection.
 */
package CROSS.L17.utilities2;

import static CROSS.L17.utilities2.TestDesktop.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 19 and job 1's update checks, against the CROSS server replacement; the update queue's rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdatesTest {

    /**
     * Server processes started by startServer, all destroyed after the last test.
     */
    static final List<Process> servers = new ArrayList<>();
    static Path published;
    static Path custinfo;

    @BeforeAll
    static void start() throws Exception {
        freshDrive();
        Path data = Files.createDirectories(Paths.get("server-data").toAbsolutePath());
        // The helper reads its server settings from whatever startServer returns for this data
        // folder.
        Files.write(Paths.get("C:/cross_jv/L17Helper.properties"), startServer(data, servers).getBytes());
        Files.write(Paths.get("C:/CROSSUPD/CUSTINFO/CUSTID.TXT"), "77\nShelbyville Library\n".getBytes());
        published = data.resolve("published");
        // Named custID_licName like the server's customer folders, matching the pair in
        // CUSTID.TXT; files put here reach the client in the zipped CUSTINFO.
        custinfo = Files.createDirectories(data.resolve("77_Shelbyville Library/CUSTINFO/ReplRpts"));
        L17HelperTrayIcon.main(new String[] { "relaunch" });
    }

    @AfterAll
    static void stop() {
        servers.forEach(Process::destroy);
    }

    /** Update checks closer together than 15 s are suppressed: wait that out. */
    static void afterTheSuppressionWindow() throws InterruptedException {
        // Half a second more than the window, so timing jitter cannot land inside it.
        Thread.sleep(15_500);
    }

    static String log(String dir) {
        return read(dir + "/programs.log");
    }

    @Test
    @Order(1)
    void theFirstCheckComesShortlyAfterStartAndRepeatsEveryFourHours() throws Exception {
        waitForFile("C:/cross_jv/L17Helper.log", "GETUPDATES answered 200");
        // Four hours is 240 minutes; more than 230 left proves the next run was scheduled about
        // four hours out, allowing for the time already spent.
        waitFor("the next check to be due", () -> L17HelperTrayIcon.sfUpdatesCheck.getDelay(TimeUnit.MINUTES) > 230);
    }

    @Test
    @Order(2)
    void publishedUpdatesAreFetchedQueuedAndDeployedInOrder() throws Exception {
        // With no MODE.txt, GETUPDATES offers this as a CL part sequenced UPDATE, and
        // InstallOnline.exe as INSTALL.
        Files.copy(Paths.get("../../stubs/windows/program"), published.resolve("CL_UPDATE.exe"));
        Files.copy(Paths.get("../../stubs/windows/program"), published.resolve("InstallOnline.exe"));
        // A new report changes the CUSTINFO zip's hash, so it is sent as ZBCI_421.
        Files.write(custinfo.resolve("L1732.RPT"), "replacement report".getBytes());
        afterTheSuppressionWindow();
        choose("Check for Updates Now...");
        waitFor("the updater to run", () -> log("C:/CROSSUPD").contains("CL_UPDATE.exe"));
        // The installer ran exactly once, from WORK.
        assertEquals("InstallOnline.exe \n", log("C:/CROSSUPD/WORK"));
        assertArrayEquals(Files.readAllBytes(published.resolve("CL_UPDATE.exe")), Files.readAllBytes(Paths.get("C:/CROSSUPD/CL_UPDATE.exe")));
        balloonSaying("CROSS Library Installing...");
        assertEquals("replacement report", new String(Files.readAllBytes(Paths.get("C:/L17/L1732.RPT"))));
        assertTrue(Files.exists(Paths.get("C:/CROSSUPD/CUSTINFO/ReplRpts/L1732.RPT")));
        // seq.txt holds the pending steps; its absence means every queued step ran.
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/WORK/seq.txt")), "the queue is empty again");
    }

    @Test
    @Order(3)
    void aCheckWithNothingNewDownloadsNothing() throws Exception {
        // Removing the log and the report means any rerun or reapplied update would show up again.
        Files.delete(Paths.get("C:/CROSSUPD/programs.log"));
        Files.delete(Paths.get("C:/L17/L1732.RPT"));
        afterTheSuppressionWindow();
        L17HelperTrayIcon.checkForUpdates(true);
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/programs.log")));
        // All hashes now match, so the server answers NONE and the client has nothing to run or
        // unpack.
        assertFalse(Files.exists(Paths.get("C:/L17/L1732.RPT")), "the account updates are not applied again");
    }

    @Test
    @Order(4)
    void anInstallerOlderThanTheCutoffIsRemovedNotRun() throws Exception {
        Path installer = Paths.get("C:/CROSSUPD/WORK/InstallOnline.exe");
        // Without the DONE copy the installer is still pending, so only its date decides what
        // happens to it.
        Files.delete(Paths.get("C:/CROSSUPD/WORK/InstallOnlineDONE.exe"));
        Files.setLastModifiedTime(installer, FileTime.fromMillis(1577836800000L)); // 2020-01-01
        // Unpublished, so the server cannot offer a fresh copy.
        Files.delete(published.resolve("InstallOnline.exe"));
        Files.delete(Paths.get("C:/CROSSUPD/WORK/programs.log"));
        afterTheSuppressionWindow();
        L17HelperTrayIcon.checkForUpdates(true);
        assertFalse(Files.exists(installer));
        assertFalse(Files.exists(Paths.get("C:/CROSSUPD/WORK/programs.log")));
    }

    /** The drop-in ends the program, so the program runs in a JVM of its own; its start checks for updates. */
    @Test
    @Order(5)
    void aHeldDropInUpdateIsPutInPlaceAndTheIconProgramStarted() throws Exception {
        // The server now sequences the held CL update as DROPIN instead of UPDATE.
        Files.write(published.resolve("MODE.txt"), "DROPIN".getBytes());
        Files.copy(Paths.get("../../stubs/windows/program"), Paths.get("C:/cross_jv/UTIL/PutIconInTray.exe"));
        Process p = ShutdownTest.child("dropin.log");
        try {
            // waitFor returns false if the child has not ended within 60 seconds.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program still runs");
        } finally {
            // In finally, so a hung child never outlives the test.
            p.destroyForcibly();
        }
        // The held CL_UPDATE.exe was put in place as CL_DROPIN.exe.
        assertArrayEquals(Files.readAllBytes(published.resolve("CL_UPDATE.exe")), Files.readAllBytes(Paths.get("C:/CROSSUPD/CL_DROPIN.exe")));
        assertEquals("PutIconInTray.exe \n", log("C:/cross_jv/UTIL"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> queue(String method, Object on, Map<String, String> q, String val, boolean onlyOnce) throws Exception {
        // Looked up by exact parameter types, so the private signature must stay HashMap, String,
        // boolean.
        Method m = L17HelperTrayIcon.class.getDeclaredMethod(method, HashMap.class, String.class, boolean.class);
        m.setAccessible(true);
        // putFirst is called on the UI instance, putLast with null as a static method.
        m.invoke(on, q, val, onlyOnce);
        return q;
    }

    @Test
    void putFirstShiftsAndPutLastAppendsOrFillsAGapOnce() throws Exception {
        Object ui = CROSS.concurrent.SingletonHelper.getUIInstance();
        // putFirst C onto 1:A, 2:B moves each entry up a key and puts C at 1.
        assertEquals(Map.of("1", "C", "2", "A", "3", "B"), queue("putFirst", ui, new HashMap<>(Map.of("1", "A", "2", "B")), "C", true));
        // B is already queued and onlyOnce is set, so nothing changes.
        assertEquals(Map.of("1", "A", "2", "B"), queue("putFirst", ui, new HashMap<>(Map.of("1", "A", "2", "B")), "B", true));
        assertEquals(Map.of("1", "A", "2", "B", "3", "C"), queue("putLast", null, new HashMap<>(Map.of("1", "A", "2", "B")), "C", true));
        // A missing key 2 is filled before appending at 4.
        assertEquals(Map.of("1", "A", "2", "C", "3", "B"), queue("putLast", null, new HashMap<>(Map.of("1", "A", "3", "B")), "C", true));
        // With onlyOnce false a duplicate A is appended.
        assertEquals(Map.of("1", "A", "2", "A"), queue("putLast", null, new HashMap<>(Map.of("1", "A")), "A", false));
    }

    @Test
    void anInstallStepSupersedesTheQueuedDropInUpdateAndIconSteps() throws Exception {
        // Key 12 lies outside 1 to 9, so cleanupStep should leave it alone.
        HashMap<String, String> q = new HashMap<>(Map.of("1", "C:/CROSSUPD/CL_INSTALL.exe", "2", "C:/CROSSUPD/CL_DROPIN.exe",
                "3", "C:/CROSSUPD/CL_UPDATE.exe", "4", "C:/CROSSUPD/CL_PIIT.exe", "12", "C:/CROSSUPD/CL_UPDATE.exe"));
        L17HelperTrayIcon.mSeqUpdates = q;
        Method m = L17HelperTrayIcon.class.getDeclaredMethod("cleanupStep", String.class, CROSS.os.filesystem.File.class);
        m.setAccessible(true);
        m.invoke(null, "1", new CROSS.os.filesystem.File("C:\\CROSSUPD\\CL_INSTALL.exe"));
        assertEquals(Map.of("12", "C:/CROSSUPD/CL_UPDATE.exe"), L17HelperTrayIcon.mSeqUpdates, "only keys 1 to 9 are looked at");
        // seq.txt holds the queue as a serialized Java object, so it must equal the map in memory.
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(Paths.get("C:/CROSSUPD/WORK/seq.txt")))) {
            assertEquals(L17HelperTrayIcon.mSeqUpdates, in.readObject());
        }
        // Empties the static queue and its file so later tests start without pending steps.
        L17HelperTrayIcon.mSeqUpdates = new HashMap<>();
        L17HelperTrayIcon.rewriteUpdateState();
    }
}
