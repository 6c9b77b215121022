package CROSS.L17.utilities2;
import CROSS.client.Os;
import CROSS.global.Strings;
import CROSS.global.app.App0;
import CROSS.global.swing.DeadlockFinder;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IElevateCaller;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    private static class DeadlockFinder2 extends DeadlockFinder {

        DeadlockFinder2() {

        }

        /**
         * Writes a snapshot through snapshotToLogListener, which is given a null event.
         */
        @Override
        public boolean customTracing() {
            snapshotToLogListener.actionPerformed(null);
            return true;
        }
    }

    static final Logger LOGGER = LogInit.getLogger();
    public static final String CLIENT_RESPONSE_FILE_NAME = "C:\\CROSSUPD\\RESPONSE.TXT";
    public static final String CLIENT_REQUEST_FILE_NAME = "C:\\CROSSUPD\\REQUEST.TXT";
    private static final File fCLUpdater = new File("C:\\CROSSUPD\\CL_UPDATE.exe");
    private static final File fCLDropIn = new File("C:\\CROSSUPD\\CL_DROPIN.exe");
    private static final File fCLInstall = new File("C:\\CROSSUPD\\CL_INSTALL.exe");
    private static final File fCLReinstall = new File("C:\\CROSSUPD\\CL_REINSTALL.exe");
    private static final File fUpdaterPart = new File("C:\\CROSSUPD\\WORK\\CROSSLibraryPart.exe");
    private static final File fMachineName = new File("C:\\CROSS_JV\\machineName.txt");
    private static final File fInstaller = new File("C:\\CROSSUPD\\WORK\\InstallOnline.exe");
    private static final File fInstallerCompleted = new File("C:\\CROSSUPD\\WORK\\InstallOnlineDONE.exe");
    private static final File fInstallerPart = new File("C:\\CROSSUPD\\WORK\\InstallOnlinePart.exe");
    private static final File fUpdateLaunchMode = new File("C:\\CROSSUPD\\WORK\\umode.txt");
    private static final File fPutIconInTray = new File("C:\\CROSS_JV\\UTIL\\PutIconInTray.exe");
    private static final File fPutIconInTrayPart = new File(
            "C:\\CROSS_JV\\UTIL\\PutIconInTrayPart.exe");
    public static final File fRebuiltAlreadyOnServer = new File("C:\\CROSSUPD\\haveRebuiltCUSTINFO.txt");
    public static final File fArgs = new File("C:\\CROSSUPD\\args.txt");

    public static ScheduledFuture sfUpdatesCheck = null;
    public static HashMap<String, String> mSeqUpdates = new HashMap<>();

    static final boolean noDialogs = true;
    private static volatile JFrame frmMain;
    private static SelectRestoreOption restoreOptionsWindow = null;
    private static boolean inUpdateProcess = false;
    private static final Object oMonitorUpdateProcess = new Object();
    private static Date dMonitorUpdateProcess = new Date();
    private static volatile boolean running;
    private static DeadlockFinder2 df;
    private static volatile boolean installing;
    private static volatile String currentOperation;
    private static volatile JLabel l;
    private String strAlias;
    private static volatile Boolean bSubTaskResult;
    private static volatile boolean isCheckingForUpdates;
    private static volatile boolean updatesReadyToDownload;
    private static volatile ArrayList<String> systemMessages;
    private static volatile ArrayList<String> softwareUpdates;
    private static final File defaultDBfile;
    private static final Object oLockIOps;
    private static final Object oLockShutdown;
    protected static volatile ReplacementReports frameRR;
    private static volatile ProgressMonitor progressMonitor;
    private static int iProgress;
    private static String codeVersion;
    private static Thread tShutDownHook;
    static Object disableAutoLaunchItem;
    static Object disableAutoOpenDBItem;
    static Object disableLoggingItem;
    static Object enableDebugItem;
    static Object silenceItem;
    private static volatile Object exitItem;
    private static volatile Object osDetailsItem;
    private static volatile Object jdkInfoItem;
    private static Connection connection;
    private static Connection connectionTo;
    private static Statement statement;
    private static Statement statementTo;
    private static final int COLTYPE_UNKNOWN = 0;
    private static final int COLTYPE_NULL = 1;
    private static final int COLTYPE_VARCHAR = 2;
    private static final int COLTYPE_LONGVARCHAR = 3;
    private static final int COLTYPE_LONG = 4;
    private static final int COLTYPE_COUNTER = 5;
    private static final int COLTYPE_CURRENCY = 6;
    private static final int COLTYPE_CHAR = 7;
    private static final int COLTYPE_LONGCHAR = 8;
    private static final int COLTYPE_INTEGER = 9;
    private static final int COLTYPE_FLOAT = 10;
    private static final int COLTYPE_DOUBLE = 11;
    private static final int COLTYPE_BYTE = 12;
    private static final int COLTYPE_BIT = 13;
    private static final int COLTYPE_SHORT = 14;
    private static final int COLTYPE_SMALLINT = 15;
    private static final int COLTYPE_TINYINT = 16;
    private static final int COLTYPE_REAL = 17;
    private static final int COLTYPE_BOOL = 18;
    private static final int COLTYPE_DATETIME = 19;
    private static final int COLTYPE_BLOB = 20;
    private static final int COLTYPE_CLOB = 21;
    private static String l17Path;
    private static IElevateCaller ec;
    private static final ActionListener disableAutoLaunchListener;
    private static ActionListener webSearchPortalMenuItemListener;
    private static ActionListener webPortalMenuItemListener;
    private static final ActionListener disableLoggingListener;
    private static final ActionListener enableDebugItemListener;
    private static final ActionListener disableAutoOpenDBListener;
    private static ActionListener silenceListener;
    private static ActionListener hangingListener;
    private static ActionListener shutdownListener;
    private static ActionListener reopenListener;
    private static ActionListener authorityListener;
    private static final Runnable rInstaller;

    /**
     * Removes every queued update whose type matches typ. Only keys "1" to "9" are looked at, and
     * the scan stops early once the map is empty. typ has to be upper case to match, because the
     * type taken from the file name is upper-cased.
     */
    private static void findAndRemoveUpdateState(String typ) {
        typ = typ.intern();
        for (int i = 1; i < 10; i++) {
            String key = String.valueOf(i).intern();
            String sFn = mSeqUpdates.get(key);
            if (sFn != null) {
                // the update type is the part of the file name between "CL_" and ".exe"
                String op = sFn.replaceFirst(".*CL_(.*)\\.exe", "$1").toUpperCase().intern();
                if (op.equals(typ)) {
                    mSeqUpdates.remove(key);
                }
            }
            if (mSeqUpdates.size() < 1) {
                break;
            }
        }
    }

    /**
     * Reads the saved update queue, then deploys the queued files in key order "1", "2", "3" and
     * so on. Errors are logged and not rethrown, so a failed sequence leaves the remaining entries
     * queued.
     */
    private static void applyPendingUpdates() {
        try {
            readUpdateState();
            patchInQueuedNonCompletedInstaller();
            final int INTERVAL = 1;
            File fNextUpdate = null;
            String sFn = null;
            // The loop ends only when mSeqUpdates is empty, and i grows without bound. Each
            // deployment must therefore take its key out of the map, or the loop keeps going.
            for (int i = INTERVAL; mSeqUpdates.size() >= INTERVAL; i += INTERVAL) {
                String key = String.valueOf(i).intern();
                sFn = mSeqUpdates.get(key);
                if (sFn != null) {
                    fNextUpdate = new File(sFn);
                    doDeployment(fNextUpdate, key);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error("Error performing updates in sequence.", e);
        } catch (Exception e) {
            LOGGER.error("Error performing updates in sequence.", e);
        }
    }

    /**
     * Stops the running CROSS Library before fUpdater runs. prelaunch is skipped only when the
     * file being launched is fInstaller.
     */
    private static void shutdownCL(File fUpdater, boolean force) {
        if (!fUpdater.equals(fInstaller))
            prelaunch();
        // under Wine the shutdown is handed to a shell script on the host side
        if (force && Os.isWine()) {
            int timeoutSeconds1 = 60;
            String[] cmd = new String[] { "cmd /c \"C:&&start /unix /bin/bash /home/library/shutdownCL.sh\"" };
            try {
                // Waits up to 60 seconds. A null process is logged as a missing command. Any
                // failure here is logged and the method still returns normally.
                Process p = Os.runtimeExec0(cmd, timeoutSeconds1, false);
                if (p == null)
                    throw new FileNotFoundException("Command not found: " + Strings.aryToString(cmd, " "));
                p.waitFor(timeoutSeconds1, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.error("Update error--in Mint shutdown processing!", e);
            }
            return;
        }
        // Ends the other instances, passing this instance's ID, before cancelling this one.
        try {
            App0.terminateCROSSLibraryInstances(App0.getMyInstanceID());
            cancelL17(false, false, false);
            cancelL17(false, false, false);
        } catch (Throwable e) {
            LOGGER.error("Update error--in shutdown processing!", e);
            return;
        } finally {
            // Runs on every exit path, including the early return after an error.
            LOGGER.info("shutdownCL processing ended befor {}...", fUpdater.getPath());
        }
    }

    /**
     * Runs on the event dispatch thread. A null frame is ignored.
     */
    private static void hideWindow(JFrame frmMain) {
        SwingUtils.runNowIfDispatch(() -> {
            if (frmMain != null) {
                frmMain.setTitle("CROSS Library");
                frmMain.remove(l);
                frmMain.setVisible(false);
            }
        });
    }

    /**
     * Under Wine, Lucida Sans is always set. Elsewhere the current font is kept, and Arial and
     * then Dialog are tried only while the font is still null.
     */
    private static void setDefaultfont(final JFrame frmMain) {
        if (Os.isWine()) {
            frmMain.setFont(new Font("LucidaSansRegular", Font.PLAIN, 12));
        }

        if (frmMain.getFont() == null) {
            frmMain.setFont(new Font("Arial", Font.PLAIN, 12));
        }
        if (frmMain.getFont() == null) {
            frmMain.setFont(Font.decode("Dialog"));
        }
    }

    private static Font getDefaultFont() {
        // The font is read before the defaults are applied, so a null font comes back as null. The
        // fallback only affects later reads.
        Font f = frmMain.getFont();
        setDefaultfont(frmMain);
        return f;
    }

}
