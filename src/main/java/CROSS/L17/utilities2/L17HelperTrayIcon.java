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
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ProgressMonitor;
import org.apache.logging.log4j.Logger;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.global.Globals;
import CROSS.http.HttpRequest;
import client.BackgroundProtocol;
import client.interf.ISystemCheck;
import java.awt.TrayIcon;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ws.rs.core.Response;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Threading;
import CROSS.global.app.AppClient;
import CROSS.global.classloaders.ClassLoading;
import client.BasicClientProtocol;
import com.cross.rest.GZIPReaderInterceptor;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java2.awt2.TrayIcon2;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import CROSS.global.Streams;
import client.FailFastClientProtocol;
import client.RequiredOperationClientProtocol;
import java.awt.MenuItem;
import java.awt.TrayIcon.MessageType;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import java.awt.Menu;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import CROSS.nativelibs.NativeLib;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import CROSS.global.Globals2;
import CROSS.global.NullSecurityManager;
import CROSS.global.app.App;
import client.interf.IL17Helper;
import java.awt.EventQueue;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import jsmooth.Native;
import javax.swing.SwingUtilities;
import CROSS.L17.utilities.RecoveryActions;
import CROSS.L17.utilities.Util;
import CROSS.global.SQLLib;
import CROSS.L17.L17FileFilter;
import CROSS.L17.TXTFileFilter;
import javax.swing.JFileChooser;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import CROSS.global.FmtUtils;
import java.util.Iterator;
import java.awt.PopupMenu;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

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
    private static DeadlockFinder2 deadlockFinder;
    private static volatile boolean installing;
    private static volatile String currentOperation;
    private static volatile JLabel lblWait;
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
    private static IElevateCaller elevateCaller;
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
            int timeoutSeconds = 60;
            String[] cmd = new String[] { "cmd /c \"C:&&start /unix /bin/bash /home/library/shutdownCL.sh\"" };
            try {
                // Waits up to 60 seconds. A null process is logged as a missing command. Any
                // failure here is logged and the method still returns normally.
                Process p = Os.runtimeExec0(cmd, timeoutSeconds, false);
                if (p == null)
                    throw new FileNotFoundException("Command not found: " + Strings.aryToString(cmd, " "));
                p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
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
                frmMain.remove(lblWait);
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
        // The font is read before the defaults are applied; a null font comes back as the
        // fallback just applied.
        Font f = frmMain.getFont();
        setDefaultfont(frmMain);
        return f == null ? frmMain.getFont() : f;
    }


    @Override
    public void getCLUpdate() {
        synchronized (oMonitorUpdateProcess) {
            if (inUpdateProcess) {
                return;
            }
            Calendar cNow = new GregorianCalendar();
            if (cNow.getTime().before(dMonitorUpdateProcess)) {
                return;
            }
            // Suppress further update checks for the next 15 seconds
            Calendar cEndUpdateWindow = new GregorianCalendar();
            cEndUpdateWindow.add(Calendar.SECOND, 15);
            dMonitorUpdateProcess = cEndUpdateWindow.getTime();
            inUpdateProcess = true;
        }
        fCLDropIn.safeDelete();

        try {
            HttpRequest req = HttpRequest.newRequest("GETUPDATES");
            ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);
            BackgroundProtocol protocol = new BackgroundProtocol(custIDAndLicName, SystemCheck.getContext());
            File fileCROSSLibraryEXE = new File("C:\\CROSSUPD\\CROSSLibrary.exe");
            File dirCUSTINFO = new File(ConfigureStartupsAndAuthority.dir());
            String strL17Path = SystemCheck.getL17Path();
            File dir = new File(strL17Path);
            File fileL17EXE = new File(dir.getPath() + File.separator + "L17.EXE");
            int RETRIEVE_CUSTINFO = 0;
            long l17_crc32 = 0L;
            int l17_length = 0;
            long l17_lastModified = 0L;
            if (fileL17EXE.safeExists(false)) {
                l17_crc32 = File.GetCRC32ofFileData(fileL17EXE);
                l17_length = (int) fileL17EXE.length();
                l17_lastModified = fileL17EXE.lastModified();
            }
            File.safeMakeDirs(dirCUSTINFO);
            int CIfilesCount = dirCUSTINFO.listFiles().length;
            boolean CIdirExists = dirCUSTINFO.safeExists(false);
            LOGGER.debug("Qualify update retrieval request based on {} and {}", CIdirExists, CIfilesCount);
            if (!fileL17EXE.safeExists(false) || !CIdirExists || CIfilesCount <= 2) {
                LOGGER.debug("Requesting update retrieval based on {} and {}", CIdirExists, CIfilesCount);
                RETRIEVE_CUSTINFO = 126487;
            }
            String sha256PIIT = "";
            int lengthPIIT = 0;
            String sha256CIN = "";
            int lengthCIN = 0;
            String sha256CL = "";
            int lengthCL = 0;
            String sha256CLRun = "";
            int lengthCLRun = 0;
            String sha256CI = "";
            int lengthCI = 0;
            if (fCLUpdater.safeExists(false)) {
                try {
                    sha256CL = fCLUpdater.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCL = (int) fCLUpdater.length();
            }
            if (fileCROSSLibraryEXE.safeExists(false)) {
                try {
                    sha256CLRun = fileCROSSLibraryEXE.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCLRun = (int) fileCROSSLibraryEXE.length();
            }
            if (fPutIconInTray.safeExists(false)) {
                try {
                    sha256PIIT = fPutIconInTray.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthPIIT = (int) fPutIconInTray.length();
            } else {
                sha256PIIT = "";
                lengthPIIT = 0;
            }
            if (fInstaller.safeExists(false)) {
                try {
                    sha256CIN = fInstaller.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCIN = (int) fInstaller.length();
            } else if (fInstallerCompleted.safeExists(false)) {
                try {
                    sha256CIN = fInstallerCompleted.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCIN = (int) fInstallerCompleted.length();
            } else {
                sha256CIN = "";
                lengthCIN = 0;
            }
            File fCINFO = new File("C:\\CROSSUPD\\CUSTINFO.ZIP");
            if (fCINFO.safeExists(false)) {
                try {
                    sha256CI = fCINFO.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCI = (int) fCINFO.length();
            }
            String machineName = File.readSingleLineFileNoNull(fMachineName);
            String uuid = File.readSingleLineFileNoNull("C:\\CROSS_JV\\machineID.txt");
            req.setHeader("PIIThash", sha256PIIT);
            req.setHeader("PIITlen", Integer.toString(lengthPIIT));
            req.setHeader("CLhash", sha256CL);
            req.setHeader("CLlen", Integer.toString(lengthCL));
            req.setHeader("CLhash_run", sha256CLRun);
            req.setHeader("CLlen_run", Integer.toString(lengthCLRun));
            req.setHeader("CIN_hash", sha256CIN);
            req.setHeader("CIN_len", Integer.toString(lengthCIN));
            req.setHeader("CIhash", sha256CI);
            req.setHeader("CIlen", Integer.toString(lengthCI));
            req.setHeader("RETRIEVE_CUSTINFO", Integer.toString(RETRIEVE_CUSTINFO));
            req.setHeader("Checksum", Long.toString(l17_crc32));
            req.setHeader("len", Integer.toString(l17_length));
            req.setHeader("last-modified", Long.toString(l17_lastModified));
            req.setHeader("OSEnv", Os.isWine() ? "WINE" : "Windows");
            req.setHeader("OSPlatform", Os.is64BitWindows() ? "64-bit" : "32-bit");
            req.setHeader("OSVersionInfo", Os.osver());
            String osSP = Os.getOSServicePackString();
            req.setHeader("OSServicePack", osSP);
            req.setHeader("OSServicePackLevel", Integer.toString(Os.getOSServicePackLevel(osSP)));
            req.setHeader("OSVersionNbr", Float.toString(Os.osVersionNumber().floatValue()));
            req.setHeader("OSEdition", Os.getOSEdition2());
            req.setHeader("machineName", machineName);
            req.setHeader("UUID", uuid);
            req.setHeader("update_delivery_mode", "STREAMING_UPDATE_REQUESTED");

            CROSSHttpResponse crossResponse = SystemCheck.getContext().postRequest(req, protocol, null,
                    false, null, false, false);
            if (crossResponse == null) {
                return;
            }
            readUpdateState();
            Response response = crossResponse.response;
            req.setResponse(response);
            if (response != null) {
                if (response.getStatus() != 401) {
                    if (response.getStatus() > 299 || response.getStatus() < 200) {
                        LOGGER.warn("Update check response: {}", response.getStatus());
                        return;
                    }
                    LOGGER.debug("Update check (1a)");
                    boolean bUpdatingCL = false;
                    boolean bInstallingCL = false;
                    LOGGER.debug("Update check (2a)");
                    FormDataBodyPart part = (FormDataBodyPart) crossResponse.mbp.get("PIIT");
                    boolean bJustGotPIIT = false;
                    if (part != null) {
                        byte[] b = Globals.getContentAsBytes(part);
                        String dt = part.getHeaders().getFirst("FileDate");
                        Long lDate = Long.valueOf(dt);
                        ContentDisposition cd = part.getContentDisposition();
                        File.writeToFile(b, fPutIconInTrayPart, lDate);
                        String hash = part.getHeaders().getFirst("hash");
                        if (fPutIconInTrayPart.length() == cd.getSize() && fPutIconInTrayPart.getSHA256().equals(hash)) {
                            fPutIconInTray.safeDelete();
                            if (fPutIconInTrayPart.renameTo(fPutIconInTray)) {
                                bUpdatingCL = true;
                                bJustGotPIIT = true;
                            }
                        }
                        b = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (3a)");
                    if ((part = (FormDataBodyPart) crossResponse.mbp.get("CL")) != null) {
                        putLast(mSeqUpdates, fCLUpdater.getPath());
                        byte[] bCL = Globals.getContentAsBytes(part);
                        ContentDisposition cd = part.getContentDisposition();
                        Date d;
                        Long lDate = null;
                        if (cd != null && (d = cd.getModificationDate()) != null) {
                            lDate = d.getTime();
                        }
                        File.writeToFile(bCL, fUpdaterPart, lDate);
                        String hash = part.getHeaders().getFirst("hash");
                        if (fUpdaterPart.length() == cd.getSize() && fUpdaterPart.getSHA256().equals(hash)) {
                            fCLUpdater.safeDelete();
                            if (fUpdaterPart.renameTo(fCLUpdater)) {
                                CROSS.global.Os.signalSideBySideDllLoading(fCLUpdater.getPath());
                                String mode = (String) response.getHeaders().getFirst("MODE");
                                if (mode == null) {
                                    mode = "";
                                }
                                if ("DROPIN".equalsIgnoreCase(mode)) {
                                    bUpdatingCL = true;
                                }
                                File.writeToFile(null, fUpdateLaunchMode, mode);
                            }
                        }
                        bCL = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (4a)");
                    if ((part = (FormDataBodyPart) crossResponse.mbp.get("CI")) != null) {
                        byte[] bCI = Globals.getContentAsBytes(part);
                        ContentDisposition cd = part.getContentDisposition();
                        Date d;
                        Long lDate = null;
                        if (cd != null && (d = cd.getModificationDate()) != null) {
                            lDate = d.getTime();
                        }
                        File.writeToFile(bCI, fInstallerPart, lDate);
                        String hash = part.getHeaders().getFirst("hash");
                        if (fInstallerPart.length() == cd.getSize() && fInstallerPart.getSHA256().equals(hash)) {
                            fInstaller.safeDelete();
                            if (fInstallerPart.renameTo(fInstaller)) {
                                putFirst(mSeqUpdates, fInstaller.getPath().intern());
                                bInstallingCL = true;
                            }
                        }
                        bCI = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (4b)");
                    if ("STREAMING".equalsIgnoreCase((String) response.getHeaders().getFirst("DELIVERY_MODE"))) {
                        String downloadID = (String) response.getHeaders().getFirst("DOWNLOAD_ID");
                        if ("CL".equals(response.getHeaders().getFirst("UPDATE_TYPE"))) {
                            String hash = (String) response.getHeaders().getFirst("hash");
                            long len = Long.valueOf((String) response.getHeaders().getFirst("len"));
                            fCLUpdater.safeDelete();
                            downloadFile(fUpdaterPart, downloadID);
                            if (fUpdaterPart.length() == len && fUpdaterPart.getSHA256().equals(hash) && fUpdaterPart.renameTo(fCLUpdater)) {
                                String mode = (String) response.getHeaders().getFirst("MODE");
                                if (mode == null) {
                                    mode = "";
                                }
                                if ("DROPIN".equalsIgnoreCase(mode)) {
                                    bUpdatingCL = true;
                                }
                                File.writeToFile(null, fUpdateLaunchMode, mode);
                            }
                        } else if ("CI".equals(response.getHeaders().getFirst("UPDATE_TYPE"))) {
                            String hash = (String) response.getHeaders().getFirst("hash");
                            long len = Long.valueOf((String) response.getHeaders().getFirst("len"));
                            fInstaller.safeDelete();
                            downloadFile(fInstallerPart, downloadID);
                            if (fInstallerPart.length() == len && fInstallerPart.getSHA256().equals(hash) && fInstallerPart.renameTo(fInstaller)) {
                                bInstallingCL = true;
                            }
                        }
                    }
                    String seq = (String) response.getHeaders().getFirst("SEQ");
                    String[] seqary = seq == null ? new String[0] : seq.split(",");
                    for (String s : seqary) {
                        if (s.equals("INSTALL")) {
                            putLast(mSeqUpdates, fInstaller.getPath().intern());
                        }
                        if (s.equals("DROPIN")) {
                            putLast(mSeqUpdates, fCLDropIn.getPath().intern());
                        }
                        if (s.equals("UPDATE")) {
                            putLast(mSeqUpdates, fCLUpdater.getPath().intern());
                        }
                    }
                    rewriteUpdateState();
                    String haveRebuiltCUSTINFO = req.getHeader("haveRebuiltCUSTINFO");
                    if (haveRebuiltCUSTINFO == null) {
                        haveRebuiltCUSTINFO = "";
                    }
                    File.writeToFile(null, fRebuiltAlreadyOnServer, haveRebuiltCUSTINFO);
                    LOGGER.debug("Update check (5a)");
                    boolean bCoreUpdate = false;
                    part = (FormDataBodyPart) crossResponse.mbp.get("ZBCI_421");
                    if (part != null) {
                        LOGGER.debug("Update check (5b)");
                        byte[] b = Globals.getContentAsBytes(part);
                        LOGGER.debug("Update check (5c)");
                        File fUpdate = new File("C:\\CROSSUPD\\CLAccountUpdates.zip");
                        LOGGER.debug("Update check (5d)");
                        File.writeToFile(b, fUpdate, part.getContentDisposition().getModificationDate() == null ? null : Long.valueOf(part.getContentDisposition().getModificationDate().getTime()));
                        LOGGER.debug("Update check (5e)");
                        b = null;
                        part = null;
                        System.gc();
                        if (fUpdate.safeExists(false)) {
                            bCoreUpdate = true;
                            LOGGER.debug("Update check (5f)");
                        }
                    }
                    if (bJustGotPIIT || bUpdatingCL) {
                        displayTrayIconMsg("CROSS Library is updating...", "Please wait for CROSS Library to finish updating--will re-open when finished.", TrayIcon.MessageType.INFO);
                        return;
                    }
                    if (bInstallingCL) {
                        displayTrayIconMsg("CROSS Library Installing...", "Please allow CROSS Library to install--will re-open when finished.", TrayIcon.MessageType.INFO, rInstaller);
                    }
                    if (bCoreUpdate) {
                        displayTrayIconMsg("Update available--Re-open CROSS Library...", "Please re-open CROSS Library\nYou may dbl-click this little 'Books icon' to update and re-open CROSS Library to the default database\n or right-click it to open another database if you wish.", TrayIcon.MessageType.INFO, () -> prelaunch());
                        prelaunch();
                    }
                    if (bUpdatingCL) {
                        displayTrayIconMsg("Re-open CROSS Library FROM DESKTOP ICON...", "Please re-open CROSS Library using your DESKTOP 'Books' Icon\nYou may dbl-click the 'Books icon' on the DESKTOP to update and re-open CROSS Library to the default database.", TrayIcon.MessageType.INFO, () -> {
                        });
                        return;
                    }
                    if (Os.isWine() && !CROSS.global.Os.Network.isOnline()) {
                        displayTrayIconMsg("Please restart CROSS Library Mint...", "Please click the Mint menu, then click QUIT and select 'Restart'\nYour computer cannot connect to the network correctly until this is done.", TrayIcon.MessageType.INFO);
                    }
                }
                LOGGER.warn("Update check response: {}", response.getStatus());
            }
        } catch (IOException e) {
            LOGGER.error("IOException during Update!", e);
            return;
        } catch (Exception e1) {
            LOGGER.error("Update Exception!", e1);
            return;
        } catch (Throwable t) {
            LOGGER.error("Update Error Condition!", t);
            return;
        } finally {
            // Always release the update-in-progress flag, whatever path was taken
            synchronized (oMonitorUpdateProcess) {
                inUpdateProcess = false;
            }
        }
    }

    public static void updateCL(File fUpdater) {
        LOGGER.info("updateCL {}", fUpdater.getPath());

        if (!fUpdater.safeExists(false)) {
            return;
        }

        L17HelperTrayIcon.displayTrayIconMsg(
                "CROSS Library updates are being applied...",
                "CROSS Library is being updated--please wait...",
                TrayIcon.MessageType.WARNING);

        LOGGER.info("updateCL processing for {}...", fUpdater.getPath());

        try {
            File.safeDelete(fArgs);
            File.writeToFile(null, fArgs, "OFFLINE");
            String[] cmd = Os.getStartTaskCLIfor(fUpdater);
            Process p = Os.runtimeExec0(cmd, 1200000, false);
            if (p == null) {
                L17HelperTrayIcon.displayTrayIconMsg(
                        "Update Error...",
                        "CROSS Library Helper failed to start the update process...",
                        TrayIcon.MessageType.ERROR);
            } else {
                LOGGER.debug("Debug Before shutdown");
                shutdownCL(fUpdater, false);
            }

        } catch (Throwable e) {
            LOGGER.error("Update Error!", e);
        }
    }

    public static void updateDROPIN(File fUpdater) {
        LOGGER.info("updateDROPIN {}", fUpdater.getPath());

        if (!fUpdater.safeExists(false)) {
            return;
        }

        L17HelperTrayIcon.displayTrayIconMsg(
                "CROSS Library updates are being applied...",
                "CROSS Library is being updated--please wait...",
                TrayIcon.MessageType.WARNING);

        LOGGER.info("updateDROPIN processing for {}...", fCLDropIn.getPath());

        /* only move the update into place if the file is there
         */
        if (!fUpdater.equals(fCLDropIn) && fUpdater.safeExists(false)) {
            fCLDropIn.safeDelete();
            if (fUpdater.renameTo(fCLDropIn)) {
                CROSS.global.Os.signalSideBySideDllLoading(fCLDropIn.getPath());
            }
        } else {
            CROSS.global.Os.signalSideBySideDllLoading(fCLDropIn.getPath());
        }

        if (!fCLDropIn.safeExists(false)) {
            return;
        }

        LOGGER.info("DROPIN update processing...");

        if (Os.isWine()) {

            int timeoutSeconds = 3600;
            String[] cmd = new String[1];
            cmd[0] = "cmd /c \"C:&&start /unix /bin/bash /home/library/restartCL.sh\"";
            try {
                Process p = Os.runtimeExec0(cmd, timeoutSeconds, false);
                if (p == null) {
                    throw new FileNotFoundException("Command not found: " + Strings.aryToString(cmd, " "));
                }
                p.waitFor(timeoutSeconds, TimeUnit.SECONDS);

            } catch (Exception e) {
                LOGGER.error("Update error--in Mint restartCL.sh processing!", e);
            }

            LOGGER.info("updateDROPIN processing ended for {}...", fUpdater.getPath());

            return;
        }

        try {
            App0.terminateCROSSLibraryInstancesExcludingMyElevator("");
            cancelL17(false,false,false);
            cancelL17(false,false,false);
        } catch (Throwable e) {
            LOGGER.error("Update error--in shutdown processing!", e);
        }

        try {

            String[] cmd = Os.getStartTaskCLIfor(fPutIconInTray);
            Process p = Os.runtimeExec0(cmd, 1200000, false);
            if (p == null) {
                L17HelperTrayIcon.displayTrayIconMsg(
                        "Update Error...",
                        "CROSS Library Helper failed to start the update process...",
                        TrayIcon.MessageType.ERROR);
            } else {
                LOGGER.debug("Debug Before shutdown");
                shutdown_LOCAL(true, true);
                AppClient.getApp().exit(0);
            }

        } catch (Throwable e) {
            LOGGER.error("Update Error!", e);
        }
    }

    public static void updateCLInstall(File fUpdater) {
        LOGGER.info("updateCLInstall {}", fUpdater.getPath());

        if (!fUpdater.safeExists(false)) {
            return;
        }

        L17HelperTrayIcon.displayTrayIconMsg(
                "CROSS Library updates are being applied...",
                "CROSS Library is being updated--please wait...",
                TrayIcon.MessageType.WARNING);

        LOGGER.info("updateCLInstall processing for {}...", fCLInstall.getPath());

        /* only copy the update into place if the file is there
         */
        if (!fUpdater.equals(fCLInstall) && fUpdater.safeExists(false)) {
            fCLInstall.safeDelete();
            if (fUpdater.copyFile(fCLInstall.getPath())) {
                CROSS.global.Os.signalSideBySideDllLoading(fCLInstall.getPath());
            }
        } else {
            CROSS.global.Os.signalSideBySideDllLoading(fCLInstall.getPath());
        }

        LOGGER.info("updateCLInstall update processing...");

        try {

            String[] cmd = Os.getStartTaskCLIfor(fCLInstall);
            Process p = Os.runtimeExec0(cmd, 1200000, false);
            if (p == null) {
                L17HelperTrayIcon.displayTrayIconMsg(
                        "Update Error...",
                        "CROSS Library Helper failed to start the update process...",
                        TrayIcon.MessageType.ERROR);
            } else {
                LOGGER.debug("Debug Before shutdown");
                shutdownCL(fUpdater, false);
                AppClient.getApp().exit(0);
            }

        } catch (Throwable e) {
            LOGGER.error("Update Error!", e);
        }
    }

    private static void updateCI(File fUpdater, String type) {
        LOGGER.info("updateCI {}, {}", fUpdater.getPath(),
                type);

        if (!fUpdater.safeExists(false)) {
            return;
        }

        L17HelperTrayIcon.displayTrayIconMsg(
                "CROSS Library is installing updates...",
                "CROSS Library update is being installed--please wait...",
                TrayIcon.MessageType.WARNING);

        LOGGER.info("updateCI update processing for {}...{}",
                fUpdater.getPath(), type);

        try {
            if (Os.isWine()) {

                int timeoutSeconds = -1; // no timeout for mint install
                String[] cmd = new String[1];
                cmd[0] = "cmd /k \"C:&&start " + fUpdater.getPath() + "\"";
                try {
                    Process p = Os.runtimeExec0(cmd, timeoutSeconds, false);
                    if (p == null) {
                        throw new FileNotFoundException("Command not found: " + Strings.aryToString(cmd, " "));
                    }
                    p.waitFor();

                } catch (Exception e) {
                    LOGGER.error("Update error--in Mint InstallOnline.exe processing!", e);
                }

                LOGGER.info("updateCI processing ended for {}...", fUpdater.getPath());

                return;
            }

            File.safeDelete(fArgs);
            String[] cmd = Os.getStartTaskCLIfor(fUpdater);
            Process p = Os.runtimeExec0(cmd, 1200000, false);
            if (p == null) {
                L17HelperTrayIcon.displayTrayIconMsg(
                        "Update Error...",
                        "CROSS Library Helper failed to start the update process...",
                        TrayIcon.MessageType.ERROR);
            } else {
                shutdownCL(fUpdater, false);
            }

        } catch (Throwable e) {
            LOGGER.error("Update Error!", e);
        } finally {
            LOGGER.info("EXIT updateCI {}, {}",
                    fUpdater.getPath(), type);
        }
    }

    public L17HelperTrayIcon() {
        initVars();

        if (installing) {
            l17Path = SystemCheck.getL17Path();
            SystemCheck.setInstallConfig();
        } else {
            l17Path = SystemCheck.loadSystemConfigSettings();
        }
        
        AppClient.getApp().initShutdownDetection(false, new SignalHandledCaller() {
            @Override
            public void signalledShutdownOnRegisteredCallers(boolean returnWhenDone) {
                // started here, so the exit that follows must not start it again
                Runtime.getRuntime().removeShutdownHook(L17HelperTrayIcon.tShutDownHook);
                L17HelperTrayIcon.tShutDownHook.start();
                
                if (L17HelperTrayIcon.running) {
                    L17HelperTrayIcon.running = false;
                    L17HelperTrayIcon.cancelL17(false,false,false);
                    super.signalledShutdownOnRegisteredCallers(true);
                    L17HelperTrayIcon.shutdown_LOCAL(true,true);
                } else {
                    L17HelperTrayIcon.LOGGER.info("Shutdown interrupted!");
                    super.signalledShutdownOnRegisteredCallers(false);
                }

                super.signalledShutdownOnRegisteredCallers(false);
            }
        }, installing);

        LOGGER.debug("Adding Shutdown Hook--{}", Strings.shortStackTrace(10));

        tShutDownHook = new Thread() {
            @Override
            public void run() {

                try {

                    setPriority(Thread.MAX_PRIORITY);
                } catch (Throwable e) {
                    LOGGER.error("", e);
                }

                if (AppClient.getApp().isDebuggingEnabled()) {
                    Threading.dumpAllStackTraces();
                }

                try {
                    LOGGER.debug("shutdown processing...");
                } catch (Throwable e) {
                    LOGGER.error("", e);
                }

                if (SingletonHelper.getTrayIcon() != null) {
                    SwingUtils.runNowIfDispatch(() -> {
                        LOGGER.info("Releasing TrayIcon resources...");
                        TrayIcon2 trayIcon = SingletonHelper.getTrayIcon();
                        while (trayIcon != null) {
                            try {
                                Image i = trayIcon.getImage();
                                if (i != null) {
                                    i.flush();
                                }
                                Image iBlack = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                                trayIcon.setImage(iBlack);

                                trayIcon.hideAllMessages();

                                SystemTray.getSystemTray().remove(trayIcon);
                                trayIcon = null;
                            } catch (Throwable e) {
                                if (e instanceof InterruptedException) {
                                    LOGGER.warn("", e);
                                } else {
                                    LOGGER.error("Breaking from loop: ", e);
                                    trayIcon = null;
                                    break;
                                }
                            }
                        }
                        trayIcon = null;
                    });
                }

                LOGGER.debug("B4 cancelling L17 instances");
                cancelL17(false, false, false);
                LOGGER.debug("AFTER cancelling L17 instances");
                LOGGER.debug("shutdown--exiting 2");

                if (deadlockFinder != null) {
                    deadlockFinder.reActivateLog(true);
                }

                LOGGER.debug("shutdown--exiting 3");

                Threading.setShuttingDownFlag(true);

                try {
                    Thread.currentThread().getThreadGroup().interrupt();
                } catch (Throwable e) {
                }
           
                LOGGER.debug("shutdown--exiting 4");

                try {
                    Thread.currentThread().getThreadGroup().interrupt();
                } catch (Throwable e) {
                }

                try {
                    Thread.currentThread().getThreadGroup().interrupt();
                } catch (Throwable e) {
                }

                Threading.interruptAllThreads(false);

                LOGGER.debug("shutdown--exiting 5");

                LOGGER.debug("shutdown--exiting 6");

                LOGGER.debug("shutdown--exiting");
            }
        };
        tShutDownHook.setContextClassLoader(ClassLoading.getContextJarClassLoader());
        Runtime.getRuntime().addShutdownHook(tShutDownHook);

        initVars();
        LOGGER.info("NOTE:  Creating L17HelperTrayIcon instance!--{}", Strings.shortStackTrace(10));
    }
    
    public final String getInstanceID() {
        return AppClient.getMyInstanceID();
    }


    public static final void unloadServer_static() {
        System.runFinalization();
        System.gc();

    }

    private static void initVars() {
        LOGGER.info("L17HelperTrayIcon--Init Log...\ntrace:\n{}", Strings.shortStackTrace(8));

        codeVersion = "ver. 08.28cz4-9Z0-1";
        iProgress = 0;
        connection = null;
        connectionTo = null;
        statement = null;
        statementTo = null;

    }

    public static void main(String[] args) {
        main(args, false);
    }

    public static void main(String[] args, boolean installing) {
        if (args != null && args.length > 0) {
            if (args[0].toLowerCase().compareTo("started_from_service") == 0) {
                if (Threading.mesleep(2000, false, true)) {
                    return;
                }
            }
        }

        L17HelperTrayIcon.installing = installing;

        LOGGER.info("L17HelperTrayIcon...starting...");
        createInstance();
        boolean result;
        LOGGER.debug("Debug #4");

        LOGGER.debug("debug", Strings.shortStackTrace(15));
        if ((SystemCheck.driveL.trim().length() != 0) && SystemCheck.Server.trim().length() != 0) {

            LOGGER.debug("Debug #3a");

            result = false;
            try {
                result = mapDrive();
            } catch (Exception e) {
                LOGGER.error("error during call", e);
            }

            if (result) {
                LOGGER.debug("Debug #3b");
            }
        }

        boolean startupL17 = false;
        if (!File.safeExists("C:\\cross_jv\\noautoopen.txt", false)) {
            startupL17 = true;
        }

        if (args != null && args.length > 0 && args[0] != null && (args[0].toLowerCase().compareTo("relaunch") == 0 || args[0].toLowerCase().compareTo("started_from_service") == 0)) {
            startupL17 = false; // no autostart on relaunch or when started from the service
        }
        File fInstalled = new File("C:\\CROSSUPD\\installed.txt");
        if (File.safeExists(fInstalled, true)) {
            File.safeDelete(fInstalled); // marker left after an install: consume it
            startupL17 = true; // and autostart once
        }

        deadlockFinder = new DeadlockFinder2();
        if (deadlockFinder != null) {
            deadlockFinder.reActivateLog(true);
        }
        LOGGER.debug("debug-startup code begins here--{}", Strings.shortStackTrace(10));

        L17HelperTrayIcon.displayTrayIconMsg(
                "CROSS Library " + (Os.isWine()
                        ? "Mint"
                        : (Os.is64BitWindows() ? "64-bit (call for support)" : "for 32-bit Windows"))
                + " is ready...!",
                "CROSS Library is Ready...\n" + "(Dbl-click this icon to open the default database or Right-click for menu)", TrayIcon.MessageType.INFO);
        LOGGER.debug("debug L17Helper server found--{}",
                Strings.shortStackTrace(10));

        if (startupL17) {
            startupL17 = false;

            if (L17HelperTrayIcon.installing) {
                return;
            }

            String s = File.readSingleLineFileNoNull(defaultDBfile);
            if (s.trim().length() == 0) {
                SingletonHelper.getUIInstance().launchL17WithNoDB();
            } else {
                SingletonHelper.getUIInstance().launchL17WithDefaultDB();
            }
        }

        // first update check shortly after startup
        sfUpdatesCheck = Threading.getTimedExecutor().schedule(() -> {
            L17HelperTrayIcon.scheduledUpdates(true);
        }, 15, TimeUnit.SECONDS);
    }

    protected final static IL17TrayIcon createInstance() {
        SingletonHelper.getUIInstance();
        SingletonHelper.getTrayIcon();

        return SingletonHelper.getUIInstance();
    }

    public static void cancelL17(boolean wait, boolean loading, boolean callService) {
        boolean wasShuttingDown = Threading.isShuttingDown();

        try {
            if (loading) {
                if (Os.isInvalidOS()) {
                    displayTrayIconMsg("Error Launching Library 1.7...", "The CROSS Library Helper Cannot Launch Library 1.7!\n" + "Non-supported Operating System: " + Os.invalidOSreason(), TrayIcon.MessageType.WARNING);
                } else {
                    displayTrayIconMsg("Launching Library 1.7...", "The CROSS Library Helper is Launching Library 1.7...\n" + "Please wait...", TrayIcon.MessageType.INFO);
                }
            }
            boolean unloadClients = true;

            if (callService) {
                try {
                    unloadClients = SingletonHelper.getL17Helper().clientLoaded();
                } catch (Throwable ex) {
                    LOGGER.error("CANNOT fix hanging instance...", ex);
                }
            }

            if (unloadClients) {
                File.writeToFile("Response to Library 1.7 Client", new File(CLIENT_RESPONSE_FILE_NAME), "FAILURE");

                ConfigureStartupsAndAuthority.unloadL17clients(SystemCheck.getL17Path(), wait);
            }

            if (Threading.isShuttingDown()) {
                return;
            }

            if (callService) {
                try {
                    SingletonHelper.getL17Helper().resetClientLoaded();
                } catch (Throwable ex) {
                    LOGGER.error("CANNOT fix hanging instance...", ex);
                }
            }

        } catch (Throwable ex) {
            LOGGER.error("ERROR Cancelling L17!", ex);
        } finally {
            if (wasShuttingDown) { // restore signalled state!
                Threading.setShuttingDownFlag(wasShuttingDown);
            }

            LOGGER.debug("Done cancelL17()...");
        }
    }

    @Override
    public void cancelL17() {
        SingletonHelper.getTrayIcon();
        cancelL17(true, false, true);
    }


    private Response doDirectRestRequest(final String host, final String reqType, final String downloadID) throws MalformedURLException {
        ClientConfig config = new ClientConfig()
                .property(LoggingFeature.LOGGING_FEATURE_VERBOSITY_CLIENT, LoggingFeature.Verbosity.PAYLOAD_ANY)
                .property(LoggingFeature.LOGGING_FEATURE_LOGGER_LEVEL_CLIENT, Level.FINEST.toString())
                .register(GZIPReaderInterceptor.class)
                .register(GZipEncoder.class, 1000)
                .register(MultiPartFeature.class);

        java.util.logging.Logger jul = java.util.logging.Logger.getGlobal();
        jul.setLevel(Level.ALL);

        Client restClient = ClientBuilder.newClient(config);

        WebTarget target = restClient.target("https://" + host + "/CROSS/rest/L17").queryParam("r", String.valueOf(SingletonHelper.getRandom().nextLong())).path(reqType);
        LOGGER.info("server request: " + target.getUri().toURL().toExternalForm());

        long timeStart = 0;
        long timeStop = 0;

        LOGGER.info("debug (1)");

        Invocation.Builder invocation = target.request(MediaType.MULTIPART_FORM_DATA_TYPE).accept("*/*").
                header("Connection", "keep-alive").
                header("DOWNLOAD_ID", downloadID).
                cacheControl(BasicClientProtocol.cc_none).
                property(ClientProperties.FOLLOW_REDIRECTS, Boolean.TRUE);

        LOGGER.info("debug (2)");

        System.gc();
        Response response = null;
        long sentAt = 0;

        timeStart = System.currentTimeMillis();

        invocation = invocation.header("timeOfCall", Long.toString(timeStart));

        response = invocation.post(Entity.entity("", "*/*"));

        timeStop = System.currentTimeMillis();
        if (response != null) {
            sentAt = Globals.responseHeaderAsLong(response.getHeaders(), "timeSent");
        } else {
            sentAt = timeStart;
        }

        LOGGER.info("timeSent: {}", sentAt);

        int result = 0;
        if (response != null) {
            result = response.getStatus();
            Response.StatusType st;
            st = response.getStatusInfo();

            LOGGER.info("HTTP response: {} - {}", result,
                    (st.getReasonPhrase()));
            LOGGER.debug("debug (6)"
                    + " Return Status: {} -- {}", st
                    .getStatusCode(), st.getReasonPhrase());
        }

        return response;
    }

    private void downloadFile(File fDownload, String downloadID) {
        Response response = null;
        try {
            response = doDirectRestRequest("downloads.vendor.example", "download", downloadID);
        } catch (MalformedURLException e) {
            LOGGER.error("Error in download", e);
        }
        if (response != null) {
            int status = response.getStatus();
            if (status != 200) {
                LOGGER.error("Error--dumping request: {}", status);
            } else {
                Date dteLastModified = response.getLastModified();

                InputStream stream = response.readEntity(InputStream.class);

                File.writeToFile(null, fDownload, stream,
                        dteLastModified.getTime());
            }
        }
    }
	// Defaults to onlyOnce, so a value already queued under any key is not added again.
	private void putFirst(final HashMap<String,String> mSeqUpdates,
                          String val){

        putFirst(mSeqUpdates,
		         val,
		         true);

    }

    // The map is an ordered queue keyed by decimal strings from "1" upward. The new value takes
    // key "1" and each displaced value moves up one key: {1=A,2=B} plus C gives {1=C,2=A,3=B}.
    private void putFirst(final HashMap<String,String> mSeqUpdates,
                          String val,
                          final boolean onlyOnce){

        // Values are stored interned. containsValue compares with equals, so the duplicate check
        // does not depend on interning.
        val = val.intern();

        if (onlyOnce == true &&
		    mSeqUpdates.containsValue(val) == true){

            return;

        }

        String key = "1";

        String prev = mSeqUpdates.put(key.intern(),
		                              val);

        // Shifting stops at the first key whose put returned null, so entries after a gap are not
        // moved: {1=A,3=B} plus C gives {1=C,2=A,3=B}.
        while (prev != null) {

            int iKey = Integer.valueOf(key);

            iKey++;

            key = String.valueOf(iKey).intern();

            prev = mSeqUpdates.put(key,
		                           prev);

        }

    }

    // Defaults to onlyOnce, so a value already queued under any key is not added again.
    private static void putLast(final HashMap<String,String> mSeqUpdates,
                                final String val){

        putLast(mSeqUpdates,
		        val,
		        true);

    }

    // The value is added at the end of the numbered sequence. When onlyOnce is true, a value
    // already present under any key is left where it is and nothing is added.
    private static void putLast(final HashMap<String,String> mSeqUpdates,
                                String val,
                                final boolean onlyOnce){

        val = val.intern();

        if (onlyOnce == true &&
		    mSeqUpdates.containsValue(val) == true){

            return;

        }

        // Looks for the first key from "1" with no entry. With contiguous keys this appends
        // ({1=A,2=B} plus C gives 3=C); if there is a gap, the value fills the gap instead.
        String key = "1";

        while (true) {

            if (mSeqUpdates.get(key.intern()) == null){

                break;

            }

            int iKey = Integer.valueOf(key);

            iKey++;

            key = String.valueOf(iKey);

        }

        String prev = mSeqUpdates.put(key.intern(),
		                              val);

        while (prev != null){

            int iKey = Integer.valueOf(key);

            iKey++;

            key = String.valueOf(iKey).intern();

            prev = mSeqUpdates.put(key,
		                           prev);

        }

    }

    private void setNameAndLabel(MenuItem startL17withDBMenuItem,
			                     String lbl){

        startL17withDBMenuItem.setLabel(lbl);

        startL17withDBMenuItem.setName(lbl);

    }

    // Keeps the component name equal to the displayed text.
    private void setNameAndLabel(JMenuItem startL17withDBMenuItem,
			                     String lbl){

        startL17withDBMenuItem.setText(lbl);

        startL17withDBMenuItem.setName(lbl);

    }

    // Saves the queue to seq.txt with Java serialization. Errors are logged, not thrown.
    public static void rewriteUpdateState(){

        try {

            File fileOne = new File("C:\\CROSSUPD\\WORK\\seq.txt");

            // The old file is deleted first so that an empty queue leaves no file, which
            // readUpdateState treats as nothing pending.
            fileOne.safeDelete();

            if (mSeqUpdates.isEmpty() == false) {

                FileOutputStream fos = new FileOutputStream(fileOne);

                ObjectOutputStream oos = new ObjectOutputStream(fos);

                oos.writeObject(mSeqUpdates);

                oos.flush();

                oos.close();

                fos.close();

            }

        } catch (Exception e) {

            LOGGER.error("Error writing out update sequence.",
                         e);

        }

    }

    // Replaces mSeqUpdates with the deserialized map. A missing file leaves the current map
    // unchanged, and a stored empty map also deletes the file. The file must hold a HashMap or the
    // cast throws ClassCastException. I/O and class errors propagate to the caller.
    public static void readUpdateState() throws FileNotFoundException,
		                                        IOException,
		                                        ClassNotFoundException {

        File toRead = new File("C:\\CROSSUPD\\WORK\\seq.txt");

        if (toRead.safeExists(false) == false){

            return;

        }

        FileInputStream fis = new FileInputStream(toRead);

        ObjectInputStream ois = new ObjectInputStream(fis);


        mSeqUpdates = (HashMap) ois.readObject();

        ois.close();

        fis.close();

        if (mSeqUpdates.isEmpty() == true) {

            toRead.safeDelete();

        }

    }

    // Only under Wine. The script runs on a background task so the caller does not wait for it,
    // and a launch failure is only logged.
    private void doWindowManagerAdjustments(){

        if (Os.isWine() == false){

            return;

        }

        Threading.submitTask(new Runnable() {

            public void run() {

                String[] cmd = new String[1];

                // Under Wine, start /unix hands the Unix path of the script to the host system.
                cmd[0] = "cmd /c \"C:&&start /unix /bin/bash /home/library/wmadj.sh\"";

                try {

                    Os.runtimeExec0(cmd,
                                   -1,
                                   false);

                } catch (Exception e) {

                    LOGGER.error("Error launching wm adj command",
                                 e);

                }

            }

        });

    }

    private static void patchInQueuedNonCompletedInstaller(){

        // The ", " to "," rewrite only shortens the log line. The contains test below searches the
        // whole map text, so the installer path counts as queued if it appears anywhere in it,
        // even inside another entry.
        String updateSteps = mSeqUpdates.toString().replaceAll(", ",
		                                                       ",");

        LOGGER.info("STORED UPDATE STEPS: {}",
		            updateSteps);

        // The installer is queued at most once. A file older than the fixed cutoff is deleted
        // rather than queued. A file that identicalTo reports as matching InstallOnlineDONE.exe is
        // left alone.
        if (updateSteps.contains(fInstaller.getPath().intern()) == false){

            try {

                Calendar cOldInstallersBefore = new GregorianCalendar(2021,
                                                                      Calendar.AUGUST,
                                                                      1);

                if (fInstaller.lastModified() < cOldInstallersBefore.getTimeInMillis()){

                    LOGGER.warn("OLD INSTALLER REMOVED: {}",
                                fInstaller.getPath());

                    fInstaller.safeDelete();

                } else if (fInstaller.identicalTo(fInstallerCompleted) == false){

                    putLast(mSeqUpdates,
		                    fInstaller.getPath().intern());

                    // Recomputed so that the finally log shows the queue with the installer just
                    // added.
                    updateSteps = mSeqUpdates.toString().replaceAll(", ",
		                                                             ",");

                }

            } finally {

                LOGGER.info("CURRENT UPDATE STEPS: {}",
		                    updateSteps);

            }

        }

    }

    // Callbacks around privilege elevation: the user is told before the elevated task starts.
    // After it starts, the caller waits 2000 ms before continuing.
    public static final class ElevateCaller implements IElevateCaller {

        @Override

        public void startingElevatedTaskRunner() {

            displayTrayIconMsg("Elevating privileges...",
		                       "The CROSS Library Helper is elevating privileges needed for this operation.\n\nYou must \"Allow\" the operation if prompted.",
		                       MessageType.INFO);

        }

        @Override

        public void afterElevatedStarter(){

            Threading.mesleep(2000,
                              false,
                              false);

        }

    }

    // Returns false and does nothing if either name is null. Otherwise the databases are always
    // closed first, and the work file is recovered only for paths outside PREDBRBL.
    private final static boolean closeAndRecoverToPreviousFile(String workFile,
                                                               String dbFilename,
                                                               String opString,
                                                               ProgressMonitor progressMonitor,
                                                               operations op,
                                                               boolean enUsLocale,
                                                               boolean toV4) {

        if (dbFilename == null || workFile == null){

            return false;

        }

        closeDBs_OLD(op,
                     progressMonitor,
                     dbFilename,
                     workFile,
                     enUsLocale,
                     toV4);

        // The match is case-insensitive and anywhere in the path, so a PREDBRBL path is never
        // recovered.
        if (dbFilename.toUpperCase().contains("PREDBRBL") == true) {

            return false;

        } else {

            return recoverToPreviousFile(workFile,
			                             dbFilename,
			                             opString);

        }

    }

    // Returns true after showing an error dialog when the path contains PREDBRBL in any case, and
    // callers abort. dbpath must not be null.
    public final static boolean noPREDBRBLfolderUse(IShutdownProc t,
                                                    String dbpath,
                                                    String op) {

        if (dbpath.toUpperCase().contains("PREDBRBL") == true){

            String msg = "The system cannot " + op + " from PREDBRBL folder!\n\nSOLUTION:  You must first copy the file " + dbpath + ", \n"
			             + "  paste it into the " + l17Path + " folder, and then \n"
                         + "  rename the pasted file (to remove the prefix and suffix \n"
                         + "  leaving only something like: LIB1.L17), \n"
                    	 + "  before attempting this operation again.";

            LOGGER.warn(msg);

            SwingUtils.showMessageDialog(t,
		                                 frmMain,
		                                 msg,
		                                 "Cannot open a database directly from PREDBRBL folder!",
		                                 JOptionPane.ERROR_MESSAGE);

            return true;

        }

        return false;

    }

    // Backs up dbFilename to the cloud. It shows a status window, moves the database to a work
    // file under exclusive access, and posts it as IBACKUP. On success the returned DATA is
    // written back over dbFilename. Returns true only in that case; every false exit restores the
    // previous file.
    @SuppressWarnings({"null", "unchecked" })
	public final static boolean iBackupFile(final IShutdownProc t,
		                                    String dbFilename,
		                                    final boolean enUsLocale,
		                                    final boolean toV4) {

        LOGGER.info("Starting to Backup Database: {}",
		            dbFilename);

        SingletonHelper.getTrayIcon();

        boolean result = false;

        try {

            SwingUtils.runNowIfDispatch(new Runnable(){

                @SuppressWarnings("static-access")

            	public void run(){

                    currentOperation = "Cloud Database Backup";

                    frmMain.setTitle("CROSS Library Cloud Backup...");

                    frmMain.setSize(400,
		                            100);

                    // The label is removed and added again so that its new font and text show in
                    // the resized frame. frmMain and lblWait must already be set.
                    frmMain.remove(lblWait);

                    Font f = getDefaultFont();

                    if (f == null) {

                        LOGGER.warn("No default font found!");

                    } else {

                        lblWait.setFont(f);

                    }

                    lblWait.setText("Please Wait...\nDoing " + currentOperation);

                    frmMain.add(lblWait);

                    frmMain.repaint();

                    frmMain.setAutoRequestFocus(true);

                    frmMain.setVisible(true);

                    frmMain.toFront();

                }

            });

            IL17TrayIcon.operations op = IL17TrayIcon.operations.OP_IBACKUP;

            // This check runs after the status window is shown. The outer finally hides the window
            // again because result is still false.
            if (noPREDBRBLfolderUse(t,
		                            dbFilename,
		                            "backup") == true){

                return result; // false

            }

            displayTrayIconMsg("CROSS Library...",
                               "Please wait while your database is being backed up \nvia the CROSS internet backup system...",
                               MessageType.INFO);

            String workFile = null;

            // The original modification time is taken before the file is moved. It is reapplied
            // when the server's copy is written back.
            long last = File.lastModified(dbFilename);

            String machineName = "";

            try {

                workFile = getExclusiveL17accessMoveToWorkFile(t,
		                                                       dbFilename,
		                                                       "Backup",
		                                                       op);

                // A null work file means exclusive access was not obtained. Throwing sends control
                // to the catch below, which recovers and hides the monitor.
                if (workFile == null){

                    throw new Exception("Error in ExclusiveAccess()");

                }

                machineName = File.readSingleLineFileNoNull(fMachineName);

                final String temp = dbFilename.toUpperCase();

                SwingUtils.runNowIfDispatch(new Runnable(){

                    @SuppressWarnings({"hiding", "static-access" })

					public void run(){

                        // An existing monitor is reused. A new one has a maximum of 12, starts at
                        // 10 and pops up after 250 ms.
                        if (progressMonitor == null) {

                            progressMonitor = 

                                              new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
													"Backing up Database: '" + temp + "'\n to your CROSS cloud account...Please wait...",
													"",
													0,
													12);

                            progressMonitor.setProgress(10);

                            progressMonitor.setMillisToDecideToPopup(250);

                        }

                    }

                });

            } catch (Throwable e) {

                LOGGER.error("",
		                     e);

                displayTrayIconMsg("CROSS Library...",
		                           "FAILURE to backup via the internet backup system...",
		                           MessageType.ERROR);

                // If getExclusiveL17accessMoveToWorkFile failed, workFile is null and this call
                // returns without doing anything.
                closeAndRecoverToPreviousFile(workFile,
						                      dbFilename,
						                      "cloud backup",
						                      progressMonitor,
						                      op,
						                      enUsLocale,
						                      toV4);

                hideProgressMonitor();

                return result; // false

            }

            File fDbSource = new File(dbFilename);

            try {

                tickProgress();

                // The shutdown check comes before any network work; returning false here still
                // triggers recovery in the finally block.
                if (Threading.isShuttingDown() == true ||
			        Threading.signallingRequestHandlerExit() == true) {

                    return result; // false

                }

                System.gc();

                ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);

                FailFastClientProtocol p = new FailFastClientProtocol(custIDAndLicName,
		                                                              SystemCheck.getContext());

                HttpRequest req = HttpRequest.newRequest("IBACKUP");

                req.setHeader("backupFileName",
		                      fDbSource.getName().toUpperCase());

                // A blank machine name gets a default that depends on whether the process runs
                // under Wine. The default is saved to machineName.txt so later backups send the
                // same name.
                if (machineName.trim().length() == 0) {

                    if (Os.isWine() == true) {

                        machineName = "CROSS Library Mint";

                    } else {

                        machineName = "Library PC";

                    }

                    File.writeToFile("Machine Name",
				                     fMachineName,
				                     machineName);

                }

                req.setHeader("machineName",
		                      machineName);

                // restoreTo carries the database's parent folder in upper case, so the server
                // knows where a later restore should go.
                req.setHeader("restoreTo",
		                      fDbSource.getParentFile().getPath().toUpperCase());

                Response response;

                try {

                    // This response comes from attaching the work file as the base64 DATA part.
                    // Anything outside 200..299 aborts before the request is posted.
                    response = req.setBASE64MimeMultiPartResponseIntoBody("DATA",
						                                                  "application/octet-stream",
						                                                  new File(workFile),
						                                                  true);

                    if (response.getStatus() <= 299 &&
		                response.getStatus() >= 200) {

                        System.gc();

                    } else {

                        return result; // false

                    }

                    System.gc();

                    tickProgress();

                    CROSSHttpResponse httpResponse = SystemCheck.getContext().postRequest(req,
	                                                                     p,
	                                                                     frmMain,
	                                                                     true,
	                                                                     null,
	                                                                     false,
	                                                                     true);

                    response = httpResponse.response;

                    // must check null here:

                    if (response == null){

                        return result; // false

                    }

                    if (response.getStatus() <= 299 &&
		                response.getStatus() >= 200) {

                        // OK

                    } else {

                        return result; // false

                    }

                    tickProgress();

                    displayTrayIconMsg("CROSS Library Backup received...",
                                       "A backup copy of " + fDbSource.getPath() + " has been received on the CROSS Internet Backup System \n"
				                       + "from " + machineName + " and is now the LATEST_BACKUP...", MessageType.INFO);

                    byte[] data = null;

                    FormDataBodyPart pData = (FormDataBodyPart) httpResponse.mbp.get("DATA");

                    // A response without a DATA part leaves data null. Control then falls out of
                    // the try into the failure dialog below.
                    if (pData != null) {

                        data = Globals.getContentAsBytes(pData);

                    }

                    pData = null;

                    httpResponse = null;

                    System.gc();

                    tickProgress();

                        if (data != null) {

                            // The databases are closed before the server's copy overwrites
                            // dbFilename. The write reuses the timestamp captured in last. result
                            // is set before returning so both finally blocks skip recovery.
                            closeDBs(op,
                                     progressMonitor,
                                     dbFilename,
                                     workFile,
                                     enUsLocale,
                                     toV4);

                            File.writeToFile(data,
                                             new File(dbFilename),
                                             last);

                            data = null;

                            System.gc();

                            System.gc();

                            result = true;

                            return result; // true

                        }

                } catch (NullPointerException npe) {

                    // Both branches return false; during shutdown the offline-mode warning is
                    // simply not logged. Recovery still runs in the finally block.
                    if (Threading.isShuttingDown() == false &&
                        Threading.signallingRequestHandlerExit() == false) {

                        // offline mode...

                        LOGGER.warn("User Chose OFFLINE MODE in verifyConnected()!",
		                            npe);

                        return result; // false

                    }

                    return result; // false

                } catch (Throwable e) {

                    // During shutdown the method returns quietly; otherwise the error is logged
                    // and the failure dialog below is shown.
                    if (Threading.isShuttingDown() == true ||
		                Threading.signallingRequestHandlerExit() == true) {

                        return result; // false

                    }

                    LOGGER.error("ERROR!  Server call failed!",
		                         e);

                }

                // Reached when the server call threw outside shutdown, or when no data came back.
                System.gc();

                System.gc();

                LOGGER.error("***>  INTERNET TRANSFER ERROR--{}",
		                     Strings.shortStackTrace(10));

                displayTrayIconMsg("CROSS Library...",
		                           "FAILURE to backup via the internet backup system...",
		                           MessageType.ERROR);

                String msg = "***>  Internet backup function unable to complete!  Please call Acme Corp. (1-800-555-0100) for further help.";

                SwingUtils.showMessageDialog(t,
		                                     frmMain,
		                                     msg);

                LOGGER.error(msg + "--{}",
		                     Strings.shortStackTrace(10));

                tickProgress();

                return result; // false

            } catch (Throwable e) {

				LOGGER.error("",
							 e);

				displayTrayIconMsg("CROSS Library...",
								   "FAILURE to backup via the internet backup system...",
								   MessageType.ERROR);

                return result; // false

            } finally {

                System.gc();

                // Every false exit from the inner try recovers here, including the early shutdown
                // return and a missing DATA part. The work file is moved back unless the path is
                // in PREDBRBL.
                if (result == false) {

                    closeAndRecoverToPreviousFile(workFile,
							                      dbFilename,
							                      "cloud backup",
							                      progressMonitor,
							                      op,
							                      enUsLocale,
							                      toV4);

                }

            }

    	} finally {

            System.gc();

            // On success the monitor and window stay up; they are not hidden in this method.
            if (result == false) {

                // only hide in this case...

                hideProgressMonitor();

                hideWindow(frmMain);

            }

    	}

    }

    // Restores a cloud backup to restoreAs. All five path, name and version arguments must be
    // non-null; otherwise a dialog is shown and false returned. Exclusive access is taken first,
    // the download is retried up to 3 times, and restoreAs is recorded in restored.txt.
    @SuppressWarnings({"unchecked", "null" })
	public final static boolean iRestore(IShutdownProc t,
		                                 final String dbPathName,
		                                 File restoreAs,
		                                 String machineName,
		                                 String backupVersion,
		                                 String databaseName,
		                                 final boolean enUsLocale,
		                                 final boolean toV4) {

        System.gc();

        SingletonHelper.getTrayIcon();

        boolean result = false;

        final operations op = IL17TrayIcon.operations.OP_IRESTORE;

        if(dbPathName != null &&
		   restoreAs != null &&
		   machineName != null &&
           backupVersion != null &&
           databaseName != null) {

            if (noPREDBRBLfolderUse(t,
		                            restoreAs.getPath(),
		                            "restore") == true){

                return result; // false

            }

            // Confirmation is asked only when the target exists. Only the first option (index 0,
            // equal to YES_OPTION) continues; choosing Cancel or closing the dialog aborts with
            // false.
            if (File.safeExists(restoreAs,
			                    true)) {

                Object[] options = { "Accept and Restore over existing database", "Cancel" };

                int iUserResponse = SwingUtils.showOptionDialog(null,
		                                                        null,
		                                                        "CAUTION: a database file with this name already exists!  \n\n"
		                                                        + "Do you want to overwrite the existing database?\n\n"
		                                               	     	+ "Disclaimer:  \n\n"
		                                               	     	+ "CROSS may not be held liable for loss of data through consequential "
		                                               	     	+ "\nuse or misuse of this File/Restore function.  \n\n"
		                                               	     	+ "This option replaces the Library 1.7 database on your system \n"
		                                               	     	+ "with a copy from the backup.  \n\n"
		                                               	     	+ "Any data changes made SINCE THIS BACKUP will be lost!\n\n"
		                                               	     	+ "Do you accept these terms?",
		                                               	     	"File Overwrite disclaimer...",
		                                               	     	JOptionPane.YES_NO_OPTION,
		                                               	     	JOptionPane.QUESTION_MESSAGE,
		                                               	     	null,
		                                               	     	options,
		                                               	     	options[1]);

                if (iUserResponse != JOptionPane.YES_OPTION) {

                	String msg = "***>  Internet restore function CANCELLED BY USER!  Please call Acme Corp. (1-800-555-0100) with any questions.";

                	displayTrayIconMsg("Library 1.7 Restore Cancelled...",
                                       "Your database has NOT been restored from the CROSS internet backup system!",
                                       MessageType.WARNING);

                    LOGGER.info(msg + "--{}",
                            Strings.shortStackTrace(10));

                    return result; // false

                }

            }

            String workFile = null;

            try {

                workFile = getExclusiveL17accessMoveToWorkFile(t,
                       	                                       restoreAs.getPath(),
                       	                                       "Restore",
                       	                                       op);

                // A null work file returns false without a message; the finally block still hides
                // the window.
                if (workFile == null){

                    return result;

                }

                LOGGER.info("**>  dbPathName: {}",
			                dbPathName);

                final String temp = restoreAs.getPath().toUpperCase();

                displayTrayIconMsg("Library 1.7 Restore In Progress...",
                                   "Your database is being retrieved from the CROSS internet backup system...",
                               	   MessageType.INFO);

                SwingUtils.runNowIfDispatch(new Runnable(){

                    @SuppressWarnings({"hiding", "static-access" })

                	public void run(){

                        // Any previous monitor is discarded so that each restore starts a fresh
                        // 0..12 monitor, which pops up after 2000 ms.
                        hideProgressMonitor(true);

                        progressMonitor = 

                                          new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
						                                      "Restoring database file '" + temp + "' from internet...Please wait...",
						                                      "",
						                                      0,
						                                      12);

                        progressMonitor.setProgress(0);

                        progressMonitor.setMillisToDecideToPopup(2000);

                    }

                });

                System.gc();

                byte[] data = null;

                tickProgress();

                ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);

                RequiredOperationClientProtocol p = new RequiredOperationClientProtocol(custIDAndLicName,
		                                                                                SystemCheck.getContext());

                HttpRequest req = HttpRequest.newRequest("IRESTORE");

                req.setHeader("machineName",
		                      machineName);

                req.setHeader("dbPath",
		                      dbPathName);

                req.setHeader("backupVersion",
		                      backupVersion);

                req.setHeader("databaseName",
		                      databaseName);

                System.gc();

                // set only when the server answered with the backup (status 200)
                boolean received = false;

                // Up to 3 attempts. Only status exactly 200 counts as received, unlike the
                // 200..299 range used by backup. Other statuses and thrown errors move on to the
                // next attempt.
                for (int i = 0; i < 3; i++) {

                    System.gc();

                    if (Threading.isShuttingDown() == true ||
                    	Threading.signallingRequestHandlerExit() == true) {

                        return result; // false

                    }

                    if (progressMonitor != null &&
				        progressMonitor.isCanceled() == true){

                       	String msg = "***>  Internet restore function was cancelled!";

                        SwingUtils.showMessageDialog(t,
		                                             null,
		                                             msg);

                        LOGGER.info("{}--{}",
				                    msg,
				                    Strings.shortStackTrace(10));

                        tickProgress();

                        return result; // false

                    }

                    try {

                        CROSSHttpResponse httpResponse = SystemCheck.getContext().postRequest(req,
		                                                                     p,
		                                                                     frmMain,
		                                                                     true,
		                                                                     null,
		                                                                     false,
		                                                                     false);

                        Response response = httpResponse.response;

                        // must check null here:

                        if (response == null){

                            return result; // false

                        }

                        data = null;

                        // received is set even when the DATA part is missing, in which case data
                        // stays null.
                        if(response.getStatus() == 200){

                            FormDataBodyPart pData = (FormDataBodyPart) httpResponse.mbp.get("DATA");

                            if (pData != null) {

                                data = Globals.getContentAsBytes(pData);

                            }

                            pData = null;

                            System.gc();

                            received = true;

                            break;

                        } else {

                            System.gc();

                            tickProgress();

                            if (data == null) {

                                LOGGER.error("ERROR!  Server call failed!  Result: {}--{}",
					                             response.getStatus(),
					                             Strings.shortStackTrace(10));

                                continue;

                            }

                        }

                    } catch (NullPointerException npe) {

                        // An NPE outside shutdown means offline mode. Breaking here leaves
                        // received false, so the "unable to complete" path below runs.
                        if (Threading.isShuttingDown() == false &&
                            Threading.signallingRequestHandlerExit() == false) {

                            // offline mode...

                            LOGGER.info("User Chose OFFLINE MODE in verifyConnected()!",
		                                npe);

                            break;

                        }

                        return result; // false

                    } catch (Throwable e) {

                        if (Threading.isShuttingDown() == false &&
                            Threading.signallingRequestHandlerExit() == false) {

                            LOGGER.error("ERROR!  Server call failed!",
		                                 e);

                            continue;

                        } else {

                            return result; // false

                        }

                    }

                    System.gc();

                    LOGGER.error("***>  INTERNET TRANSFER ERROR, data corrupted, or some other server issue...--{}",
		                         Strings.shortStackTrace(10));

                }

                if (received == false) {

                    String msg = "***>  CROSS Cloud restore function unable to complete!  Please call Acme Corp. for further help.";

                    displayTrayIconMsg("Library 1.7 Restore Failed...",
                                       "Your database has NOT been restored from the CROSS Cloud!",
                                       MessageType.ERROR);

                    LOGGER.info(msg,
		                        Strings.shortStackTrace(20));

                    tickProgress();

                    return result; // false

                }

                // The existing target is removed before the received bytes are written, so a
                // failed write leaves no file under that name.
                File.safeDelete(restoreAs);

                if (File.writeToFile(data,
		                             new File(restoreAs),
		                             null) == false){

                    displayTrayIconMsg("Library 1.7 Restore Failed...",
	                                   "Your database has NOT been restored from the CROSS Cloud!",
	                                   MessageType.ERROR);

                    String msg = "***>  Cloud restore function unable to store Backup received from CROSS Cloud!  Please call Acme Corp. (1-800-555-0100) for further help.";

                    SwingUtils.showMessageDialog(t,
		                                         frmMain,
		                                         msg);

                    System.gc();

                    LOGGER.error(msg + "--{}",
                                 Strings.shortStackTrace(15));

                    tickProgress();

                    return result; // false

                }

                System.gc();

                tickProgress();

                displayTrayIconMsg("Library 1.7 Restore Completed...",
                                   "Your database has been restored from the CROSS Cloud...",
                                   MessageType.INFO);

                FileOutputStream fos = null;

                PrintWriter pw = null;

                try {

                    // l17Path is concatenated directly, so it must already end with a separator.
                    // The marker holds two lines: the restored file's path, then its parent folder
                    // with exactly one trailing backslash ("C:\L17" and "C:\L17\" both become
                    // "C:\L17\").
                    fos = new FileOutputStream(l17Path + "restored.txt");

                    pw = new PrintWriter(fos);

                    pw.println(restoreAs.getPath());

                    pw.println(Strings.trimTrailing(restoreAs.getParent(),
					                                "\\") + "\\");

                    pw.flush();

                    fos.flush();

                } catch (IOException e) {

                    LOGGER.error("",
		                         e);

                    // A failure here returns false even though the database file has already been
                    // written.
                    return result; // false

                } finally {

                    pw = Streams.close(pw);

                    fos = Streams.close(fos);

                    System.gc();

                }

                // When the marker was written, the return value is whatever closeDBs_OLD reports.
                // It is called with null file names, so no work file is involved.
                return closeDBs_OLD(op,
                                progressMonitor,
                                null,
                                null,
                                enUsLocale,
                                toV4);

            } finally {

                // A restore that stored nothing puts the database it replaced back in place.
                if (File.safeExists(workFile, false) && ! File.safeExists(restoreAs, true)) {

                    recoverToPreviousFile(workFile, restoreAs.getPath(), "restore");

                }

                File.safeDelete(workFile);

                // Unlike backup, the monitor and window are hidden on every exit, success
                // included.
                hideProgressMonitor();

                hideWindow(frmMain);

                System.gc();

            }

        } else {

            SwingUtils.showMessageDialog(t,
		                                 null,
		                                 "You have not specified valid restore options...Please try again...");

        }

        return result; // false

    }

	/**
	 * Static Initializer.
	 */
	static {
		sfUpdatesCheck = null;
		L17HelperTrayIcon.restoreOptionsWindow = null;
	}
	/**
	 * Restores a file from L17 Cloud backup...(Worker).
	 *
	 *
	 * @param t
	 *            the t
	 * @param enUsLocale
	 *            the en us locale
	 * @param toV4
	 *            the to v 4
	 * @return true, if successful
	 */
	public static final boolean iGetListOfBackups0(final IShutdownProc t, final boolean enUsLocale, final boolean toV4) {
		SingletonHelper.getTrayIcon();

		// Start Restore.
		try {
			final IL17TrayIcon.operations op = IL17TrayIcon.operations.OP_IRESTORE;
			LOGGER.info("Starting to Retrieve List of Backups Available for Restore");
			// The field is cleared so the polling loop below waits for the window created in this
			// call, not one left from an earlier call.
			restoreOptionsWindow = null;

			SwingUtils sutils = new SwingUtils();
			// The window and progress monitor are built through runNowIfDispatch. A null result
			// ends the call with false.
			if (SwingUtils.runNowIfDispatch(() -> {
				LOGGER.info("Debug (1)");
				if (frmMain != null) {
					currentOperation = "Cloud Database Restore";
					frmMain.setTitle("Internet Restore Function");
					frmMain.remove(lblWait);
					lblWait.setText("Please Wait...\nDoing " + currentOperation);
					frmMain.add(lblWait);
					frmMain.repaint();
					frmMain.toFront();
				}
				restoreOptionsWindow = new SelectRestoreOption();
				hideProgressMonitor(true);
				// The progress monitor runs from 0 to 12. It pops up only if the work is still
				// running after 2 seconds.
				progressMonitor = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
						"Restoring a database cloud backup...Please wait...", "", 0, 12);
				progressMonitor.setProgress(0);
				progressMonitor.setMillisToDecideToPopup(2000);
				LOGGER.info("Debug (2)");
			}, sutils, false) == null) return false;

			LOGGER.info("Debug (3)");
			// wait until the selection window has been created
			do {
				if (restoreOptionsWindow != null) {
					// The field is copied to a final local so the lambdas below can capture it.
					final SelectRestoreOption restoreWindow = restoreOptionsWindow;
					LOGGER.info("Debug (4)");
					byte[] lOB = null;
					tickProgress();
					LOGGER.info("Debug (5)");
					LOGGER.info("Debug (6)");

					if (Threading.isShuttingDown()) return false;
					if (Threading.signallingRequestHandlerExit()) return false;

					LOGGER.info("Debug (7)");
					final ISystemCheck.CustIDandLicName custID = SystemCheck.getCustIDandLicName(null);
					LOGGER.info("Debug (8)");
					displayTrayIconMsg("Library 1.7 Getting List of Available Backups...",
							"Please wait while a list of available backups is being retrieved \nfrom the Acme internet backup system...", TrayIcon.MessageType.INFO);

					LOGGER.info("Debug (9)");
					RequiredOperationClientProtocol clientProtocol = new RequiredOperationClientProtocol(custID, SystemCheck.getContext());
					LOGGER.info("Debug (10)");
					HttpRequest req = HttpRequest.newRequest("IGETBACKUPS");
					LOGGER.info("Debug (11)");
					try {
						final CROSSHttpResponse crossResponse = SystemCheck.getContext().postRequest(req, clientProtocol, frmMain, true, null, false, false);
						LOGGER.info("Debug (12)");
						// A null response, or a response without a Response object, is treated as
						// offline mode, which this call does not allow.
						if (crossResponse == null) {
							LOGGER.error("ERROR!  Offline mode not allowed for iGetListOfBackups() call!--{}", Strings.shortStackTrace(10));
							return false;
						}
						final Response response = crossResponse.response;
						if (response == null) {
							LOGGER.error("ERROR!  Offline mode not allowed for iGetListOfBackups() call!--{}", Strings.shortStackTrace(10));
							return false;
						}
						FormDataBodyPart p = null;
						lOB = null;
						tickProgress();

						if (response.getStatus() == HttpURLConnection.HTTP_OK) {
							tickProgress();

							p = (FormDataBodyPart) crossResponse.mbp.get("LOB");
							LOGGER.info("Parts In mbp Response: {}",Integer.valueOf(crossResponse.mbp.size()));
							if (p != null) {
								lOB = Globals.getContentAsBytes(p);
							}
							tickProgress();

							if (lOB == null) {
								LOGGER.error("ERROR!  No data returned for iGetListOfBackups() call!--{}", Strings.shortStackTrace(10));
								final String msg = "***>  Internet restore function is unable to unpack list of backups from server!  \n\nPlease call Acme Software Co. (1-800-555-0100) for further help.";
								displayTrayIconMsg("Library 1.7 failed to display the list of backups...",
										"Library 1.7 failed to display the list of available backups retrieved \nfrom the Acme internet backup system...",
										TrayIcon.MessageType.ERROR);
								SwingUtils.showMessageDialog(t, frmMain, msg);
								LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
								tickProgress();
								return false;
							}
							LOGGER.info("LOB: {}", new String(lOB));

							final ByteArrayInputStream bais = new ByteArrayInputStream(lOB);
							InputStreamReader isr = new InputStreamReader(bais);
							final BufferedReader br = new BufferedReader(isr);

							sutils = new SwingUtils();
							if (SwingUtils.runNowIfDispatch(() -> {
								final SelectRestoreOption selectRestoreOption = restoreWindow;
								// initMachineNames reads first from the same reader. The rest is
								// then two sections, database paths and then backups. Each section
								// ends at a line holding just "|" or at end of stream.
								selectRestoreOption.initMachineNames(br);
								String s1 = null;
								try {
									for (selectRestoreOption.dbList.clear(); (s1 = br.readLine()) != null && !s1.equals("|");) {
										selectRestoreOption.dbList.add(reformatPath(s1));
									}
								} catch (final Throwable tx) {
									LOGGER.warn("ERROR parsing listing of machine name to dbPaths list!", tx);
								}
								restoreWindow.backupsList.clear();
								try {
									while ((s1 = br.readLine()) != null && !s1.equals("|")) {
										restoreWindow.backupsList.add(reformatPath(s1));
									}
								} catch (final Throwable tx2) {
									LOGGER.warn("ERROR parsing listing of dbPaths to Backups list!", tx2);
								}
								selectRestoreOption.showForm();
								displayTrayIconMsg("Select Library database backup you wish to restore...",
										"Please select the backup you wish to restore using the screen provided...", TrayIcon.MessageType.INFO);
								// Closing the window only hides it. That ends waitWhileVisible
								// below, and status() then decides whether a restore runs.
								restoreWindow.addWindowListener(new WindowAdapter() {
									@Override
									public void windowClosing(final WindowEvent arg0) {
										restoreWindow.setVisible(false);
									}
								});
							}, sutils, false) == null) return false;

							// The calling thread blocks, first until the window appears and then
							// until the user hides it.
							SwingUtils.waitUntilVisible(restoreWindow, SelectRestoreOption.lock);
							restoreOptionsWindow.repaint();

							SwingUtils.waitWhileVisible(restoreWindow, SelectRestoreOption.lock);
							if (restoreWindow.status()) {
								LOGGER.info("Starting to Restore Database: {}", restoreWindow.getDatabaseToRestore());
								SwingUtils.runNowIfDispatch(() -> {
									progressMonitor.setNote("Restoring Database: " + restoreWindow.getDatabaseToRestore());
									// The shared counter is raised by 5 before it is shown.
									progressMonitor.setProgress(L17HelperTrayIcon.iProgress += 5);
								});
								return iRestore(t, convertPath(restoreWindow.getDatabasePathName()), restoreWindow.getRestoreAsFile(), restoreWindow.getOriginalMachineName(),
										restoreWindow.getBackupName(), convertPath(restoreWindow.getDatabaseFilename()), enUsLocale, toV4);
							}
							LOGGER.warn("No IRestore selection made--{}", Strings.shortStackTrace(15));
							// When no selection is made, the databases are closed through
							// closeDBs_OLD and the call returns false.
							closeDBs_OLD(op, progressMonitor, null, null, enUsLocale, toV4);
							return false;
						}
						LOGGER.error("***>  INTERNET TRANSFER ERROR, data corrupted, or some other server issue...--{}", Strings.shortStackTrace(10));
						final String msg = "***>  Internet restore function unable to complete!  \n\nPlease call Acme Software Co. (1-800-555-0100) for further help.";
						displayTrayIconMsg("Library 1.7 failed to retrieve the list of backups...",
								"Library 1.7 failed to retrieve the list of available backups \nfrom the Acme internet backup system...", TrayIcon.MessageType.ERROR);
						SwingUtils.showMessageDialog(t, frmMain, msg);
						LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
						tickProgress();
						return false;
					} catch (final NullPointerException npx) {
						// During shutdown or request-handler exit, the method returns quietly
						// without logging.
						if (Threading.isShuttingDown()) return false;
						if (Threading.signallingRequestHandlerExit()) return false;
						LOGGER.warn("User Chose OFFLINE MODE!", npx);
						return false;
					} catch (final Throwable tx) {
						if (Threading.isShuttingDown()) return false;
						if (Threading.signallingRequestHandlerExit()) return false;
						LOGGER.error("ERROR!  Server call failed!", tx);
						return false;
					}
				}
			} while (!Threading.mesleep(500, true, true));

			return false;
		} catch (final Throwable tx) {
			LOGGER.error("Error while restoring: {}--{}", tx.getMessage(), Strings.shortStackTrace(tx, 15));
			return false;
		} finally {
			// This runs on every exit, including after iRestore returns, so the monitor and window
			// are always hidden.
			LOGGER.debug("selection exit--{}", Strings.shortStackTrace(15));
			hideProgressMonitor();
			hideWindow(frmMain);
		}
	}

	/**
	 * Rebuilds the specified file using Library 1.7 system design...
	 *
	 * @param shutdownProcess the shutdown process
	 * @param dbFilename the db filename
	 * @throws SQLException the SQL exception
	 */
	public static final void iRebuildL17(final IShutdownProc shutdownProcess, final String dbFilename) throws SQLException {
		synchronized (L17HelperTrayIcon.oLockIOps) {
			LOGGER.info("Starting to Rebuild Database: {}", dbFilename);
			SingletonHelper.getTrayIcon();
			try {
				SwingUtils.runNowIfDispatch(() -> {
					currentOperation = "Acme Database Rebuild (2)";
					if (frmMain != null) {
						frmMain.setTitle("Acme Library Cloud Rebuild");
						frmMain.remove(lblWait);
						lblWait.setText("Please Wait...\nDoing " + currentOperation);
						lblWait.setFont(frmMain.getFont());
						frmMain.add(lblWait);
						frmMain.repaint();
						frmMain.toFront();
					}
				});
				final IL17TrayIcon.operations op = IL17TrayIcon.operations.OP_REBUILD;

				// A true result means the PREDBRBL folder cannot be used, and the rebuild stops
				// before the database is touched.
				if (noPREDBRBLfolderUse(shutdownProcess, dbFilename, "rebuild")) {
					LOGGER.error("PREDBRBL folder missing!");
					return;
				}
				displayTrayIconMsg("Library 1.7...", "Please wait while your database is being REBUILT \nvia the Acme cloud system...", TrayIcon.MessageType.INFO);

				String workFile = null;
				File.lastModified(dbFilename);

				try {
					workFile = getExclusiveL17accessMoveToWorkFile(shutdownProcess, dbFilename, "Rebuild", op);
					// A null work file becomes an exception, so it is logged by the catch below
					// and the method returns.
					if (workFile == null) throw new Exception("Error in ExclusiveAccess()");

					final String temp = dbFilename.toUpperCase();
					SwingUtils.runNowIfDispatch(() -> {
						progressMonitor = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain), "Rebuilding database '" + temp + "' via cloud service...Please wait...", "", 0, 12);
						progressMonitor.setProgress(0);
						progressMonitor.setMillisToDecideToPopup(2000);
					});
					LOGGER.info("IRebuildL17: Starting for file: {}", workFile);
					// read the file header to log the database format
					try (FileInputStream fis = new FileInputStream(workFile)) {
						String fmt = "(unknown)";
						final byte[] bytes = new byte[21];

						// Only the first 21 bytes are read. The label is chosen from the byte at
						// offset 20, and any value other than 0 to 3 leaves "(unknown)". This step
						// only logs and never stops the rebuild.
						fis.read(bytes, 0, 21);
						switch (bytes[20]) {
						case 0:
							fmt = "Jet 3.0 (Access 97)";
							break;
						case 1:
							fmt = "Jet 4.0 (Access 2000/2003)";
							break;
						case 2:
							fmt = "ACE 12.0 (Access 2007)";
							break;
						case 3:
							fmt = "ACE 14.0 (Access 2010)";
							break;
						}
						System.out.println("File format: " + fmt);
						LOGGER.info("IRebuildL17: File format {} for file: {}", fmt, workFile);
					} catch (final Exception ex) {
						LOGGER.error("IRebuildL17: Failed for file: {} ERROR: {}", workFile, ex.getMessage());
					}
					// This query is a readability probe. If opening or querying throws, the repair
					// path runs. If it succeeds, the rebuild path runs. The two
					// recoverUsingServerSideRebuildV2 calls differ only in the last flag.
					try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + workFile.replace("\\\\", "/") + ";immediatelyReleaseResources=true"); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT [Item System Code] FROM [Library Records]")) {
						int i = 0;
						if (rs.next()) {
							i = rs.getInt(1);
							System.out.println(String.valueOf(i));
						}
					} catch (final Exception ex) {
						// the database cannot be read: repair it via the cloud service
						if (recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, IL17TrayIcon.operations.OP_REBUILD, false, false, false)) {
							LOGGER.info("IRebuildL17: CLOUD REPAIR SUCCESS!");
						} else {
							LOGGER.error("IRebuildL17: CLOUD REPAIR FAILED!");
						}
						return;
					}
					if (recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, IL17TrayIcon.operations.OP_REBUILD, false, false, true)) {
						LOGGER.info("IRebuildL17: CLOUD REBUILD SUCCESS!");
					} else {
						LOGGER.error("IRebuildL17: CLOUD REBUILD FAILED!");
					}
					return;
				} catch (final Exception ie) {
					LOGGER.error("IRebuildL17: Failed for file: {} ERROR: {}", workFile, ie.getMessage());
					return;
				} finally {
					LOGGER.info("IRebuildL17: END OF PROC");
				}
			} finally {
				hideProgressMonitor();
				hideWindow(frmMain);
			}
		}
	}

	/**
	 * Gets exclusive access to the database, backs it up, moves it to a work file
	 * and deletes the original.
	 *
	 * @param t the shutdown process
	 * @param dbpath the database path
	 * @param opMsg the op msg
	 * @param op the op
	 * @return the work file, or null on failure
	 */
	public final static String getExclusiveL17accessMoveToWorkFile(final IShutdownProc t, final String dbpath, final String opMsg, final IL17TrayIcon.operations op) {
	   // This takes the same monitor as iRebuildL17. Java monitors are reentrant, so the call from
	   // inside iRebuildL17 does not block.
	   synchronized (L17HelperTrayIcon.oLockIOps) {
		   SingletonHelper.getTrayIcon();

		String backupFilename, workFile = null;

		// Paths containing a wildcard are refused with null before any file is touched.
		if (dbpath.contains("*")) return null;
		try {
			// The lock file is the dbpath with ".L17" replaced by ".LDB". The wait for exclusive
			// access below happens only when that file already exists. Otherwise the method goes
			// straight on to the backup.
			final String strLockFile = dbpath.replaceAll("\\.L17", ".LDB");
			File fLock = null;
			RandomAccessFile fLockIS = null;
			FileChannel fc = null;
			FileLock fl = null;
			try {
				fLock = new File(strLockFile);
				File.safeMakeDirs(fLock.getParentFile());
				if (File.safeExists(fLock, false)) {
					try {
						fLockIS = new RandomAccessFile(fLock, "rws");
						fc = fLockIS.getChannel();
					} catch (final Throwable ta) {
						LOGGER.warn("", ta);
						fc = Streams.close(fc);
						fLockIS = Streams.close(fLockIS);
					}
					// This loop tries the lock, and on each failure asks the user to have others
					// exit. It ends only on a valid lock, on Cancel (null), or when mesleep
					// returns true (null). If the channel could not be opened, fc stays null and
					// no lock is ever taken, so only Cancel or mesleep ends the loop.
					while (true) {
						try {
							if (fc != null) {
								fl = fc.tryLock();
							}
						} catch (final IOException ioFl) {
							LOGGER.error("Error Locking Control File!", ioFl);
						} catch (final OverlappingFileLockException ofl) {
							LOGGER.error("OverlappingFileLockException", ofl);
						}
						if ((fl != null) && fl.isValid()) {
							break;
						}
						final String msg = "Some user(s) have the '" + dbpath + "' database open.  \n\nAll users on all stations who are using this file must \nexit Library 1.7 before you can continue.  \n\nPlease have them exit Library 1.7 now then click OK.";
						final boolean yesno = Globals.promptUserOKCancel(frmMain, msg, "Exclusive Access Required for Database...", 1, 2, 0);
						if (!yesno) return null;
						if (Threading.mesleep(2000, false, true)) return null;
					}
				}
				//BKF File in PREDBRBL\B4_Operation_DBNAME_POSTDATE.L17
				File.safeDelete(l17Path + "CONT.WRK");
				File.safeDelete(l17Path + "ERRRBL.WRK");
				final String localPath = l17Path;
				backupFilename = "";
				// The base backup name is built from the database file name and today's date. For
				// a database named LIB.L17 it is "PREDBRBL/B4_Operation_LIB.L17_<date>".
				final String baseBKF = localPath + "PREDBRBL" + File.separator + "B4_Operation_" + new File(dbpath).getName() + "_" + Globals.todaysDate(false);
				backupFilename = baseBKF + ".L17";
				int count = 0;
				// If "<base>.L17" is taken, this tries "<base>_0.L17", then "<base>_1.L17", and so
				// on, until a free name is found.
				while (File.safeExists(backupFilename, false)) {
					backupFilename = baseBKF + "_" + count++ + ".L17";
				}
				{
					final java.io.File parentFolder = new java.io.File(backupFilename).getParentFile();
					File.safeMakeDirs(parentFolder);
					final Calendar yearAgo = new GregorianCalendar();
					// roll moves only the year field back by one, leaving the other fields as they
					// are.
					yearAgo.roll(Calendar.YEAR, -1);
					final java.io.File[] backups = parentFolder.listFiles();
					// Every file in PREDBRBL last modified before that moment is deleted, whatever
					// its name, including older backups and work files.
					for (final java.io.File backup : backups) {
						if (yearAgo.getTime().after(new Date(File.lastModified(backup)))) {
							// older than a year
							File.safeDelete(backup);
						}
					}
				}
				//Create mirror backup file of database existing state...
				if (!File.safeExists(backupFilename, false)) {
					if (!new File(dbpath).copyFile(backupFilename)) {
						if (op == IL17TrayIcon.operations.OP_IRESTORE) {
							//we don't care about this failure for restoring a backup..
						} else {
							final String msg = "The Acme system failed to make a local backup copy of \n " + dbpath + " to " + backupFilename + " \nduring " + opMsg + " process.  \n\nCall Acme Software Co. (1-800-555-0100) for further help.";
							LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
							SwingUtils.showMessageDialog(t, frmMain, msg);
							return null;
						}
					}

				}
				//Now make a copy to finish work in
				workFile = localPath + "PREDBRBL" + File.separator + "TEMP_" + new File(dbpath).getName().replaceAll("\\.", "_") + ".WRK";
				// a restore over no database has nothing to copy
				if (!new File(dbpath).copyFile(workFile) && op != IL17TrayIcon.operations.OP_IRESTORE) {
					final String msg = "The Acme system failed to copy " + dbpath + " to " + workFile + " \nduring database " + opMsg + " process.\n\nCall Acme Software Co. (1-800-555-0100) for further help.";
					SwingUtils.showMessageDialog(t, frmMain, msg);
					LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
					return null;
				}
				//Now delete original
				File.safeDelete(dbpath);
				if (!File.safeExists(dbpath, true)) return workFile;
				LOGGER.error("Could not delete file while handling " + opMsg + " operation.");
				return null;
			} catch (final Throwable tx) {
				LOGGER.error("", tx);
				return null;
			} finally {
				// The file lock is released here, once the copies are made and the original is
				// deleted, or when the user gives up waiting for it.
				if (fl != null) {
					try {
						fl.release();
					} catch (final IOException ef1) {
						LOGGER.warn("", ef1);
					}
				}
				fl = null;
				fLock = null;
				fc = Streams.close(fc);
				fLockIS = Streams.close(fLockIS);
			}
		} catch (final Throwable tx) {
			LOGGER.error("", tx);
			return null;
		}
	   }
	}
	/**
	 * Checks for updates now and schedules the next check in four hours.
	 *
	 * @param interactive the interactive
	 */
	private static void scheduledUpdates(final boolean interactive) {
		Threading.setupExecutors();
		try {
			checkForUpdates(interactive);
		} finally {
			// The check reschedules itself in a finally, so a failing check still leads to the
			// next one. The previous future is cancelled without interrupting it, so only one
			// check stays pending.
			if (sfUpdatesCheck != null) {
				sfUpdatesCheck.cancel(false);
			}
			sfUpdatesCheck = Threading.getTimedExecutor().schedule(() -> {
				scheduledUpdates(interactive);
			}, 4, TimeUnit.HOURS);
		}
	}

	public void setupPopupMenu(TrayIcon t, boolean swing)
	{
		// The menu is built only once; later calls leave an existing popup unchanged.
		if (t.getPopupMenu() != null)
			return;
		LOGGER.debug("L17HelperTrayIcon --Setting up popup menu...--{}", Strings.shortStackTrace(12));
		t.addMouseListener(trayIconMouseListener);
		if (swing)
			setupPopupMenuSwing(t);
		else
			setupPopupMenuAWT(t);
	}

	private static String getExitItemTitle()
	{
		//@formatter:off
		return "CROSS Library " 
		        + ( Os.isWine()
		                ? "Mint" 
		                : Os.is64BitWindows() 
		                        ? "64-bit--call for support" 
		                        : "for 32-bit Windows" 
		          ) 
		        + " - 2021 (" + codeVersion + ") - Click to close menu";
		//@formatter:on
	}

	private static String getJDKInfo()
	{
		// Falls back to java.version when java.runtime.version is not set.
		return "Java: " + System.getProperty("java.vm.name") + "(" + System.getProperty("java.runtime.version", System.getProperty("java.version")) + ")";
	}

	private static String getOsDetailsTitle()
	{
		boolean is64Bit = false;
		String arch = System.getProperty("os.arch", "");
		String osName = System.getProperty("os.name", "");
		// The JRE may not know this Windows version; ask the OS for its edition instead
		if (osName.contains("Windows NT (unknown)"))
			try
			{
				osName = Os.getOSEdition();
			}
			catch (IllegalAccessException e)
			{
				osName = "MS Windows Platform...";
			}
		if (!Os.isWine())
		{
			// On Windows, 64-bit is assumed if WOW64, the OS or the JRE architecture says so. Any
			// architecture string without "32", including an empty one, counts as 64-bit.
			is64Bit = NativeLib.isUnderWOW64();
			if (!is64Bit)
				is64Bit = Os.is64BitWindows();
			if (!is64Bit)
			{
				if (arch.equalsIgnoreCase("amd64"))
				{
					arch = "64-bit (JRE)";
					is64Bit = true;
				}
				else if (arch.equalsIgnoreCase("x86"))
					arch = "32-bit (JRE)";
				if (!arch.contains("32"))
					is64Bit = true;
			}
		}
		else
		{ //WINE--detect 64/32 bit Linux
			boolean isFound = false;
			try
			{
				String f = File.readSingleLineFile("C:\\platform.txt");
				if (f == null)
					f = "";
				isFound = f.toLowerCase().contains("i686");
			}
			catch (Throwable e)
			{
				LOGGER.warn("Error checking Linux bitness under WINE", e);
			}
			// Under WINE the system counts as 32-bit only if platform.txt mentions i686. Otherwise
			// the session manager must also name the 64-bit Mint session.
			is64Bit = !isFound;
			//--additionally require the 64-bit Mint session manager
			if (is64Bit)
			{
				String sm = System.getenv("SESSION_MANAGER");
				if (sm == null)
					sm = "";
				is64Bit = sm.contains("CROSS-Library-Mint64");
			}
			String wineVer = "WINE";
			if (Os.isWine())
			{
				String f = File.readSingleLineFile("C:\\wine.txt");
				if (f == null)
					f = "";
				if (f.length() > 0)
					wineVer = f;
			}
			arch = is64Bit ? "64-bit (" + wineVer + ")" : "32-bit (" + wineVer + ")";
		}
		if (Os.isWine())
		{
			String f = File.readSingleLineFile("C:\\kernel.txt");
			if (f == null)
				f = "";
			if (f.length() > 0)
				return "Linux Mint " + arch + " (Kernel: " + f + ")";
			return "Linux Mint " + arch;
		}
		return osName + " " + (is64Bit ? "(64-bit)" : "(Legacy 32-bit)");
	}

	private static void setupEnableDisableAutoLaunchState()
	{
		// Any item that is not a Swing JMenuItem is taken to be an AWT MenuItem. The marker file
		// means auto-launch is currently off, so the item then offers to enable it.
		if (disableAutoLaunchItem instanceof JMenuItem)
		{
			JMenuItem item = (JMenuItem) disableAutoLaunchItem;
			if (File.safeExists("C:\\cross_jv\\noautoopen.txt", true))
				item.setText("Enable auto-launch of Library 1.7 at startup");
			else
				item.setText("Disable auto-launch of Library 1.7 at startup");
		}
		else
		{
			MenuItem item = (MenuItem) disableAutoLaunchItem;
			if (File.safeExists("C:\\cross_jv\\noautoopen.txt", true))
				item.setLabel("Enable auto-launch of Library 1.7 at startup");
			else
				item.setLabel("Disable auto-launch of Library 1.7 at startup");
		}
	}

	private static void setupEnableDisableAutoOpenDBState()
	{

		if (disableAutoOpenDBItem instanceof JMenuItem)
		{
			JMenuItem item = (JMenuItem) disableAutoOpenDBItem;
			// The item reflects whether the default-database file exists, not what it contains.
			if (File.safeExists(defaultDBfile, true))
				item.setText("Disable auto-open of default database when Library 1.7 starts");
			else
				item.setText("Default Library 1.7 database NOT defined...");
		}
		else
		{
			MenuItem item = (MenuItem) disableAutoOpenDBItem;
			if (File.safeExists(defaultDBfile, true))
				item.setLabel("Disable auto-open of default database when Library 1.7 starts");
			else
				item.setLabel("Default Library 1.7 database NOT defined...");
		}
	}

	private static void setupEnableDisableLoggingState()
	{
		if (disableLoggingItem instanceof JMenuItem)
		{
			JMenuItem item = (JMenuItem) disableLoggingItem;
			// The nologging.txt marker means logging is currently off, so the item then offers to
			// enable it.
			if (!File.safeExists("C:\\cross_jv\\nologging.txt", true))
				item.setLabel("Disable Diagnostic Logging (not recommended");
			else
				item.setLabel("Enable Diagnostic Logging (RECOMMENDED)");
		}
		else
		{
			MenuItem item = (MenuItem) disableLoggingItem;
			if (!File.safeExists("C:\\cross_jv\\nologging.txt", true))
				item.setLabel("Disable Diagnostic Logging (not recommended");
			else
				item.setLabel("Enable Diagnostic Logging (RECOMMENDED)");
		}
	}

	private static void setupEnableDebugLoggingState()
	{
		if (enableDebugItem instanceof JMenuItem)
		{
			JMenuItem item = (JMenuItem) enableDebugItem;
			if (!AppClient.getApp().isDebuggingEnabled())
				item.setText("Enable Extended Debug Detail (for Diagnostic Logging)");
			else
				item.setText("Disable Extended Debug Detail (NORMAL Mode)");
		}
		else
		{
			MenuItem item = (MenuItem) enableDebugItem;
			if (!AppClient.getApp().isDebuggingEnabled())
				item.setLabel("Enable Extended Debug Detail (for Diagnostic Logging)");
			else
				item.setLabel("Disable Extended Debug Detail (NORMAL Mode)");
		}
	}

	private static boolean clientAlreadyLoaded()
	{
		// If the helper cannot be reached, this reports "not loaded" so the launch still goes
		// ahead.
		try
		{
			if (!SingletonHelper.getL17Helper().clientLoaded())
				return false;
			LOGGER.warn("CROSS Library is already loaded!  \nPlease close it before using this option.");
			return true;
		}
		catch (Throwable e)
		{
			LOGGER.error("Cannot contact L17Helper to check if Library 1.7 is already running!", e);
			return false;
		}
	}

	private static void prelaunch()
	{
		LOGGER.info("prelaunch 1");
		// Running clients are shut down first so that the update below does not run against an
		// open Library 1.7.
		SingletonHelper.getL17Helper().shutdownClients();
		cancelL17(false, false, true);
		File.safeDelete(fArgs);
		SingletonHelper.getUIInstance().cancelL17();
		ConfigureStartupsAndAuthority.allowL17ToRun();
		File fL17Update = new File("C:\\CROSSUPD\\CLAccountUpdates.zip");
		File fInstalled = new File("C:\\CROSSUPD\\CUSTINFO.ZIP");
		// The update is applied only when CLAccountUpdates.zip exists and differs from
		// CUSTINFO.ZIP. After a successful install it is copied over CUSTINFO.ZIP with the same
		// modification time, so the next prelaunch sees them as identical and skips it. If
		// doUpdate throws, CUSTINFO.ZIP is left untouched and the update is tried again on the
		// next launch.
		if (!fL17Update.identicalTo(fInstalled) && (fL17Update.safeExists(false)))
		{
			LOGGER.info("prelaunch 2");
			String strL17Path = SystemCheck.getL17Path();
			File dir = new File(strL17Path);
			File dirCUSTINFO = new File(ConfigureStartupsAndAuthority.dir());
			try
			{
				byte[] blobCustInfo = File.readFileToByteArray2(fL17Update);
				SystemCheck sc = SystemCheck.getContext();
				LOGGER.info("prelaunch 3");
				sc.doUpdate(blobCustInfo, false, false, dirCUSTINFO, dir);
				LOGGER.info("prelaunch 4");
				fInstalled.safeDelete();
				long lastmodifiedCI = File.lastModified(fL17Update);
				fL17Update.copyFile(fInstalled.getPath());
				fInstalled.setLastModified(lastmodifiedCI);
				LOGGER.info("prelaunch 5");
			}
			catch (Throwable e)
			{
				LOGGER.error("Error installing updates...", e);
				return;
			}
		}
		return;
	}

	private static void cleanupStep(String key, File fUpdate)
	{
		key = key.intern();
		mSeqUpdates.remove(key);
		// Update type taken from the updater's file name, e.g. CL_INSTALL.exe -> INSTALL
		String op = fUpdate.getPath().replaceFirst(".*CL_(.*)\\.exe", "$1").toUpperCase().intern();
		findAndRemoveUpdateState(op);
		// INSTALL supersedes the DROPIN, UPDATE and PIIT states, and UPDATE supersedes DROPIN. The
		// state is rewritten once, after all removals.
		if (op.equals("INSTALL"))
		{
			findAndRemoveUpdateState("DROPIN");
			findAndRemoveUpdateState("UPDATE");
			findAndRemoveUpdateState("PIIT");
		}
		if (op.equals("UPDATE"))
		{
			findAndRemoveUpdateState("DROPIN");
		}
		rewriteUpdateState();
	}

	private static void doDeployment(File fUpdate, String key)
	{
		LOGGER.info("doDeployment {}", fUpdate.getPath());
		// The queued step is cleared before the existence checks, so it is dropped even when its
		// executable is missing. A file matching none of the fixed paths gets only this cleanup.
		cleanupStep(key, fUpdate);
		if (fUpdate.equals(fInstaller) && fInstaller.safeExists(false))
		{
			updateCI(fInstaller, "INSTALL");
			return;
		}
		if (fUpdate.equals(fCLUpdater) && fCLUpdater.safeExists(false))
		{
			updateCL(fCLUpdater);
			return;
		}
		if (fUpdate.equals(fCLDropIn))
		{
			updateDROPIN(fCLUpdater);
			return;
		}
		if (fUpdate.equals(fCLInstall) && fCLInstall.safeExists(false))
		{
			LOGGER.info("catch-all doDeployment processing for {}... as INSTALL", fCLInstall.getPath());
			updateCLInstall(fCLUpdater);
			return;
		}
		return;
	}

	@Override
	public void launchL17WithNoDB()
	{
		SwingUtils.runNowIfDispatch(() ->
		{
			LOGGER.info("Open Library 1.7 (no default DB)...");
			autoRecoverMissingDBs(null);
			// Cancel runs before the shutdown check. Allowing L17 to run comes before the
			// already-loaded check, and prelaunch comes after it.
			cancelL17();
			if (Threading.isShuttingDown() || Threading.signallingRequestHandlerExit()) return;
			ConfigureStartupsAndAuthority.allowL17ToRun();
			if (clientAlreadyLoaded())
			{
				displayTrayIconMsg("Error Launching Library 1.7...", //
						"Please try to launch it again from the \nCROSS Library Helper icon in your system tray...", //
						TrayIcon.MessageType.ERROR);
				return;
			}
			prelaunch();
			try
			{
				String l17Path1 = SystemCheck.getL17Path();
				Process p = Os.runtimeExec0(new String[]{l17Path1 + "L17.EXE"}, -1, new java.io.File(l17Path1));
				if (p == null) throw new RuntimeException("Cannot launch process L17.EXE!");
				p.waitFor(5, TimeUnit.SECONDS);
				int iRet = CROSS.global.Os.resultOf(p, false);
				// Return values 0 and -1 both count as a successful start; any other value is
				// reported as a launch failure.
				if ((iRet != 0) && (iRet != -1))
					throw new RuntimeException("Cannot launch process L17.EXE--error code:" + iRet);
				doWindowManagerAdjustments();
			}
			catch (IllegalThreadStateException dead)
			{
			}
			catch (Throwable e2)
			{
				LOGGER.error("Cannot launch Library 1.7!", e2);
				displayTrayIconMsg("Error Launching CROSS Library...", //
						"Please try again...", //
						TrayIcon.MessageType.WARNING);
			}
			return;
		});
		return;
	}

	public void launchL17WithDBPath(String s, boolean defaultDB)
	{
		SwingUtils.runNowIfDispatch(() ->
		{
			autoRecoverMissingDBs(s);
			cancelL17();

			if(Threading.isShuttingDown() || Threading.signallingRequestHandlerExit())return;

			ConfigureStartupsAndAuthority.allowL17ToRun();
			if (clientAlreadyLoaded())
			{
				displayTrayIconMsg("Error Launching Library 1.7...", //
						"Please try to launch it again from the \nCROSS Library Helper icon in your system tray...", //
						TrayIcon.MessageType.ERROR);
				return;
			}
			prelaunch();
			// A missing database falls back to a launch with no database, which repeats the cancel
			// and prelaunch steps, and then warns the user.
			if (!File.safeExists(s, false))
			{
				String sdd = defaultDB ? "Default DB defined (" + s + ")" : s;
				LOGGER.warn("{} cannot be found!\nYou may need to restore the file--try opening the database manually using " + "\nthe \"File/Open\" menu option in Library 1.7.", sdd);
				launchL17WithNoDB();
				displayTrayIconMsg(sdd + " not found!", sdd + " cannot be found!\n\nYou may need to restore the file--try opening the database manually using "
						+ "\nthe \"File/Open\" menu option in Library 1.7.", TrayIcon.MessageType.WARNING);
				return;
			}
			try
			{
				String l17Path1 = SystemCheck.getL17Path();

				Process p = Os.runtimeExec0(//
						new String[]{"\"" + l17Path1 + "L17.EXE\"", s}, //
						-1, new File(l17Path1));

				if (p == null) throw new RuntimeException("Cannot launch process L17.EXE!");
				p.waitFor(5, TimeUnit.SECONDS);
				int iRet = CROSS.global.Os.resultOf(p);
				if ((iRet != 0) && (iRet != -1))
					throw new RuntimeException("Cannot launch process L17.EXE--error code: " + iRet);
				doWindowManagerAdjustments();
			}
			catch (IllegalThreadStateException dead)
			{
			}
			catch (Throwable e3)
			{
				LOGGER.error("Cannot launch Library 1.7!", e3);
				displayTrayIconMsg("Error Launching CROSS Library with default database...", "CROSS Library will attempt to launch \nwithout the default database...", TrayIcon.MessageType.WARNING);
				// Any other launch failure also falls back to starting without a database.
				launchL17WithNoDB();
			}
			return;
		});
		return;
	}

	@Override
	public void launchL17WithDefaultDB()
	{
		LOGGER.info("Open Library 1.7 and default DB...");
		// The content is trimmed, so a file holding only whitespace counts as no default database.
		String s = File.readSingleLineFileNoNull(defaultDBfile).trim();
		if (s.length() == 0)
		{
			LOGGER.warn("No default DB defined in {}", defaultDBfile.getPath());
			launchL17WithNoDB();
			return;
		}
		launchL17WithDBPath(s, true);
		return;
	}
	//@formatter:off
	private static final ActionListener sendProblemReportListener;
	private static final ActionListener clearReenterCustIDListener;
	private static final ActionListener snapshotToLogListener;
	private static final ActionListener exitListener;
	private static final ActionListener osDetailsListener;
	private static final ActionListener jdkInfoListener;
	private static final ActionListener updateListener;
	private static volatile boolean isInUpdateMode;
	private static final ActionListener reinstallListener;
	private static final ActionListener replrptsListener;
	private static final ActionListener combineListener;
	private static final ActionListener uaccnListener;
	//@formatter:on
	MouseListener trayIconMouseListener = new MouseListener()
	{
		private final static String caption = "Right-click to show menu...";
		private final static String text = "Please click the right mouse button to show the menu.";

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (checkPopup(e))
				SingletonHelper.getTrayIcon().displayMessage(caption, text, TrayIcon.MessageType.INFO);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			return;
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// The popup trigger is tested on release as well as click, since AWT platforms differ
			// on which mouse event carries it.
			checkPopup(e);
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			// The hint balloon is shown on every hover.
			SingletonHelper.getTrayIcon().displayMessage(caption, text, TrayIcon.MessageType.INFO);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			return;
		}

		private boolean checkPopup(MouseEvent e)
		{
			// These labels are refreshed on every click and release, before the popup-trigger
			// test, so they follow the marker files.
			setupEnableDisableAutoLaunchState();
			setupEnableDisableAutoOpenDBState();
			if (!e.isPopupTrigger()) return false;
			SingletonHelper.getTrayIcon().getPopupMenu();
			return true;
		}

		@SuppressWarnings("unused")
		private boolean checkEvent(int buttonv, int mask)
		{
			// True only when every bit of mask is set; for example, buttonv 0b1010 with mask
			// 0b0010 gives true.
			return (buttonv & mask) == mask;
		}
	};
	private static final Runnable runProgressMonitorTick;
	private static final Runnable runProgressMonitorClose;
	static volatile String filename;
	static volatile boolean bSendProblemReport;
	static volatile boolean bFileRecovered;
	static volatile String dest;
	static {
		// Installs a security manager only if none is present. setSecurityManager can throw on
		// runtimes that disallow it, and that is ignored so class initialization still completes.
		if (System.getSecurityManager() == null) {
			try {
				System.setSecurityManager(new NullSecurityManager());
			} catch (Throwable e) {
				// swallow exception
			}
		}
		frmMain = new JFrame();
		setDefaultfont(frmMain);
		running = true;
		lblWait = new JLabel();
		bSubTaskResult = null;
		isCheckingForUpdates = false;
		updatesReadyToDownload = false;
		systemMessages = new ArrayList<String>(10);
		softwareUpdates = new ArrayList<String>(10);
		defaultDBfile = new File("C:\\cross_jv\\defaultD.txt");
		oLockIOps = new Object();
		oLockShutdown = new Object();
		progressMonitor = null;
		frameRR = null;
		if (frmMain == null) {
			frmMain = new JFrame();
		}
		if (frmMain != null) {
			setDefaultfont(frmMain);
		}

		elevateCaller = new ElevateCaller();

		// Executors are set up first, and the update check runs as a submitted task rather than on
		// the event thread.
		updateListener = e -> {
			Threading.setupExecutors();
			Threading.submitTask(() -> {
				scheduledUpdates(true);
			});
		};

		exitListener = e -> {
		};

		osDetailsListener = e -> {
		};
		jdkInfoListener = e -> {
		};
		disableAutoLaunchListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The marker file's presence means auto-launch is disabled, so each click toggles
				// it. A confirmation is shown only when disabling.
				if (File.safeExists("C:\\cross_jv\\noautoopen.txt", true)) {
					File.safeDelete("C:\\cross_jv\\noautoopen.txt");
				} else {
					try {
						(new File("C:\\cross_jv\\noautoopen.txt")).createNewFile();
						SwingUtils.showMessageDialog(null, null,
								"You have disabled the auto-launching of Library 1.7 when logging onto your computer.");
					} catch (Throwable t) {
						LOGGER.error("", t);
					}
				}
				setupEnableDisableAutoLaunchState();
			}
		};

		webSearchPortalMenuItemListener = e -> {

			try {
				SystemCheck.getCustIDandLicName(frmMain);
				String uuid = "";
				java.lang.Runtime.getRuntime().exec("https://portal.example/webSearchPortal/" + uuid + "/");
			} catch (IOException e2) {
				LOGGER.warn("Error during re-open...", e2);
			}
		};

		webPortalMenuItemListener = e -> {

			try {
				SystemCheck.getCustIDandLicName(frmMain);
				String uuid = "";
				java.lang.Runtime.getRuntime().exec("https://portal.example/webPortal/" + uuid + "/");
			} catch (IOException e2) {
				LOGGER.warn("Error during re-open...", e2);
			}
		};

		disableLoggingListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Presence of nologging.txt means logging is off. Deleting it re-enables logging.
				if (File.safeExists("C:\\cross_jv\\nologging.txt", true)) {
					File.safeDelete("C:\\cross_jv\\nologging.txt");
					SwingUtils.showMessageDialog(null, null,
							"You have re-enabled diagnostic logging on your computer."
									+ "\n\nAcme Software Corp. will be able to use these logs to diagnose problems in the future as you encounter them again and Send Problem Reports.)");

				} else {
					try {
						(new File("C:\\cross_jv\\nologging.txt")).createNewFile();
						SwingUtils.showMessageDialog(null, null,
								"You have disabled diagnostic logging on your computer."
										+ "\n\nWarning!  Acme Software Corp. does not recommend logging to be disabled except in special situations where absolutely necessary."
										+ "\n\n(Without logging, Acme Software Corp. may not have the needed information to resolve problems in the software.)");

					} catch (Throwable t) {
						LOGGER.error("", t);
					}
				}
				setupEnableDisableLoggingState();
			}
		};

		enableDebugItemListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The debug status is set after the try, so it is turned on even when creating the
				// marker file throws.
				if (File.safeExists("C:\\cross_jv\\enableDebug.txt", false)) {
					File.safeDelete("C:\\cross_jv\\enableDebug.txt");
					((App) AppClient.getApp()).setDebugStatus(false);
					SwingUtils.showMessageDialog(null, null,
							"You have disabled Extended Debug logging on your computer."
									+ "\n\n(Under normal conditions, this is the normal setting.)");
				} else {
					try {
						(new File("C:\\cross_jv\\enableDebug.txt")).createNewFile();
						SwingUtils.showMessageDialog(null, null,
								"You have enabled Extended Debug information to be logged on your computer."
										+ "\n\nAcme Software Corp. will be able to use these detailed logs to diagnose problems in the future when you Send Problem Reports."
										+ "\n\nNOTE:  Debug mode should normally be disabled as it can reduce the performance of the CROSS Library software.)");
					} catch (Throwable t) {
						LOGGER.error("", t);
					}
					((App) AppClient.getApp()).setDebugStatus(true);
				}
				setupEnableDebugLoggingState();
			}
		};
		disableAutoOpenDBListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only removes the setting and does nothing if the file is absent.
				if (File.safeExists(defaultDBfile, true)) {
					File.safeDelete(defaultDBfile);
					SwingUtils.showMessageDialog(null, null, "You have removed the default database setting in Library 1.7.");
				}
			}
		};

		silenceListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// silenceItem may be a Swing JMenuItem or an AWT MenuItem. Whether the label
				// contains "Silence" decides the direction, and swapping the label makes the next
				// click reverse it.
				if (silenceItem == null) {
					return;
				}
				if (silenceItem instanceof JMenuItem) {
					JMenuItem item = (JMenuItem) silenceItem;
					if (item.getLabel().contains("Silence")) {
						SingletonHelper.getTrayIcon().hideAllMessages();
						item.setText("Re-enable popups for this session");
					} else {
						SingletonHelper.getTrayIcon().showAllMessages();
						item.setText("Silence popups for this session");
					}
				} else {
					MenuItem item = (MenuItem) silenceItem;
					if (item.getLabel().contains("Silence")) {
						SingletonHelper.getTrayIcon().hideAllMessages();
						item.setLabel("Re-enable popups for this session");
					} else {
						SingletonHelper.getTrayIcon().showAllMessages();
						item.setLabel("Silence popups for this session");
					}
				}
			}
		};
		hangingListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writes FAILURE to the response file before the request handler is told to exit.
				File.writeToFile("Response to Library 1.7 Client", new File(
						"C:\\crossupd\\response.out"), "FAILURE");
				Threading.setRequestHandlerExit(true);
			}
		};
		shutdownListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Client instances are stopped before the thread pools shut down, and the process
				// exits last.
				cancelL17(true, false, false);
				AppClient.terminateCROSSLibraryInstances("TERMINATE_ALL");
				Threading.shutdown();
				System.exit(0);
			}
		};
		reopenListener = e -> {
			cancelL17(true, false, false);
			AppClient.terminateCROSSLibraryInstances("TERMINATE_ALL");
			// Run before the restart script so the relaunched client is allowed to start. The wait
			// for the script is capped at 30 seconds.
			ConfigureStartupsAndAuthority.allowL17ToRun();
			Threading.shutdown();
			try {
				String[] cmd = new String[1];
				cmd[0] = "cmd /c \"C:&&start /unix /bin/bash /home/library/restartCL.sh\"";
				Process p = Os.runtimeExec0(cmd, -1, false);
				p.waitFor(30L, TimeUnit.SECONDS);
			} catch (Exception ex) {
				LOGGER.warn("Error during re-open...", ex);
			}
		};

		authorityListener = e -> {
			LOGGER.info("Granting authority to selected users...");
			LOGGER.debug("Current User Account: {}", Globals.getUserName());
			Os.elevate(
					new String[]{"RMI", "GRANTAUTHORITY", "PROMPT"},
					elevateCaller, true, -1);
		};

		rInstaller = () -> {
			doDeployment(fInstaller, "INSTALL");
		};

		sendProblemReportListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendProblemReport();
			}
		};
		clearReenterCustIDListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LOGGER.warn("User is clearing and re-entering customer info...");
				Os.elevate(new String[]{"RMI", "CLEARCUSTOMERINFO"},
						elevateCaller, true, -1);
			}
		};
		snapshotToLogListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String serverInstanceID = SingletonHelper.getL17Helper().getInstanceID();
				// The helper service is asked to dump its threads only when its instance differs
				// from this one. The local dump below runs in every case.
				if (serverInstanceID.compareTo(AppClient.getMyInstanceID()) != 0) {
					try {
						SingletonHelper.getL17Helper().dumpThreads();
					} catch (Throwable t) {
						LOGGER.error("L17Helper Service failed to dump threads...", t);
					}
				}
				LOGGER.debug("Dumping L17HelperTrayIcon Threads...");
				Threading.dumpAllStackTraces();
			}
		};

		reinstallListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LOGGER.info("L17Helper TrayIcon -- REINSTALL Library 1.7...");
				Os.elevate(new String[]{"RMI", "REINSTALL",
						AppClient.getMyInstanceID()}, elevateCaller, false, -1);
			}
		};

		replrptsListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LOGGER.info("L17Helper TrayIcon -- Library 1.7 Replacement Reports...");
				SwingUtils.runNowIfDispatch(() -> {
						(new ReplacementReports()).setVisible(true);
				});
			}
		};

		combineListener = (e) -> {
			LOGGER.info("L17Helper TrayIcon -- Library 1.7 Combine Utility...");
			String parms = "";
			IL17Helper l17h = SingletonHelper.getL17Helper();
			String instanceID = l17h.getInstanceID();
			if (l17h.isAnyClientRunningExtern()) {
				parms = l17h.getFullDBPathForInstance(instanceID);
			}
			// The client is cancelled and shut down, and its processes killed, before Combine.exe
			// starts. allowL17ToRun failing is logged and does not stop the launch.
			SingletonHelper.getUIInstance().cancelL17();
			l17h.LOCAL_L17Shutdown(instanceID);
			Globals.terminateThese(new String[]{"L17.EXE", "ntvdm.exe", "winevdm.exe"});
			try {
				ConfigureStartupsAndAuthority.allowL17ToRun();
			} catch (Throwable t) {
				LOGGER.error("", t);
			}
			try {
				int iRet;
				String l17Path1 = SystemCheck.getL17Path();
				String[] cmd = new String[2];
				cmd[0] = l17Path1 + "Combine.exe";
				if (parms.length() > 0) {
					cmd[1] = "\"" + parms + "\"";
				} else {
					cmd[1] = "";
				}
				// cmd[1] is an empty string when no database path was found.
				Process p = Os.runtimeExec0(cmd, -1, new java.io.File(l17Path1));
				if (p == null) {
					throw new RuntimeException("Cannot launch process Combine.exe!");
				}
				p.waitFor(5L, TimeUnit.MINUTES);
				iRet = CROSS.global.Os.resultOf(p);
				// Exit codes 0 and -1 both count as success. The wait is capped at five minutes.
				if (iRet != 0 && iRet != -1) {
					throw new RuntimeException("Cannot launch process Combine.exe--error code:" + iRet);
				}
			} catch (IllegalThreadStateException t) {
				;
			} catch (Throwable t) {
				LOGGER.error("Cannot launch CROSS Library!", t);
				displayTrayIconMsg("Error Launching CROSS Library Combine Utility...",
						"Could not launch CROSS Library Combine Utility.  \n\n"
								+ "Please call Acme Software Corp. for technical support at "
								+ "1-800-555-0100.",
						TrayIcon.MessageType.ERROR);
			}
		};

		uaccnListener = (e) -> {
			LOGGER.info("L17Helper TrayIcon -- Library 1.7 Unassigned Accn# Report...");
			String parms = "";
			IL17Helper l17h = SingletonHelper.getL17Helper();
			String instanceID = l17h.getInstanceID();
			// The database path is known only while a client is running externally. It is captured
			// here because the client is shut down just below.
			if (l17h.isAnyClientRunningExtern()) {
				parms = l17h.getFullDBPathForInstance(instanceID);
			}
			SingletonHelper.getUIInstance().cancelL17();
			// Here the processes are killed before LOCAL_L17Shutdown, the reverse of the combine
			// utility's order.
			Globals.terminateThese(new String[]{"L17.EXE", "ntvdm.exe", "winevdm.exe"});
			l17h.LOCAL_L17Shutdown(instanceID);
			try {
				ConfigureStartupsAndAuthority.allowL17ToRun();
			} catch (Throwable t) {
				LOGGER.error("", t);
			}
			String l17Path1 = SystemCheck.getL17Path();
			// Only the drive letter is kept. For "D:\L17\" this gives "D", so reports run from
			// "D:\CROSS_REPORTS".
			String dl = l17Path1.substring(0, 1);
			// With no open database there is nothing to copy, so the user is told to open one and
			// the report is not launched.
			if (parms == null || parms.length() <= 0) {
				displayTrayIconMsg("FIRST, open your database in Library 1.7!",
						"Please open your database in CROSS Library first, \n"
								+ " then use this option to view this report...",
						TrayIcon.MessageType.INFO);
				return;
			}
			(new File(parms)).copyFile(dl + ":\\CROSS_REPORTS\\LIB2.mdb");
			try {
				int iRet;
				String f = dl + ":\\CROSS_REPORTS";
				String[] cmd = new String[1];
				cmd[0] = f + "\\L17UACCN.EXE";
				Process p = Os.runtimeExec0(cmd, -1, new java.io.File(f));
				if (p == null) {
					throw new RuntimeException("Cannot launch process L17UACCN.EXE!");
				}
				p.waitFor(5L, TimeUnit.MINUTES);
				iRet = CROSS.global.Os.resultOf(p);
				if (iRet != 0 && iRet != -1) {
					throw new RuntimeException("Cannot launch process L17UACCN.EXE--error code:" + iRet);
				}
			} catch (IllegalThreadStateException t) {
				;
			} catch (Throwable t) {
				LOGGER.error("Cannot launch L17UACCN.EXE!", t);
				displayTrayIconMsg("Error Launching CROSS Library Unused Accession# Report Utility...",
						"Cannot launch CROSS Library's Unused Accession# Report Utility!.  \n\n"
								+ "Please call Acme Software Corp. for technical support at "
								+ "1-800-555-0100.",
						TrayIcon.MessageType.ERROR);
			}
		};

		// Advances the progress monitor; only acts on the event dispatch thread
		runProgressMonitorTick = new Runnable() {
			@Override
			public void run() {
				if (!EventQueue.isDispatchThread()) {
					return;
				}
				ProgressMonitor pm = progressMonitor;
				if (pm != null) {
					// Each tick adds 5. After 20 ticks the monitor shows 100. iProgress is only
					// touched here on the dispatch thread.
					pm.setProgress(iProgress += 5);
				}
			}
		};

		runProgressMonitorClose = () -> {
			// Read into a local so a concurrent close cannot null the field between the check and
			// the call. Clearing it afterwards makes later ticks do nothing.
			ProgressMonitor pm = progressMonitor;
			if (pm != null) {
				pm.close();
				progressMonitor = null;
			}
		};
	}

	private static void configureNetworkPaths() {
		LOGGER.info("L17Helper TrayIcon Configure Network Settings...");
		Os.elevate(new String[]{"RMI", "CFGPATH"},
				elevateCaller, true, -1);
	}

	/**
	 * Both public entry points pass true, so they always set the shutting-down flag.
	 */
	public void shutdown(boolean force) {
		shutdown_LOCAL(force, true);
	}

	public void shutdown_LOCAL(boolean force) {
		shutdown_LOCAL(force, true);
	}

	/**
	 * Serialized on oLockShutdown so only one shutdown runs at a time. With force false this only
	 * hides the icon and winds down threads; the process exits only when force is true or a
	 * shutdown is already under way.
	 */
	protected static void shutdown_LOCAL(boolean force, boolean flagWaitingThreadsToTerminate) {
		synchronized (oLockShutdown) {
			LOGGER.warn("shutdown_LOCAL(force: {}, flagWaitingThreadsToTerminate: {})--{}", force, flagWaitingThreadsToTerminate, Strings.shortStackTrace(10));
			hideTrayIcon_local(false);
			// A second call that finds the shutting-down flag already set exits at once, even with
			// force false.
			if (Threading.isShuttingDown()) {
				LOGGER.warn("Shutting down--{}", Strings.shortStackTrace(15));
				AppClient.getApp().exit(0);
				return;
			}
			if (flagWaitingThreadsToTerminate) {
				Threading.setShuttingDownFlag(true);
			}
			// This is true only if the flag was just set above or was set earlier, so passing
			// false for flagWaitingThreadsToTerminate skips the interrupt task.
			if (Threading.isShuttingDown()) {
				LOGGER.warn("Shutting down--{}", Strings.shortStackTrace(15));
				try {
					// The task is submitted before Threading.shutdown() is called. Its exit honors
					// the same force rule as the code below, so either path may end the process
					// when force is true.
					Threading.submitTask(() -> {
						Threading.dumpAllStackTraces();
						Thread.currentThread().getThreadGroup().interrupt();
						Threading.interruptAllThreads(false);
						Threading.interruptAllThreads(false);
						Threading.interruptAllThreads(false);
						Threading.dumpAllStackTraces();
						System.gc();
						Runtime.getRuntime().gc();
						if (!force) {
							return;
						}
						LOGGER.warn("Shutting down--{}", Strings.shortStackTrace(15));
						AppClient.getApp().exit(0);
						return;
					});
					Threading.shutdown();
				} catch (Exception ex) {
					LOGGER.warn("Error submitting shutdown task: ignored Trace:--{}", Strings.shortStackTrace(15));
				}
			}
			if (!force) {
				return;
			}
			LOGGER.warn("Shutting down--{}", Strings.shortStackTrace(15));
			AppClient.getApp().exit(0);
			return;
		}
	}

	public static void checkForUpdates(boolean interactive) {
		// Clears any earlier shutting-down flag first; otherwise the check further down would
		// abandon every update check after a non-forced shutdown.
		Threading.setShuttingDownFlag(false);
		// Each guard returns before isCheckingForUpdates is set, so an early return here leaves
		// the flag and tooltip untouched.
		if (installing) {
			return;
		}
		if (isInUpdateMode) {
			return;
		}
		if (isCheckingForUpdates) {
			return;
		}
		if (Globals2.isUpdating()) {
			return;
		}
		try {
			isCheckingForUpdates = true;
			try {
				if (!CROSS.global.Os.Network.isOnline()) {
					if (interactive) {
						displayTrayIconMsg(
								"CROSS Library Helper",
								"It appears that your computer is not connected to the internet!"
										+ "\n\n" + "Try to Re-open CROSS Library using your 'Desktop Books Icon'",
								TrayIcon.MessageType.WARNING);
					}
					return;
				}
			} catch (Exception t) {
				LOGGER.warn(t.getMessage(), t);
			}
			// Reset before fetching so a stale "ready" state from an earlier check cannot carry
			// over.
			updatesReadyToDownload = false;
			if (Threading.isShuttingDown()) {
				return;
			}
			SingletonHelper.getUIInstance().getCLUpdate();
			applyPendingUpdates();
		} finally {
			isCheckingForUpdates = false;
			SingletonHelper.getTrayIcon().setToolTip(TrayIcon2.TRAY_ICON_TOOLTIP);
		}
	}

	private static boolean promptForUpdatePermission() {
		if (Globals.promptUserOKCancel(null, "Updates for Library 1.7 are available.\n\nWould you like to download them now?",
				"Download Library 1.7 updates now?", 3, 0, 0)) {
			return true;
		}
		return false;
	}
    /**
     * Takes the shared icon out of the system tray. With wait false the call only queues the
     * removal and returns at once.
     */
    public static void hideTrayIcon_local( boolean wait ) {

        // The short stack trace is logged at warn level before the removal is scheduled. Each hide
        // request therefore leaves a trace of its caller, even if the removal later fails or has
        // not yet run.
        LOGGER.warn("--{}", Strings.shortStackTrace(10) );

        // The steps are built as one task, so they are the same whichever branch below schedules
        // them.
        Runnable run =
                () -> {

                    // The icon is fetched inside the task, not before it. The icon removed is the
                    // one current when the task runs, which under invokeLater can be later than
                    // this call.
                    TrayIcon2 trayIcon = SingletonHelper.getTrayIcon();
                    // Messages are cleared before the try block. If the removal below throws, the
                    // messages are still hidden.
                    trayIcon.hideAllMessages();
                    try {
                        // SystemTray.getSystemTray() throws UnsupportedOperationException where
                        // the platform has no tray. It can also throw HeadlessException or
                        // SecurityException. Catching Throwable keeps any such failure from
                        // escaping the task, so it is logged instead of reaching the thread that
                        // runs it.
                        SystemTray.getSystemTray().remove(trayIcon);
                    } catch (Throwable e) {
                        // The log message is empty because the exception carries the detail into
                        // the log.
                        LOGGER.error("", e);
                    }
                    trayIcon = null;
                };

        // Only when wait is true does the task go through SwingUtils.runNowIfDispatch, which
        // receives the flag. The other branch queues the task and returns before the icon is gone.
        // A caller that needs the icon removed when this method returns must pass true.
        if (wait) {
            SwingUtils.runNowIfDispatch(run, new SwingUtils(), wait);
        } else
            EventQueue.invokeLater(run);
    }

    /**
     * Hides the current tray icon message.
     */
    public static void hideTrayIconMsg( ) {
        SingletonHelper.getTrayIcon();
        hideTrayIconMsg_LOCAL();
    }

    /**
     * Hides the current tray icon message.
     */
    private static void hideTrayIconMsg_LOCAL( ) {

        // Only the current message is hidden. hideTrayIcon_local calls hideAllMessages instead,
        // because the icon is leaving the tray.
        SingletonHelper.getTrayIcon().hideCurrentMsg();
    }



    /**
     * Shows a message on the shared icon. This method does not switch threads itself, so it runs
     * on the caller's thread. messageType is one of the java.awt.TrayIcon.MessageType values:
     * ERROR, WARNING, INFO or NONE.
     */
    public static void displayTrayIconMsg(String caption,
                                          String text,
                                          TrayIcon.MessageType messageType) {



        SingletonHelper.getTrayIcon().displayTrayIconMsg(caption, text, messageType);

    }


    /**
     * Works like the three-argument form, plus onClick, which is passed to the tray icon together
     * with the message.
     */
    public static void displayTrayIconMsg(String caption,
                                          String text,
                                          TrayIcon.MessageType messageType,
                                          Runnable onClick ) {

        SingletonHelper.getTrayIcon().displayTrayIconMsg(
                caption, text, messageType , onClick);

    }



    public void eventShowJavaControlPanel() {
    }
    /**
     * Frame that lists the replacement reports. descRR, filenames and replRptsPaths are parallel
     * arrays: one index names one report in all three. Each array holds 39 entries in the same
     * group order: shelf list 4, watch list 4, overdue 2, spine labels 3, book and borrower's card
     * labels 6, set labels 16, new circ card labels 4.
     */
    protected static class ReplacementReports extends javax.swing.JFrame
            implements IShutdownProc {

        /**
         * Each entry describes how one replacement report differs from the report it replaces. The
         * strings carry their own line breaks and tabs, so each description's layout is fixed
         * here.
         */
        private final static String[] descRR = {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS - 4">
                "Comparison to orginal:   Adds the Media Type field. ",

                "Comparison to orginal:   Sorts by Classification, Call Letters, and Author.  \n\n(Original Report sorts by Classification, Call Letters, and Accession#",

                "Comparison to orginal:   Replaces the Copyright Year and Cost fields with the Classification and Call Letters fields.  \nTo print this report in Classification and Call Letters order, " +
                        "first set the program sort order to Classification prior to selecting the "
                        + "report for printing, then select the "
                        + "Accession report and choose \"Print Records in current order (Classification)\"",

                "Comparison to orginal:   Replaces the Copyright Year with Publication Date.  \nTo print this report in Publication Date order, " +
                        "first set the program sort order to Publication Date prior to selecting the "
                        + "report for printing, then select the "
                        + "Accession report and choose \"Print Records in current order (Publication Date)\"",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS - 4">
                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields. "
                        + "Drops the Accession # field.",

                "Comparison to orginal:   Includes the Call Letters and Publication Date fields.",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS - 2">
                "Comparison to orginal:   This report is sequenced by the CheckedOutTo field (patron order) vs. "
                        + "title order. To sort by class, enter into the checkout name the class# (or class name) first "
                        + "and then the students name. To sort by name, enter the checkout name as Lastname, Firstname. "
                        + "See this illustrated in the View above.",

                "Comparison to orginal:   The Classification field has been added between the Author and Media-Type fields",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS (REGULAR) - 3">
                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   Left-aligns the "
                        + "Classification and Call Letters fields on Spine Labels (Regular) instead of "
                        + "centering them.  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",

                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   This is a workaround "
                        + "solution ONLY for those needing spine labels with three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the ISBN number "
                        + "is used in the ISBN field for this purpose. "
                        + "It lists the ISBN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on Spine Labels (Regular).  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",

                "Note:  Works only with the new Spine Labels (Regular) feature (Library 1.7 EXE Date of "
                        + "9/19/2003 or later required).  \nComparison to orginal:   This is a workaround "
                        + "solution ONLY for those needing spine labels with three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the LCCN number "
                        + "is used in the LCCN field for this purpose. "
                        + "It lists the LCCN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on Spine Labels (Regular).  \nPrint on:  Laser & Inkjet Individual Labels #16-0750 or #16-0874 (Order Form) 5 across 50 labels per sheet \n\t"
                        + "1\"H X 1 1/2\"W",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS - 6">
                "Comparison to orginal:   This is an alternate alignment for the original. Try this report if you are having "
                        + "alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",

                "Comparison to orginal:   Left-aligns the Classification and Call Letters fields on the Large Spine Labels. "
                        + "Font is smaller (12).  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",


                "Comparison to orginal:   A \"Standard Avery 5160 label format\" vs. our special format for the original. "
                        + "Try this report if you are having alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",



                "Comparison to orginal:   Drops the original Borrower's Card Media Type, and Accession # fields.  \n"
                        + "Includes Call Letters field.  \nNote:  Identical to \"Pocket Labels ~ Replacement Report #2 below.\"  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",

                "Comparison to orginal:   A \"Standard Avery 5160 label format\" vs. our special format for the original. "
                        + "Try this report if you are having alignment difficulties with the original report.  \nNote:  Same layout as original.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",


                "Comparison to orginal:   Drops the original Pocket label's \"Property of\" line and field, "
                        + "Media Type, and Accession # fields.  \nIncludes Author and Title fields and field "
                        + "names.  \nNote:  Identical to \"Borrower's Card Labels ~ Replacement Report #2\" above.  \nPrint on:  Laser & Inkjet Individual Labels #16-0751 (Order Form) 3 across 30 labels per sheet  \n\t"
                        + "1\"H X 2 5/8\"W",
                //</editor-fold>




                //<editor-fold defaultstate="collapsed" desc="SET LABELS - 16">

                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical--drops the original pocket card's \"Property of\" line and field, " +
                        "Media Type, and Accession #. Different layout.  \nNote:  The title field prints on two lines if needed.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet  \n\t"
                        + "Spine (7/8\"H X 1\"W)    Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W)",



                "Comparison to orginal:  Font changed to the Courier New font. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field as well as the call letters field).  \nNote:  The title field prints on two " +
                        "lines if needed. Same as #3 except Accession # is included on the spine label.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet  \n\t"
                        + "Spine (7/8\"H X 1\"W)    Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W)",



                "Comparison to orginal:  The spine label uses a bit smaller font. Both labels for the borrower's card and the pocket " +
                        "are identical (same layout as the orginal borrower's card label--drops the original " +
                        "pocket card's \"Property of\" line and field as well as the call letters field). " +
                        "The author and title fields use a bit larger font.  \nNote:  The title field " +
                        "prints on two lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Note:  This report is the same as Replacement #2 except that it includes the call letters field.  " +
                        "\nComparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical (same fields as the orginal borrower's card label but " +
                        "a different layout--drops the original pocket card's \"Property of\" line and " +
                        "field).  \nNote:  The title field prints on two " +
                        "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",





                "Comparison to orginal:  Font changed to Courier New and enlarged (14 pt.) "
                        + "for the spine label. Both labels for the borrower's card and the pocket are "
                        + "identical--drops the original pocket card's \"Property of\" line and field, "
                        + "Media Type, and Accession #. Different layout. "
                        + "The title field prints on two lines if needed.  \nNote:  This is a workaround "
                        + "solution ONLY for those needing three vertically stacked calls. "
                        + "It assumes that data (i.e. abreviated media type, etc.) other than the ISBN number "
                        + "is used in the ISBN field for this purpose. "
                        + "It lists the ISBN field first and left-aligns it with the Classification and Call "
                        + "Letters fields on the spine label and circulation labels.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Note:  This report was specially designed to reflect five vertically "
                        + "stacked lines on the spine label which are also printed on "
                        + "the left side of the circulation labels (similiar to a catalog "
                        + "card). The data entered into the fields must be specially kept "
                        + "short to a maximum of seven to nine characters. The fields are: "
                        + "Classification, Subject 1, Subject 2, ISBN and Media Type (on one line), and Accession number."
                        + "  \nComparison to orginal:  Font changed to Courier New. Both circulation labels are identical"
                        + ".  \nNote:  The author and title fields wrap to print on two or three "
                        + "lines if needed."
                        + "  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card "
                        + "and the pocket are identical. Drops the original pocket card's \"Property of\" line "
                        + "and field as well as the Media Type field. Prints the Classification and Call Letters "
                        + "field on the top line of the borrower's card and pocket labels in bold. Prints the spine "
                        + "label in a larger font and in bold.  \nNote:  The title field prints on two "
                        + "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0755 or #16-0831 (Not on Order Form - Call) 3 across 12 sets per sheet \n                Spine (7/8\"H X 1\"W)    "
                        + "Borrower's Card (7/8\"H X 2 7/8\"W)    Pocket (7/8\"H X 2 3/4\"W) ",


                "Comparison to orginal:  Font changed to Courier New. Both labels for the borrower's card and the pocket " +
                        "are identical--drops the original pocket card's \"Property of\" line and field, " +
                        "Media Type, and Accession #. Different layout. Prints the Call Letters field on the top line of the borrower's card and pocket labels in bold and on the right. " +
                        "Prints Author field at the beginning of the second line.  Prints the spine label in a larger font and in bold.  " +
                        "Note:  The title field prints on three lines if needed.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  LCCN field printed below the Classification field on all labels--drops the \"Property of\" line and field as well as the Media Type. "
                        + "Uses same fonts as original layout. Book (pocket) label prints Author field on the third line and title under that in a narrow font.  Note:  On the borrower's card label, the title field "
                        + "prints on two lines, if needed.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  Let margin moved -1/8\" and spine label uses a bit smaller font than original. Both book labels are "
                        + "identical (drops the original pocket card's \"Property of\" line and field as well as the call letters field). The author "
                        + "and title fields use a bit larger font.  \nNote:  The title field prints on two "
                        + "lines if needed.  \nPrint on:  Laser & Inkjet Label Sets 16-0777 (See vendor-store.example Online Store and use 'Search Products' with these numbers) 3 across 8 sets per sheet  \n\t"
                        + "Spine (1 1/4\"H X 1\"W)    Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W)",


                "Comparison to orginal:  Left-aligned Spine Label fields (also moved left margin -1/8\" to provide improved alignment for all labels.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  SAME (left margin moved -1/8\" to provide improved centering and moved "
                        + "book labels a bit to the right.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",

                "Comparison to orginal:  Left-aligned Spine Label fields (moved left margin -1/8\" to provide improved alignment and moved "
                        + "book labels a bit to the right.  \nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",


                "Comparison to orginal:  Left-aligned Spine Label fields (moved book labels a bit to the right.  " +
                        "\nPrint on:  Laser & Inkjet Label Sets #16-0777 (Order Form) 3 across 8 sets per sheet\n                Spine (1 1/4\"H X 1\"W)    "
                        + "Borrower's Card & Pocket (1 1/4\"H X 2 7/8\"W) ",





                //</editor-fold>
                //<editor-fold defaultstate="collapsed" desc="NEW CIRC CARD LABELS - 4">
                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",

                "Comparison to orginal:  Title field expanded for a maximum of 2 lines ",
                //</editor-fold>



        };

        // Report filenames, one per entry of descRR

        private final static String[] filenames =
                {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS[0] - 4">
                "L17" + "32" + ".RPT",
                "L17" + "32" + ".RPT",
                "L17" + "6" + ".RPT",
                "L17" + "6" + ".RPT",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS[4] - 4">
                "L17" + "31" + ".RPT",
                "L17" + "3" + ".RPT",
                "L17" + "2" + ".RPT",
                "L17" + "4" + ".RPT",

                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS[8] - 2">
                "L17" + "5" + ".RPT",
                "L17" + "9" + ".RPT",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS[10] - 3">
                "L17" + "35" + ".RPT",
                "L17" + "35" + ".RPT",
                "L17" + "35" + ".RPT",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS[13] - 6">
                "L17" + "23" + ".RPT",

                "L17" + "23" + ".RPT",

                "L17" + "11" + ".RPT",

                "L17" + "11" + ".RPT",

                "L17" + "12" + ".RPT",

                "L17" + "12" + ".RPT",

                //</editor-fold>





                //<editor-fold defaultstate="collapsed" desc="SET LABELS[19] - 16">
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",
                "L17" + "25SET" + ".RPT",



                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="NEW CIRC LABELS[35] - 4">
                "L17" + "19CRD" + ".RPT",
                "L17" + "20CRD" + ".RPT",
                "L17" + "21CRD" + ".RPT",
                "L17" + "22CRD" + ".RPT",
                //</editor-fold>


        };


        /**
         * Path entry for each report, at the same index as in descRR and filenames. Values repeat
         * here: indices 4 to 7 all use "Reports_NoAccn". File names repeat even more: all sixteen
         * set label reports, indices 19 to 34, share "L1725SET.RPT".
         */
        private final static String[] replRptsPaths = {

                //<editor-fold defaultstate="collapsed" desc="SHELF LIST REPORTS - 4">
                "Reports_ShelfList",

                "Reports_ShelfList2",

                "Reports_AccnRpt",
                "Reports_AccnWPD",

                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="WATCH LIST REPORTS - 4">
                "Reports_NoAccn",
                "Reports_NoAccn",
                "Reports_NoAccn",
                "Reports_NoAccn",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="OVERDUE REPORTS - 2">

                "Reports_DiffSort",

                "Reports_OverdueRpt",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="SPINE LABELS (REGULAR) - 3">
                "Labels_RegSpine_LeftAlign",
                "Labels_RegSpine_3LineISBN",
                "Labels_RegSpine_3LineLCCN",
                //</editor-fold>


                //<editor-fold defaultstate="collapsed" desc="BOOK (POCKET) & BORROWER'S CARD LABELS - 6">

                "Labels",
                "Labels_NoAccn",

                "Labels",
                "Labels_NoAccn",

                "Labels",
                "Labels_NoAccn",
                //</editor-fold>


                // ---  SET LABELS  ---
                //<editor-fold defaultstate="collapsed" desc="SET LABELS">
                "LblSets_8Sets_Layout1",

                "LblSets_8Sets_Layout2",

                "LblSets_12Sets_Layout3",
                "LblSets_12Sets_Layout4",

                "LblSets_8Sets_Layout3",
                "LblSets_8Sets_Layout4",
                "LblSets_8Sets_Layout5",
                "LblSets_8Sets_Layout6",

                "LblSets_12Sets_Layout7",
                "LblSets_8Sets_Layout7",
                "LblSets_8Sets_Layout8",
                "LblSets_8Sets_Layout9",
                "LblSets_8Sets_Layout10",
                "LblSets_8Sets_Layout11",
                "LblSets_8Sets_Layout12",

                "LblSets_8Sets_Layout13",
                //</editor-fold>



                //<editor-fold defaultstate="collapsed" desc="NEW CIRC CARD LABELS">
                "CC",
                "CC",
                "CC",
                "CC",
                //</editor-fold>





        };


		private boolean bDeleteScheduled = false;
		private String strRRjaredFilename = "";
		private String strReportFilename = "";
		private String strRRTitle = "";

		/**
		 * Creates new form ReplacementReports
		 */
		public ReplacementReports() {

			initComponents();
		}

		/**
		 * This method is called from within the constructor to initialize the form.
		 */
		@SuppressWarnings("unchecked")
		// <editor-fold defaultstate="collapsed" desc="Generated
		// Code">//GEN-BEGIN:initComponents
		private void initComponents() {

			jScrollPane1 = new javax.swing.JScrollPane();
			jList1 = new javax.swing.JList<>();
			jLabel1 = new javax.swing.JLabel();
			jLabelStatus = new javax.swing.JLabel();
			jButton1 = new javax.swing.JButton();
			jButton2 = new javax.swing.JButton();
			jButton3 = new javax.swing.JButton();
			jButton4 = new javax.swing.JButton();
			jScrollPane2 = new javax.swing.JScrollPane();
			jTextArea1 = new javax.swing.JTextArea();
			jLabel2 = new javax.swing.JLabel();
			jButton5 = new javax.swing.JButton();
			jCheckBox1 = new javax.swing.JCheckBox();

			// Closing the window disposes only this frame, not the application. It skips the
			// work-folder step that the Done button performs.
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setTitle("Library 1.7 Replacement Reports");

			jList1.setModel(new javax.swing.AbstractListModel() {
				// Position in this array is the index into descRR, filenames and replRptsPaths in
				// jList1ValueChanged. Adding, removing or reordering an entry here must be matched
				// in those arrays, or titles pair with the wrong files.
				String[] strings = { "Shelf List Report", "Shelf List Report", "Accession Report ~ Replacement #1",
						"Accession Report ~ Replacement #2", "By Title Report", "By Author Report",
						"By Subject Report", "By Classification Report", "Items Checked Out Report",
						"Items Overdue Report", "Spine Labels (Regular) ~ Replacement #1",
						"Spine Labels (Regular) ~ Replacement #2", "Spine Labels (Regular) ~ Replacement #3",
						"Large Spine Labels ~ Replacement #1", "Large Spine Labels ~ Replacement #2",
						"Borrower's Card Labels ~ Replacement #1", "Borrower's Card Labels ~ Replacement #2",
						"Pocket Labels ~ Replacement #1", "Pocket Labels ~ Replacement #2",
						"Label Sets (Laser and Ink Jet) ~ Replacement #1",
						"Label Sets (Laser and Ink Jet) ~ Replacement #2",
						"Label Sets (Laser and Ink Jet) ~ Replacement #3",
						"Label Sets (Laser and Ink Jet) ~ Replacement #4",
						"Label Sets (Laser and Ink Jet) ~ Replacement #5",
						"Label Sets (Laser and Ink Jet) ~ Replacement #6",
						"Label Sets (Laser and Ink Jet) ~ Replacement #7",
						"Label Sets (Laser and Ink Jet) ~ Replacement #8",
						"Label Sets (Laser and Ink Jet) ~ Replacement #9",
						"Label Sets (Laser and Ink Jet) ~ Replacement #10",
						"Label Sets (Laser and Ink Jet) ~ Replacement #11",
						"Label Sets (Laser and Ink Jet) ~ Replacement #12 (identical book labels, left 0.125\")",
						"Label Sets (Laser and Ink Jet) ~ Replacement #13 (identical book labels, left-aligned spine, and left 0.125\")",
						"Label Sets (Laser and Ink Jet) ~ Replacement #14 (ORIGINAL moved left 0.125\", and book labels moved right a bit)",
						"Label Sets (Laser and Ink Jet) ~ Replacement #15 (ORIGINAL with left-aligned spine, moved left 0.125\", and book labels moved right a bit)",
						"Label Sets (Laser and Ink Jet) ~ Replacement #16 (ORIGINAL with left-aligned spine and book labels moved right a bit)",
						"Author Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Subject Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Title Catalog Cards (Laser and Ink Jet) ~ 2-line Title",
						"Shelf Catalog Cards (Laser and Ink Jet) ~ 2-line Title" };

				public int getSize() {
					return strings.length;
				}

				public Object getElementAt(int i) {
					return strings[i];
				}
			});
			jList1.setToolTipText(
					"Select any desired replacement reports from this list or select the original report to revert to the original version shipped by Acme Software, Ltd.");
			jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
				public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
					jList1ValueChanged(evt);
				}
			});
			jScrollPane1.setViewportView(jList1);

			jLabel1.setText("Library 1.7 Replacement Reports");
			jLabel1.setToolTipText(
					"Please choose a Replacement Report or the original report from the available choices below");
			jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

			jButton1.setText("Use Replacement Report");
			jButton1.setToolTipText("Download this Replacement Report for use with Library 1.7");
			jButton1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton1ActionPerformed(evt);
				}
			});

			jButton2.setText("View Replacement Sample");
			jButton2.setToolTipText("See Sample of this Replacement Report");
			jButton2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton2ActionPerformed(evt);
				}
			});

			jButton3.setText("Use Original Report");
			jButton3.setToolTipText("Use Original Report Layout (and not the replacement report)");
			jButton3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton3ActionPerformed(evt);
				}
			});

			jButton4.setText("View Original Sample");
			jButton4.setToolTipText("See Sample of Original Report Layout");
			jButton4.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton4ActionPerformed(evt);
				}
			});

			jTextArea1.setColumns(20);
			jTextArea1.setLineWrap(true);
			jTextArea1.setRows(5);
			jTextArea1.setText("Description of the Selected Replacement Report");
			jTextArea1.setToolTipText("Description of the Replacement Report (Layout, special features, etc.)");
			jTextArea1.setWrapStyleWord(true);
			jScrollPane2.setViewportView(jTextArea1);

			jLabel2.setText("");

			jButton5.setText("Done");
			jButton5.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					jButton5ActionPerformed(evt);
				}
			});

			// Online mode is on by default, so selections go to the servers unless the user
			// confirms offline mode.
			jCheckBox1.setSelected(true);
			jCheckBox1.setText("Online Mode (Updates Acme Servers with your settings)");
			jCheckBox1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jCheckBox1.setMargin(new java.awt.Insets(0, 0, 0, 0));
			jCheckBox1.setToolTipText(
					"Uncheck this setting if you have NO INTERNET ACCESS AVAILABLE...");
			jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					ckOnlineModeActionPerformed(evt);
				}
			});

			org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
			getContentPane().setLayout(layout);
			layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(layout.createSequentialGroup().addContainerGap()
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(layout.createSequentialGroup()
											.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
													.add(layout.createSequentialGroup()
															.add(jCheckBox1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																	378, Short.MAX_VALUE)
															.add(187, 187, 187))
													.add(layout.createSequentialGroup()
															.add(layout
																	.createParallelGroup(
																			org.jdesktop.layout.GroupLayout.LEADING,
																			false)
																	.add(jLabel2)
																	.add(jButton2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE)
																	.add(jButton1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE))
															.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED,
																	18,
																	Short.MAX_VALUE)
															.add(jScrollPane2,
																	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 374,
																	org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
															.add(14, 14, 14)))
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(layout
													.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
													.add(jButton3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 131,
															Short.MAX_VALUE)
													.add(1, jButton4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
															org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
															Short.MAX_VALUE)
													.add(jButton5)))
									.add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
											380,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
									.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 681,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
									.add(jLabelStatus))
							.addContainerGap()));
			layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
							.addContainerGap().add(jLabel1)
							.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
							.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 227,
									org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jLabelStatus)
							.add(26, 26, 26)
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(layout.createSequentialGroup()
											.add(jButton2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.add(80, 80, 80).add(jLabel2))
									.add(layout.createSequentialGroup()
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
											.add(jButton3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 38,
													org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
									.add(jScrollPane2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 174,
											org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
							.add(9, 9, 9)
							.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
									.add(jCheckBox1).add(jButton5))
							.addContainerGap()));

			pack();
		}// </editor-fold>//GEN-END:initComponents

		/**
		 * ckOnlineModeActionPerformed
		 *
		 * @description: checkbox for online/offline mode listener
		 *
		 * @param evt
		 */
		private void ckOnlineModeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_ckOnlineModeActionPerformed

			if (!jCheckBox1.isSelected()) {
				// Only unticking asks for confirmation; ticking the box again needs no dialog.
				SwingUtils.runNowIfDispatch(() -> {
					Object[] options = { "ONLINE MODE", "OFFLINE MODE" };

					this.toFront();
					// Index 0 is options[0], "ONLINE MODE", so that answer re-ticks the box. Any
					// other returned value, including "OFFLINE MODE", leaves online mode off.
					if (0 == SwingUtils.showOptionDialog(this, this,
							"You are selecting OFFLINE MODE -- this means that your settings will NOT BE RECORDED \n"
									+ "on the Acme Servers and you will lose your selections in the future any time you \n"
									+ "re-install or update your software.\n\n"
									+ "We recommend that you connect to the internet now, then click the 'ONLINE MODE' button below.\n\n"
									+ "Do you want to continue in OFFLINE MODE (realizing that you will need to re-select \n"
									+ "your settings in the future)?",
							"Use this utility in ONLINE MODE or OFFLINE MODE?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, options[0])) {
						jCheckBox1.setSelected(true);
					}
				});
			}
		}// GEN-LAST:event_ckOnlineModeActionPerformed

		/**
		 * jButton3ActionPerformed
		 *
		 * @description: reset to original report and remove it from CUSTINFO
		 *
		 * @param evt
		 */
		private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton3ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			File.safeMakeDirs("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\");

			// The "_ORIG" entry is unpacked over the installed report in l17Path. The CUSTINFO
			// copy is then deleted, so no local replacement record remains for this report.
			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + strReportFilename + "_ORIG",
					L17HelperTrayIcon.l17Path + strReportFilename }, elevateCaller, true, -1);

			File.safeDelete("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\" + strReportFilename);

			// Online mode also removes the server-side record. Offline mode changes only this
			// computer and tells the user to reselect after future installs.
			if (jCheckBox1.isSelected()) {
				SystemCheck sc = SystemCheck.getContext();

				if (!sc.deleteFileFromCUSTINFO(this, "ReplRpts", strReportFilename)) {
					SwingUtils.showMessageDialog(this, this, "Error uploading your selection "
							+ "to use the Original Report for " + strRRTitle + " (" + strReportFilename
							+ ") to the servers at Acme Software, Ltd.!");
				} else {
					showYouHaveSelectedMsg("Original");
				}
			} else {
				showMustUpdateOtherClientsAndReselectWhenUpdatingMsg("Original");
			}
		}// GEN-LAST:event_jButton3ActionPerformed

		/**
		 * jButton4ActionPerformed
		 *
		 * @description: show sample original report
		 *
		 * @param evt
		 */
		private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton4ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			final String path = L17HelperTrayIcon.l17Path + "work\\";

			File.safeMakeDirs(path);

			// The sample file name comes from the list title, so each report gets its own PDF in
			// the work folder. It is deleted first so that an old sample is not opened if the
			// unpack produces nothing.
			File fPDF = new File(path + "Original " + strRRTitle.replace("\"", "") + ".pdf");
			File.safeDelete(fPDF);

			String pdfFilename = strReportFilename.toUpperCase().replaceAll("\\.RPT", ".PDF").toUpperCase();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + pdfFilename + "_ORIG", fPDF.getPath() }, elevateCaller, true, -1);
			// The sample stays on disk while this process runs and is removed when the JVM exits.
			fPDF.deleteOnExit();

			boolean ret = false;

			try {
				String[] cmd = new String[1];

				cmd[0] = fPDF.getPath();

				if (AppClient.isJsmoothNativeAvailable()) {
					// shellExecute gives no result here, so success means only that the call
					// returned without throwing. In the fallback, only a returned 0 counts as
					// success.
					Native.shellExecute("open", cmd[0], null, null, 3);
					ret = true;
				} else {
					ret = 0 == Os.launchWOElevation(Strings.wrapWithComspecCall(cmd, true, false), true, true, 30000, null);
				}
			} catch (Throwable e) {
				LOGGER.error("", e);
				ret = false;
			}

			if (ret == true) {
				showBeSureToSelectMsg("Original");
			} else {
				SwingUtils.showMessageDialog(this, this, "Error displaying sample of Original Report for " + strRRTitle
						+ " (" + strReportFilename + ")!");
			}
		}// GEN-LAST:event_jButton4ActionPerformed

		/**
		 * jButton1ActionPerformed
		 *
		 * @description: use replacement report
		 *
		 * @param evt
		 */
		private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton1ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			// The replacement is first unpacked into the CUSTINFO folder. That copy is both
			// installed into l17Path and, in online mode, uploaded, so both places hold the same
			// file.
			File fCIReport = new File("C:\\CROSSUPD\\CUSTINFO\\ReplRpts\\" + strReportFilename);

			// The elevated unpack writes straight into this folder, so it has to exist beforehand.
			fCIReport.getParentFile().safeMakeDirs();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + strRRjaredFilename, fCIReport.getPath() },
					elevateCaller, true, -1);

			// A failed copy only shows a message. The online upload or the offline notice below
			// still runs.
			if (!fCIReport.copyFile(L17HelperTrayIcon.l17Path + strReportFilename)) {
				SwingUtils.showMessageDialog(this, this, "Error selecting " + strRRTitle + " (" + strReportFilename
						+ ") on your system!\n\nYou may need to re-install Library 1.7, then reselect this report layout.");
			}

			// Online mode uploads the CUSTINFO copy so the choice is kept on the servers. Offline
			// mode only warns that it must be reselected later.
			if (jCheckBox1.isSelected()) {
				SystemCheck sc = SystemCheck.getContext();

				if (!sc.uploadFileToCUSTINFO(this, fCIReport, "ReplRpts", strReportFilename)) {
					SwingUtils.showMessageDialog(this, this, "Error uploading your selection for " + strRRTitle + " ("
							+ strReportFilename + ") to the servers at Acme Software, Ltd.!");
				} else {
					showYouHaveSelectedMsg("Replacement");
				}
			} else {
				showMustUpdateOtherClientsAndReselectWhenUpdatingMsg("Replacement");
			}
		}// GEN-LAST:event_jButton1ActionPerformed

		/**
		 * Returns true only once a list entry has been chosen. strRRTitle starts as "" and is set
		 * only in jList1ValueChanged, so before any selection every action button shows this
		 * message and does nothing.
		 */
		private boolean notifyUserIfNoItemSelected() {
			if (strRRTitle == null || strRRTitle.isEmpty()) {
				SwingUtils.showMessageDialog(this, this,
						"No Report Entry Selected!\n\nPlease select an entry in the list before using this option.",
						"No entry selected...", JOptionPane.INFORMATION_MESSAGE);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * jButton2ActionPerformed
		 *
		 * @description: show sample rpt
		 *
		 * @param evt
		 */
		private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton2ActionPerformed

			if (!notifyUserIfNoItemSelected())
				return;

			final String path = L17HelperTrayIcon.l17Path + "work\\";

			File.safeMakeDirs(path);

			File fPDF = new File(path + "Replacement " + strRRTitle.replace("\"", "") + ".pdf");
			File.safeDelete(fPDF);

			// Same derivation as the original sample, applied to the replacement entry name.
			// "SHELF.RPT_SUBST_R2" becomes "SHELF.PDF_SUBST_R2", so each replacement's sample sits
			// beside its report entry.
			String pdfFilename = strRRjaredFilename.toUpperCase().replaceAll("\\.RPT", ".PDF").toUpperCase();

			Os.elevate(new String[] { "RMI", "UNJARFILE", "/L17/Reports/" + pdfFilename, fPDF.getPath() }, elevateCaller, true, -1);
			fPDF.deleteOnExit();

			boolean ret = false;
			try {
				String[] cmd = new String[1];

				cmd[0] = fPDF.getPath();

				if (AppClient.isJsmoothNativeAvailable()) {
					Native.shellExecute("open", cmd[0], null, null, 3);
					ret = true;
				} else {
					ret = 0 == Os.launchWOElevation(Strings.wrapWithComspecCall(cmd, true, false), true, true, 30000, null);
				}
			} catch (Throwable e) {
				LOGGER.error("", e);
				ret = false;
			}

			if (ret == true) {
				showBeSureToSelectMsg("Replacement");
			} else {
				SwingUtils.showMessageDialog(this, this, "Error displaying sample of the Replacement Report for "
						+ strRRTitle + " (" + strReportFilename + ")!");
			}
		}// GEN-LAST:event_jButton2ActionPerformed

		private void showBeSureToSelectMsg(String type) {
			jLabelStatus.setText("Please review this layout and if you wish to use it in Library 1.7, \n"
					+ "click the \"Use " + type + " Report\" button.");
			jLabelStatus.setToolTipText("Review this layout, then click \"Use\" to select...");
		}

		/**
		 * jButton5ActionPerformed
		 *
		 * @description: done button
		 *
		 * @param evt
		 */
		private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButton5ActionPerformed

			final String path = L17HelperTrayIcon.l17Path + "work\\";
			// Marks the work folder, where samples are unpacked, for removal when the JVM exits.
			// Only this frame is disposed; the process keeps running.
			new File(path).deleteOnExit();

			bDeleteScheduled = true;
			try {
				dispose();
			} catch (Throwable e) {
				LOGGER.error("", e);
			}

			Runtime.getRuntime().gc();

		}// GEN-LAST:event_jButton5ActionPerformed

		private void showYouHaveSelectedMsg(String type) {
			SwingUtils.showMessageDialog(this, this,
					"Your selection of the \"" + type + "\" Layout of the \n\"" + strRRTitle + "\" has been recorded.\n\n"
							+ "If you have not received an error message, the Acme Servers have been updated with your settings, \n"
							+ "and the system will retain your settings for use in future updates.\n\n\n"
							+ "Remember:  \n\nYou will need to UPDATE each of your other computers \n"
							+ "on which you have Library 1.7 installed (if any) \n"
							+ "in order to download the version of the report \n" + "you just selected to those computers.",
					"Your settings have been saved...Remember to Update Other Computers", JOptionPane.INFORMATION_MESSAGE);
		}

		private void showMustUpdateOtherClientsAndReselectWhenUpdatingMsg(String type) {
			SwingUtils.showMessageDialog(this, this,
					"Your selection of the \"" + type + "\" Layout of the \n\"" + strRRTitle + "\" has been selected only for this computer.\n\n"
							+ "The Acme Servers have NOT been updated with your settings because you are operating in OFFLINE MODE.  \n"
							+ "Therefore, the system WILL NOT retain your settings when you update or install Library 1.7 again in the future--you will \n"
							+ "need to re-select them again whenever you install or update Library 1.7.\n\n\n"
							+ "Remember:  \n\nYou will need to UPDATE each of your other computers \n"
							+ "on which you have Library 1.7 installed (if any) \n"
							+ "in order to download the version of the report \n"
							+ "you just selected for use on those computers.  You should also document \n"
							+ "which reports you selected so you can re-select them again in the future as-needed.",
					"Your Settings have been saved...Document them and Update Other Computers",
					JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * jList1ValueChanged
		 *
		 * @description: listener for selections made in list control
		 *
		 * @param evt
		 */
		private void jList1ValueChanged(javax.swing.event.ListSelectionEvent evt) {// GEN-FIRST:event_jList1ValueChanged

			// Runs on every selection change, so the review hint set after viewing a sample is
			// cleared for the new entry.
			jLabelStatus.setText("Select a report in the list above to see description and options...");
			jLabelStatus.setToolTipText("...Special Instructions...");

			// getSelectedIndex returns -1 when nothing is selected.
			if (jList1.getSelectedIndex() > -1) {
				if (jList1.getSelectedIndex() <= descRR.length) {
					jTextArea1.setText(descRR[jList1.getSelectedIndex()]);
					jTextArea1.setCaretPosition(0);
					jLabel2.setText("Filename: " + filenames[jList1.getSelectedIndex()]);
					// The selected title feeds every message and the sample PDF file names.
					strRRTitle = (String) jList1.getSelectedValue();
					// The replacement's archive entry name is the report filename, then "_SUBST_",
					// then the matching replRptsPaths entry, all upper-cased. For example,
					// "shelf.rpt" with a path entry of "r2" gives "SHELF.RPT_SUBST_R2", looked up
					// under "/L17/Reports/".
					strRRjaredFilename = filenames[jList1.getSelectedIndex()] + "_SUBST_"
							+ replRptsPaths[jList1.getSelectedIndex()];
					strRRjaredFilename = strRRjaredFilename.toUpperCase();

					// Upper-cased so that it matches the upper-case archive entries and the ".RPT"
					// pattern used for sample names.
					strReportFilename = filenames[jList1.getSelectedIndex()];
					strReportFilename = strReportFilename.toUpperCase();
				} else {
					jTextArea1.setText("No Description Defined for this Replacement Report!");
				}
			} else {
				jTextArea1.setText("Please select a report from the list to see its description...");
			}

		}// GEN-LAST:event_jList1ValueChanged

		// Variables declaration - do not modify//GEN-BEGIN:variables
		private javax.swing.JButton jButton1;
		private javax.swing.JButton jButton2;
		private javax.swing.JButton jButton3;
		private javax.swing.JButton jButton4;
		private javax.swing.JButton jButton5;
		private javax.swing.JLabel jLabel1;
		private javax.swing.JLabel jLabelStatus;
		private javax.swing.JLabel jLabel2;
		private javax.swing.JList jList1;
		private javax.swing.JScrollPane jScrollPane1;
		private javax.swing.JScrollPane jScrollPane2;
		private javax.swing.JTextArea jTextArea1;
		private javax.swing.JCheckBox jCheckBox1;
		// End of variables declaration//GEN-END:variables

		@Override
		public void shutdown_LOCAL(boolean force) {
			// Shutdown of this frame is delegated to the outer class's static shutdown_LOCAL,
			// passing true as the second argument.
			L17HelperTrayIcon.shutdown_LOCAL(force, true);
		}
	}

	/**
	 * Always returns true; the result does not report whether the window opened. The tray icon
	 * singleton is requested before the frame is built.
	 */
	public static final boolean showReplacementReports() {
		LOGGER.info("Displaying Replacement Reports Utility ");

		SingletonHelper.getTrayIcon();

		frameRR = new ReplacementReports();

		frameRR.setVisible(true);
		return true;
	}
    /**
     * Waits for exclusive access to the database, backs it up and moves it to a work file.
     *
     * @param dbpath Expects database path to end with ".L17"
     * @return the work file path, or null on failure or cancel
     */
    private String getExclusiveL17accessMoveToWorkFile(String dbpath, String opMsg, operations op) {
        // Serializes callers on oLockIOps, so only one thread at a time runs the wait, backup and
        // move sequence below.
        synchronized(oLockIOps) {
            try {
                SingletonHelper.getTrayIcon();
                String                 workFile        = null;
                // A path with a wildcard does not name a single file, so nothing is locked, copied
                // or deleted and null is returned.
                if (dbpath.contains("*")) {
                    return null;
                }
                // The control file path is the database path with ".L17" replaced by ".LDB", e.g.
                // "BOOKS.L17" becomes "BOOKS.LDB". The regex replaces every occurrence, not just
                // the suffix, and is case-sensitive.
                String                 strLockFile     = dbpath.replaceAll("\\.L17", ".LDB");
                File                   fLock           = null;
                RandomAccessFile       fLockIS         = null;
                FileChannel            fc              = null;
                FileLock               fl              = null;
                String                 msg;
                String                 backupFilename  = "";
                String                 baseBKF;
                String                 localPath       = l17Path;

                int                    count           = 0;
                String                 tempFilename;
                try {
                    fLock = new File(strLockFile);
                    File.safeMakeDirs(fLock.getParentFile());
                    // The lock loop runs only when the control file exists. With no control file
                    // the backup and move go ahead without waiting.
                    if (File.safeExists(fLock, false)) {
                        try {
                            fLockIS    = new RandomAccessFile(fLock, "rws");
                            fc         = fLockIS.getChannel();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        } catch (Throwable e) {
                            LOGGER.error("", e);
                        }

                        // Keep asking until the control file can be locked exclusively
                        do {
                            try {
                                fl = fc.tryLock();
                            } catch (IOException e) {
                                LOGGER.error("Error Locking Control File!", e);
                            } catch (OverlappingFileLockException e) {
                                LOGGER.error("OverlappingFileLockException", e);
                            }

                            // A null lock means another process holds it. The user is asked again
                            // after each OK, and Cancel returns null before anything is copied or
                            // deleted.
                            if ((fl == null) || (!fl.isValid())) {
                                msg = "Some user(s) have the '" + dbpath + "' database open.  \n\n" + //
                                    "All users on all stations who are using this file must " + //
                                    "\nexit Library 1.7 before you can continue.  \n\n" + //
                                    "Please have them exit Library 1.7 now then click OK.";
                                if (!Globals.promptUserOKCancel(frmMain, msg, "Exclusive Access Required for Database...", 1, 2, 0)) {
                                    return null;
                                }
                                // Waits 2 seconds before retrying. A true result from mesleep ends
                                // the attempt with null.
                                if (Threading.mesleep(2000, false, true)) {
                                    return null;
                                }
                            } else {
                                break;
                            }
                        } while (true);
                    }
                    File.safeDelete(l17Path + "CONT.WRK");
                    File.safeDelete(l17Path + "ERRRBL.WRK");
                    // The backup name is the database file name plus today's date, e.g.
                    // "PREDBRBL/B4_Operation_BOOKS.L17_<date>.L17". If that file exists, _0, _1
                    // and so on are appended so an earlier backup from the same day is kept.
                    baseBKF = localPath + "PREDBRBL" + File.separator + "B4_Operation_" + new File(dbpath).getName() + "_" + Globals.todaysDate(false);
                    backupFilename = baseBKF + ".L17";
                    count = 0;
                    while (File.safeExists(backupFilename, false)) {
                        backupFilename = baseBKF + "_" + (count++) + ".L17";
                    }

                    // Delete backups older than a year
                    java.io.File parentFolder = new java.io.File(backupFilename).getParentFile();
                    File.safeMakeDirs(parentFolder);
                    Calendar yearAgo = new GregorianCalendar();
                    // Rolling YEAR changes only the year field, giving the same moment one year
                    // earlier. Every file in PREDBRBL modified before then is deleted, not only
                    // backups.
                    yearAgo.roll(Calendar.YEAR, -1);
                    java.io.File[] backups = parentFolder.listFiles();
                    for (int i = 0; i < backups.length; i++) {
                        if (yearAgo.getTime().after(new Date(File.lastModified(backups[i])))) {
                            File.safeDelete(backups[i]);
                        }
                    }
                } finally {
                    // The control file lock only covers the wait. It is released here, before the
                    // copy and delete below.
                    if (fl != null) {
                        try {
                            fl.release();
                        } catch (Throwable e) {
                            LOGGER.warn("", e);
                        }
                    }
                    fl = null;
                    fLock = null;
                    fc = Streams.close(fc);
                    fLockIS = Streams.close(fLockIS);
                }

                // The backup is copied only if that name is still free. A failed copy is ignored
                // for OP_IRESTORE; any other operation shows a message and returns null, leaving
                // the database in place.
                if (!File.safeExists(backupFilename, false)) {
                    if (!new File(dbpath).copyFile(backupFilename)) {
                        if (op != operations.OP_IRESTORE) {
                            msg = "The Acme system failed to copy " + dbpath + //
                                " to " + backupFilename + " \n" + //
                                "during " + opMsg + " process.  \n\n" + //
                                "Call Acme Software Ltd. (1-555-010-0199) for further help.";
                            SwingUtils.showMessageDialog(this, frmMain, msg);
                            LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
                            return null;
                        }
                    }
                }
                try {
                    // The work file name replaces every dot, e.g. "BOOKS.L17" becomes
                    // "TEMP_BOOKS_L17.WRK" in PREDBRBL.
                    tempFilename = "TEMP_" + new File(dbpath).getName();
                    tempFilename = tempFilename.replaceAll("\\.", "_") + ".WRK";
                    workFile = localPath + "PREDBRBL" + File.separator + tempFilename;

                    // For OP_IRESTORE nothing is copied, so the returned work path may not exist
                    // yet.
                    if (!(op == operations.OP_IRESTORE)) {
                        if (!new File(dbpath).copyFile(workFile)) {
                            msg = "The Acme system failed to copy " + dbpath + //
                                " to " + workFile + " \n" + //
                                "during database " + opMsg + " process.\n\n" + //
                                "Call Acme Software Ltd. (1-555-010-0199) for further help.";
                            SwingUtils.showMessageDialog(this, frmMain, msg);
                            LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
                            return null;
                        }
                    }
                    // The database is deleted only after its work copy exists. If it is still
                    // present afterwards, null is returned and the work file stays.
                    File.safeDelete(dbpath);
                    if (File.safeExists(dbpath, true)) {
                        LOGGER.error("Could not delete file while handling " + opMsg + " operation.");
                        return null;
                    }
                    return workFile;
                } catch (Throwable e) {
                    LOGGER.error("", e);
                }
                return null;
            } catch (Throwable e) {
                LOGGER.error("", e);
                return null;
            }
        }
    }

    /**
     * Shows a tray message on the Swing event thread. Any operation not listed falls back to
     * "processing"/"processed", e.g. "Library 1.7 merging Database..." for OP_MERGE.
     */
    private static void fileRebuildMsg(final String dbFilename, final operations op) {

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String     operPresentTense;
                String     operPastTense;
                if (op == operations.OP_REBUILD) {
                    operPresentTense = "rebuilding";
                    operPastTense = "rebuilt";
                } else if (op == operations.OP_IMPORT) {
                    operPresentTense = "importing";
                    operPastTense = "imported";
                } else if (op == operations.OP_EXPORT) {
                    operPresentTense = "exporting";
                    operPastTense = "exported";
                } else if (op == operations.OP_MERGE) {
                    operPresentTense = "merging";
                    operPastTense = "merged";
                } else {
                    operPresentTense = "processing";
                    operPastTense = "processed";
                }
                displayTrayIconMsg("Library 1.7 " + operPresentTense + " Database...", "Please wait while your database \n(" + dbFilename + ") is being " + operPastTense + "...", TrayIcon.MessageType.INFO);
            }
        });
    }

    /**
     * Invoke this to rebuild the database stored in L17 format
     * <p/>
     * Takes exclusive access to the database by moving it to a work file, unpacks an
     * empty database, copies all readable records into it and copies the result back
     * over the original database file. Falls back to the server-side rebuild on failure.
     *
     * @param dbFilename Full path of L17 database to be rebuilt
     * @return true if successfully rebuilt, otherwise the result of the server-side
     * rebuild or false
     */
    public static final boolean L17Rebuilder0(
            final IShutdownProc shutdownProc, String dbFilename, final boolean enUsLocale, final boolean toV4) {
        // The whole rebuild runs under oLockIOps because the connections, statements and progress
        // counter are static; a second rebuild running at the same time would overwrite the first
        // one's connections.
        synchronized (oLockIOps) {
            boolean result = false;

            // Ensure tray icon exists
            SingletonHelper.getTrayIcon();

            try {
                String opString = "Rebuild";
                IL17TrayIcon.operations op = IL17TrayIcon.operations.OP_REBUILD;
                // The log line records the caller's stack, limited to 10 frames.
                LOGGER.info("L17Rebuilder({})--{}", dbFilename, Strings.shortStackTrace(10));

                // userFilename keeps the caller's spelling. dbFilename is upper-cased below, and
                // both are passed to copyRecords.
                final String userFilename = dbFilename;

                fileRebuildMsg(userFilename, operations.OP_REBUILD);

                SwingUtils.runNowIfDispatch(new Runnable() {
                    @Override
                    public void run() {
                        currentOperation = "CROSS Database Rebuild (1)";
                        // The wait label is only updated when the main window exists. The label is
                        // removed and added back so the window shows the new text.
                        if (frmMain != null) {
                            frmMain.setTitle("CROSS Library");
                            frmMain.remove(lblWait);
                            lblWait.setText("Please Wait...\nDoing " + currentOperation);
                            frmMain.add(lblWait);
                            frmMain.repaint();
                            frmMain.toFront();
                        }
                    }
                });


                // When this check returns true, the method returns false at once. The outer
                // finally still hides the progress monitor and the main window.
                if (noPREDBRBLfolderUse(shutdownProc, dbFilename, "rebuild")) {
                    return result;
                }

                LOGGER.info("DBRebuilder Starting to Rebuild Database: {}", dbFilename);
                // From here on, every file operation and every copy target uses the upper-cased
                // name.
                dbFilename = dbFilename.toUpperCase();
                final String useHere = dbFilename;

                SwingUtils.runNowIfDispatch(new Runnable() {
                    @Override
                    public void run() {
                        // Any existing monitor is hidden first. A new one with range 0..12 is
                        // created only if that leaves the field null.
                        if (progressMonitor != null) {
                            hideProgressMonitor(true);
                        }

                        if (progressMonitor == null) {
                            progressMonitor = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
                                    "Rebuilding database '" + useHere + "'...Please wait...", "", 0, 12);
                        }

                        if (progressMonitor != null) {
                            progressMonitor.setProgress(0);
                            // The monitor pops up only when the operation looks like it will last
                            // longer than 2000 ms.
                            progressMonitor.setMillisToDecideToPopup(2000);
                            progressMonitor.setNote("Initializing Rebuilder...");
                            // iProgress is never reset in this method, so each step adds 5 to
                            // whatever earlier calls left behind. On a fresh counter, 0 + 5 gives
                            // 5 of 12 here.
                            progressMonitor.setProgress(iProgress += 5);
                        }

                    }
                });

                String workFile = null;
                File rebuildTO = null;

                Process p = null;
                ResultSet rs = null;
                // Take exclusive access and move dbFilename to workFile

                try {
                    // A null work file means exclusive access was not obtained. The exception
                    // thrown next is caught below and sends the request to the server-side
                    // rebuild.
                    workFile = getExclusiveL17accessMoveToWorkFile(shutdownProc, dbFilename, opString, op);

                    if (workFile == null) {
                        throw new Exception("Error in ExclusiveAccess()");
                    }

                    final String temp = dbFilename;
                    SwingUtils.runNowIfDispatch(new Runnable() {
                        @Override
                        public void run() {
                            // A monitor with range 0..20 is created only when none exists.
                            // Otherwise the one set up above keeps its range of 12.
                            if (progressMonitor == null) {
                                progressMonitor = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
                                        "Rebuilding Database: '" + temp + "'\n...Please wait...", "", 0, 20);
                            }

                            if (progressMonitor != null) {
                                progressMonitor.setNote("Rebuilding " + temp + " all available records.");
                                progressMonitor.setProgress(iProgress += 5);
                            }
                        }
                    });

                    LOGGER.info("L17DBRebuilder is rebuilding {} and recovering all available records.", dbFilename);

                    final String fworkFile = workFile;
                    final String fdbDest = dbFilename;
                    // These are the recovery steps unpackEmptyDB uses if unpacking fails. For
                    // OP_REBUILD they only log and report success. For OP_IMPORT they restore the
                    // previous file through recoverToPreviousFile. For any other operation they
                    // restore it and report failure.
                    RecoveryActions ra = new RecoveryActions() {
                        @Override
                        public boolean recovery(operations op) {

                            if (op == operations.OP_REBUILD) {
                                LOGGER.warn("REMOVED: Calling Server-side rebuilder...--defaulting to TRUE");
                                return true;
                            } else if (op == operations.OP_IMPORT) {
                                if (fdbDest.length() == 0 && fworkFile.length() == 0) {
                                    File.safeDelete(fdbDest);
                                    return false;
                                } else {
                                    return recoverToPreviousFile(fworkFile, fdbDest, "importing");
                                }
                            } else {
                                LOGGER.warn("NOTE! NOTE! NOTE! ***> Undefined type of operation in unpackEmptyDB() Check this function for more details!");
                                recoverToPreviousFile(fworkFile, fdbDest, "unknown operation");
                                return false;
                            }
                        }
                    };

                    // Unpack an empty database into C:\CROSSUPD to rebuild into
                    rebuildTO = Util.unpackEmptyDB(new File("C:\\CROSSUPD"), "CROSSRB", ".WRK",
                            enUsLocale, toV4, operations.OP_REBUILD, ra);
                    // When no empty database could be unpacked, the work file goes to the
                    // server-side rebuild, which puts it back if that fails too.
                    if (rebuildTO != null) {

                        // Open new blank database file
                        PrintWriter prevLogWriter = java.sql.DriverManager.getLogWriter();
                        try {
                            // This loads the JDBC-ODBC bridge driver. On a runtime that lacks this
                            // class, the rebuild goes straight to the server-side rebuild.
                            Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                        } catch (ClassNotFoundException f) {
                            LOGGER.error("Driv.loc.error", f);
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                        }

                        String conStrTo = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + rebuildTO.getPath();
                        try {
                            connectionTo = DriverManager.getConnection(conStrTo);
                        } catch (SQLException f) {
                            LOGGER.error("Driv.loc.error", f);
                            // The last argument is true only here, where the blank target database
                            // could not be opened.
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, true);
                        }

                        String conStr = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + workFile;

                        // Open the old database from the work file, repairing it if the first attempt fails
                        try {
                            // This opens the old database from the work file. If it fails,
                            // Repair.exe is run on the work file and the open is tried once more.
                            // Any error from launching or running the repair is only logged and
                            // shown, and the second open still happens. If that second open fails,
                            // the rebuild goes to the server-side rebuild.
                            connection = DriverManager.getConnection(conStr);
                        } catch (SQLException f) {
                            LOGGER.error("ERROR OPENING DB ON FIRST ATTEMPT: {}\nFILE: {}--{}", f.getMessage(), workFile,
                                    Strings.shortStackTrace(f, 15));
                            try {
                                // Repair.exe is run from the L17 folder through the command shell,
                                // with that folder as working directory. The work file path is
                                // quoted so paths containing spaces stay one argument.
                                final String l17Path = SystemCheck.getL17Path();
                                final String[] cmd = new String[]{
                                        Os.getComSpec(),
                                        "/S",
                                        "/C",
                                        l17Path + "Repair.exe",
                                        "\"" + workFile + "\""
                                };
                                p = Os.runtimeExec0(cmd, -1, new java.io.File(l17Path));
                                if (p == null) {
                                    throw new RuntimeException("Cannot launch process Repair.exe!");
                                }
                                p.waitFor();
                                int iRet = CROSS.global.Os.resultOf(p);
                                // Exit codes 0 and -1 both count as a finished repair. Any other
                                // code throws, and the catch below logs it and shows it.
                                if (!(iRet == 0 || iRet == -1)) {
                                    throw new RuntimeException("Cannot launch process Repair.exe--error code:" + iRet);
                                }
                            } catch (IllegalThreadStateException e) {
                                //IGNORE
                            } catch (Exception e) {
                                LOGGER.error("Cannot launch CROSS Library Repair Utility!", e);
                                displayTrayIconMsg("Error Launching CROSS Library Repair Utility...",
                                        "Could not launch CROSS Library Repair Utility.  \n\n" +
                                                "Please call Sample Vendor, Inc. for technical support at 1-800-555-0199.",
                                        TrayIcon.MessageType.ERROR
                                );
                            }
                            try {
                                connection = DriverManager.getConnection(conStr);
                            } catch (SQLException f2) {
                                LOGGER.warn("CANNOT REBUILD LOCALLY--SENDING TO SERVER...", f2);
                                return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                            }
                        } finally {
                            java.sql.DriverManager.setLogWriter(prevLogWriter);
                        }

                        try {
                            // The result sets must be scrollable, because rs.first() is used to
                            // read the single count row.
                            statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                    ResultSet.CONCUR_UPDATABLE);
                            statementTo = connectionTo.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                    ResultSet.CONCUR_UPDATABLE);
                        } catch (Throwable f) {
                            LOGGER.error("Driv.loc.error", f);
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                        }

                        // Remove any records that might not be Accession numbers
                        String msg;
                        try {
                            // This runs against the work file, not the original database. Rows
                            // without an Accession# are removed there, so they are never copied
                            // into the rebuilt file.
                            statement.executeUpdate("DELETE * FROM [LIBRARY RECORDS] WHERE [Accession#] IS NULL;");
                            msg = "The CROSS system cleared null records from the DB.";
                            LOGGER.info(msg);
                        } catch (SQLException e) {
                            LOGGER.error("", e);
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                        }

                        // Clear out any existing records.
                        int originalUsers;
                        try {
                            // The unpacked template is emptied first, so only records copied from
                            // the old database end up in the result.
                            statementTo.executeUpdate("DELETE * FROM [LIBRARY RECORDS];");

                            statementTo.executeUpdate("DELETE * FROM [FILEINFO];");
                            statementTo.executeUpdate("DELETE * FROM [USERS];");
                            statementTo.executeUpdate("DELETE * FROM [TYPES];");
                            statementTo.executeUpdate("DELETE * FROM [SUBJECTS];");
                            statementTo.executeUpdate("DELETE * FROM [PUBLISHERS];");
                            rs = null;
                            // If the count query below fails, originalUsers stays 0, and the
                            // administrator check after copying is skipped.
                            originalUsers = 0;
                        } catch (SQLException e) {
                            LOGGER.warn("", e);
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                        }

                        // Determine number of current users
                        // Please Note: The count on the 'Users' table is the total number of user accounts
                        // and not what is logged in at the moment.
                        try {
                            // This counts the accounts in the old (work file) database, not the
                            // rebuilt one. It runs after the null-Accession delete, which only
                            // touches LIBRARY RECORDS.
                            rs = statement.executeQuery("SELECT COUNT([UserID]) AS UserCount FROM [USERS];");
                            if (rs.first()) {
                                originalUsers = rs.getInt("UserCount");
                            }
                        } catch (SQLException e) {
                            LOGGER.error("", e);
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (SQLException e) {
                                    LOGGER.error("", e);
                                }
                            }
                            rs = null;
                        }

                        // Copy records for each table
                        String[] s = new String[0];
                        // Tables are copied in this fixed order, with LIBRARY RECORDS last. The
                        // same empty array s is passed to every call.
                        copyRecords(shutdownProc, "SELECT * FROM [FILEINFO];", "FILEINFO",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);
                        copyRecords(shutdownProc, "SELECT * FROM [USERS];", "USERS",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);
                        copyRecords(shutdownProc, "SELECT * FROM [TYPES];", "TYPES",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);
                        copyRecords(shutdownProc, "SELECT * FROM [SUBJECTS];", "SUBJECTS",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);
                        copyRecords(shutdownProc, "SELECT * FROM [PUBLISHERS];", "PUBLISHERS",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);
                        copyRecords(shutdownProc, "SELECT * FROM [LIBRARY RECORDS];", "LIBRARY RECORDS",
                                dbFilename, userFilename, progressMonitor, workFile, op, s, null, enUsLocale, toV4);

                        // Drop all users when no administrator is left, so nobody is locked out
                        if (originalUsers > 0) {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (SQLException e) {
                                    LOGGER.error("", e);
                                }
                            }
                            rs = null;
                            try {
                                rs = statementTo.executeQuery("SELECT COUNT([UserID]) AS AdminCount FROM [USERS] WHERE [Administrator] = -1;");
                                if (rs.first()) {
                                    if (rs.getInt("AdminCount") < 1) {
                                        rs = SQLLib.rsClose(rs);
                                        try {
                                            statementTo.executeUpdate("DELETE FROM [USERS];");
                                            msg = "The CROSS system dropped ALL USERS from your database so that you would not be " +
                                                    "\nlocked out of your database.  " +
                                                    "\n\nPlease Re-create all users.  " +
                                                    "\n\nNOTE:  This has happened due to database corruption.  " +
                                                    "\nThe file has been repaired.";
                                            LOGGER.info(msg);
                                            displayTrayIconMsg("CROSS Library Rebuild...", msg, TrayIcon.MessageType.WARNING);
                                        } catch (SQLException e) {
                                            LOGGER.error("", e);
                                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile,
                                                    op, enUsLocale, toV4, false);
                                        }
                                    } else {
                                        rs = SQLLib.rsClose(rs);
                                    }
                                } else {
                                    rs = SQLLib.rsClose(rs);
                                    try {
                                        statementTo.executeUpdate("DELETE FROM [USERS];");
                                        msg = "The CROSS system dropped ALL USERS from your database so that you would not be " +
                                                "\nlocked out of your database.  " +
                                                "\n\nPlease Re-create all users.  " +
                                                "\n\nNOTE:  This has happened due to database corruption.  " +
                                                "\nThe file has been repaired.";
                                        LOGGER.warn(msg);
                                        displayTrayIconMsg("CROSS Library Rebuild...", msg, TrayIcon.MessageType.WARNING);
                                    } catch (SQLException f) {
                                        LOGGER.error("", f);
                                        return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile,
                                                op, enUsLocale, toV4, false);
                                    }
                                }
                            } catch (SQLException e) {
                                LOGGER.error("", e);
                                if (rs != null) {
                                    try {
                                        rs.close();
                                    } catch (SQLException ex) {
                                        LOGGER.error("", ex);
                                    }
                                }
                                rs = null;
                                try {
                                    statementTo.executeUpdate("DELETE FROM [USERS];");
                                    msg = "The CROSS system dropped ALL USERS from your database so that you would not be " +
                                            "\nlocked out of your database.  " +
                                            "\n\nPlease Re-create all users.  " +
                                            "\n\nNOTE:  This has happened due to database corruption.  " +
                                            "\nThe file has been repaired.";
                                    LOGGER.warn(msg);
                                    displayTrayIconMsg("CROSS Library Rebuild...", msg, TrayIcon.MessageType.WARNING);
                                } catch (SQLException f) {
                                    LOGGER.error("", f);
                                    return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile,
                                            op, enUsLocale, toV4, false);
                                }
                            }
                        }

                        System.runFinalization();
                        System.gc();
                        closeDBs(op, progressMonitor, dbFilename, workFile, enUsLocale, toV4);
                        System.runFinalization();
                        System.gc();

                        // Copy the rebuilt database over the previous database file
                        if (!rebuildTO.copyFile(dbFilename)) {
                            msg =
                                    "The CROSS system failed to copy " + rebuildTO.getPath() + " to " +
                                            dbFilename + "\n" + "during database rebuilding process.\n" +
                                            "\n" +
                                            "Call Sample Vendor, Inc. (1-800-555-0199) for further help.";
                            displayTrayIconMsg("CROSS Library Rebuild...", msg,
                                    TrayIcon.MessageType.ERROR);
                            LOGGER.error(msg);
                            // Fall back to server-side rebuilding
                            return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile,
                                    operations.OP_REBUILD, enUsLocale, toV4, false);
                        } else {
                            // msg here holds the last message set above. That is either the
                            // null-record message or the drop-all-users message.
                            LOGGER.info(msg);
                            displayTrayIconMsg("CROSS Library Rebuild...", "Your database has been rebuilt successfully!",
                                    TrayIcon.MessageType.INFO);
                            result = true;
                        }
                    } else {
                        return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile, op, enUsLocale, toV4, false);
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                    return recoverUsingServerSideRebuildV2(progressMonitor, dbFilename, workFile,
                            operations.OP_REBUILD, enUsLocale, toV4, false);
                } finally {
                    // This cleanup runs on success, on failure, and on every early return inside
                    // the try. It closes the databases and deletes both the work file and the
                    // unpacked CROSSRB file. By then, on success, the rebuilt copy has already
                    // been written over dbFilename.
                    closeDBs_OLD(op, progressMonitor, dbFilename, workFile, enUsLocale, toV4);
                    if (workFile != null) {
                        File.safeDelete(workFile);
                        workFile = null;
                    }
                    if (rebuildTO != null) {
                        rebuildTO.safeDelete();
                    }
                    System.runFinalization();
                    System.gc();
                }
            } finally {
                // The outer finally always hides the progress monitor and the main window,
                // including after the early return above.
                hideProgressMonitor();
                hideWindow(frmMain);
            }
            return result;
        }
    }

    /** Map the 'network drive' so the program can continue.
     * @return true if connected successfully, false otherwise.
     */
    public static boolean mapDrive() {
        SingletonHelper.getTrayIcon();
        // The message depends only on the result of autoMapDrive. On false the user sees an error
        // naming SystemCheck.driveL, and the caller gets false.
        if (SystemCheck.autoMapDrive(SystemCheck.Server, SystemCheck.driveL, l17Path, false, 
                L17HelperTrayIcon.frmMain)) {
            displayTrayIconMsg("L17 Helper is logged in using Multi-User Mode...",
                    "The CROSS Library Helper is configured in Multi-User mode.", TrayIcon.MessageType.INFO);
            return true;
        }
        displayTrayIconMsg("L17 Helper Configuration Error!", "The CROSS Library Helper could not map the network drive " + SystemCheck.driveL + " needed for proper operation of Library 1.7!", TrayIcon.MessageType.ERROR);
        return false;
    }
    
    /** <p>Import a text file contents into the final destination database (MS Access) file.</p>
     *
     * @param shutdownProc   permission to quit the app
     * @param dbpath         is the file we import into; or, null to import into a new database file
     * @param inTextFile     is the file we import from; or, null to use IMPORT.TXT
     * @param enUsLocale     passed on to the database and recovery helpers
     * @param toV4           passed on to the database and recovery helpers
     * @return true if this succeeded, false otherwise
     */
    public static final boolean importDB(IShutdownProc shutdownProc, String dbpath, String inTextFile,
                                         boolean enUsLocale, boolean toV4) {
        SingletonHelper.getTrayIcon();
        String workFile = null;
        operations op = operations.OP_IMPORT;
        try {
            SwingUtils.runNowIfDispatch(() -> {
                frmMain.setTitle("Import Function");
                frmMain.toFront();
            });
            String opString = "Import";
            JFileChooser chooser = new JFileChooser(l17Path);
            // l17Path is joined without a separator, so it must end with one. For example,
            // "L:\\L17\\" gives "L:\\L17\\IMPORT.TXT".
            if (inTextFile == null) inTextFile = l17Path + "IMPORT.TXT";
            if (dbpath != null && noPREDBRBLfolderUse(shutdownProc, dbpath, "import")) {
                return false;
            }
            TXTFileFilter filter = new TXTFileFilter();
            chooser.setApproveButtonText("Import");
            chooser.setApproveButtonToolTipText("Click here to Import this file into "
                    + ((dbpath == null || dbpath.length() == 0) ? "a new database file." : dbpath));
            chooser.setFileFilter(filter);
            chooser.setSelectedFile(new File(inTextFile));
            while (true) {
                int returnVal = chooser.showOpenDialog(frmMain);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    break;
                } else if (returnVal == JFileChooser.CANCEL_OPTION) {
                    String msg = "No File Chosen!  \n\nNo operation performed.\n\nPlease try again.";
                    LOGGER.warn(msg);
                    SwingUtils.showMessageDialog(shutdownProc, frmMain, msg);
                    return false;
                }
            }
            inTextFile = chooser.getSelectedFile().getPath();
            LOGGER.info("You chose to IMPORT the selected text file {} into {}", inTextFile, dbpath);
            // The source connection is opened on the text file's parent folder, and the file name
            // (extension included) is used as the table name. For example, "C:\\L17\\IMPORT.TXT"
            // becomes table IMPORT.TXT in folder C:\\L17.
            String inTable = (new File(inTextFile)).getName();
            boolean importNewFile = false;
            // Deal with importing to a new file
            if (dbpath == null) {
                importNewFile = true;
                String fdbDest = "";
                String fworkFile = "";
                File fimport = null;
                // Unpack an empty IMPORT database to import into
                fimport = Util.unpackEmptyDB(new File(l17Path), "IMPORT", ".L17", enUsLocale, toV4, operations.OP_IMPORT, new RecoveryActions() {
                    public boolean recovery(operations op) {
                        if (op == operations.OP_REBUILD) {
                            LOGGER.info("Calling Server-side rebuilder...");
                            return recoverUsingServerSideRebuildV2(progressMonitor, fdbDest, fworkFile, op, enUsLocale, toV4, false/*fromJar*/);
                        } else if (op == operations.OP_IMPORT) {
                            if (fdbDest != null && fdbDest.length() != 0 || fworkFile != null && fworkFile.length() != 0) {
                                return recoverToPreviousFile(fdbDest, fworkFile, "importing");
                            }
                            File.safeDelete(fdbDest);
                            return false;
                        } else {
                            LOGGER.warn("NOTE! NOTE! NOTE! ***> Undefined type of operation in unpackEmptyDB() Check this function for more details!");
                            recoverToPreviousFile(fdbDest, fworkFile, "unknown operation");
                            return false;
                        }
                    }
                });
                // If unpack fails, this returns before any monitor or work file exists. The
                // finally block still runs, with workFile null.
                if (fimport == null) return false;
                dbpath = fimport.getPath();
            }
            // Create a ProgressMonitor once all the checks were made.
            String temp = dbpath.toUpperCase();
            SwingUtils.runNowIfDispatch(() -> {
                // If there is one, destroy it.  This prevents proliferation of old monitors...
                hideProgressMonitor(true);
                // The range is 0 to 12. Each successful open step below adds one tick.
                progressMonitor = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
                        "Importing database '" + temp + "'...Please wait...",
                        "", 0, 12);
            });
            // B1) Move the DB to a work area
            workFile = getExclusiveL17accessMoveToWorkFile(shutdownProc, dbpath, opString, op);
            if (workFile == null) throw new Exception("Error in ExclusiveAccess()");
            // B2) Open the source DB:
            String conStr = "jdbc:ucanaccess://" + new File(inTextFile).getParent() + ";memory=false";
            LOGGER.info("Importing from: {}--{}", conStr, Strings.shortStackTrace(10));
            try {
                connection = DriverManager.getConnection(conStr);
            } catch (SQLException ex) {
                LOGGER.error("Driv.loc.errorConnection string:" + conStr, ex);
                // Each failed open step closes whatever was opened so far and returns false. The
                // finally block still runs closeAndRecoverToPreviousFile afterwards.
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            try {
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable ex) {
                LOGGER.error("Driv.loc.error", ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            // B3) Open the destination DB:
            String conStrTo = "jdbc:ucanaccess://" + workFile + ";memory=false;immediatelyReleaseResources=true";
            try {
                connectionTo = DriverManager.getConnection(conStrTo);
            } catch (SQLException ex) {
                LOGGER.error("Driv.loc.errorConnection string:" + conStrTo, ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            try {
                statementTo = connectionTo.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
            } catch (Throwable ex) {
                LOGGER.error("Driv.loc.error", ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            // Import the lookup tables first, then the records.
            String tableTo = "SUBJECTS";
            if (!copyRecordsImport(shutdownProc, "SELECT [SubjectName1] AS [Subject Name] FROM [" + inTable + "];", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4)) return false;
            if (!copyRecordsImport(shutdownProc, "SELECT [SubjectName2] AS [Subject Name] FROM [" + inTable + "];", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4)) return false;
            tableTo = "PUBLISHERS";
            if (!copyRecordsImport(shutdownProc, "SELECT [Publisher Name] FROM [" + inTable + "];", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4)) return false;
            tableTo = "TYPES";
            if (!copyRecordsImport(shutdownProc, "SELECT [Type Name], [Days Due] FROM [" + inTable + "];", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4)) return false;
            // LR_2 is dropped so the copy below starts from a fresh table. If the drop fails, for
            // example because the table is absent, it is only logged and the import goes on.
            try {
                statementTo.executeUpdate("DROP TABLE [LR_2];");
            } catch (SQLException e) {
                LOGGER.error("", e);
            }
            // Copy the text file's records 1 to 1 into the intermediate table LR_2:
            tableTo = "LR_2";
            if (!copyRecordsImport(shutdownProc, ("SELECT * FROM \"" + inTable + "\";")
                    , tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, "LIBRARY RECORDS", enUsLocale, toV4)) return false;
            // Close the source Import file
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LOGGER.warn("", e);
                }
            }
            statement = null;
            if (connection != null) {
                boolean autoCommit;
                try {
                    // If the auto-commit state cannot be read, it is treated as on, so no commit
                    // is attempted.
                    autoCommit = connection.getAutoCommit();
                } catch (SQLException e) {
                    LOGGER.error("", e);
                    autoCommit = true;
                }
                if (!autoCommit) {
                    try {
                        connection.commit();
                    } catch (SQLException e) {
                        LOGGER.warn("", e);
                    }
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    connection = null;
                    LOGGER.warn("", e);
                }
            }
            connection = null;
            // From here on, the source of the records is the destination database itself.
            statement = statementTo;
            connection = connectionTo;
            // Leave out the name fields and the joined lookup tables; their codes are mapped below:
            String[] excludes = {
                    "SubjectName1",
                    "SubjectName2",
                    "Publisher Name",
                    "Type Name",
                    "[TYPES]", "[PUBLISHERS]",
                    "[SUBJECT1_DESC]", "[SUBJECT2_DESC]",};
            tableTo = "LIBRARY RECORDS";
            // LEFT JOINs keep every LR_2 row. A name with no lookup row gives a null code, and a
            // name that appears twice in a lookup table yields one output row per match.
            if (!copyRecordsImport(shutdownProc, ("SELECT"
                            + " [LR_2].[Accession#] AS [Accession#]"
                            + ",[LR_2].[Title]"
                            + ",[LR_2].[Author]"
                            + ",[LR_2].[Classification]"
                            + ",[LR_2].[CheckedOutDate]"
                            + ",[LR_2].[Cost]"
                            + ",[LR_2].[Comments]"
                            + ",[LR_2].[Keywords]"
                            + ",[LR_2].[CheckedOutTo]"
                            + ",[LR_2].[ISBN]"
                            + ",[LR_2].[Publication Date]"
                            + ",[LR_2].[Copyright Year]"
                            + ",[LR_2].[LCCN]"
                            + ",[LR_2].[Call Letters]"
                            + ",[LR_2].[Summary]"
                            + ",[LR_2].[Collation]"
                            + ",[LR_2].[Type Name]"
                            + ",[SubjectName1]"
                            + ",[SubjectName2]"
                            + ",[LR_2].[Publisher Name]"
                            // Look up the codes for the names:
                            + ",[SUBJECT1_DESC].[Subject Code] AS [Subject 1]"
                            + ",[SUBJECT2_DESC].[Subject Code] AS [Subject 2]"
                            + ", [TYPES].[Type Code] AS [Item Type]"
                            + ",[PUBLISHERS].[Publisher Code] AS [Publisher]"
                            + ", [TYPES].*"
                            + ", [PUBLISHERS].*"
                            + ", [SUBJECT1_DESC].*"
                            + ", [SUBJECT2_DESC].*"
                            + " FROM (((("
                            + "[LR_2]"
                            + " LEFT JOIN [TYPES] ON [LR_2].[Type Name] = [TYPES].[Type Name]"
                            + ")"
                            + " LEFT JOIN [PUBLISHERS] ON [LR_2].[Publisher Name] = [PUBLISHERS].[Publisher Name]"
                            + ")"
                            + " LEFT JOIN [SUBJECTS] AS [SUBJECT1_DESC] ON [LR_2].[SubjectName1] = [SUBJECT1_DESC].[Subject Name]"
                            + ")"
                            + " LEFT JOIN [SUBJECTS] AS [SUBJECT2_DESC] ON [LR_2].[SubjectName2] = [SUBJECT2_DESC].[Subject Name]"
                            + ")"
                            + ";"),
                    tableTo, dbpath, inTextFile, progressMonitor,
                    null,
                    excludes,// Exclude these Field Names
                    tableTo, enUsLocale, toV4)) return false;
            // Returning true still passes through the finally block, which calls
            // closeAndRecoverToPreviousFile on success as well.
            return true; // Succeeded
        } catch (Throwable e) {
            LOGGER.error("", e);
            return false;
        } finally {
            // This runs on every exit, including the early returns taken before workFile is set,
            // in which case workFile is null.
            closeAndRecoverToPreviousFile(workFile, dbpath, "import", progressMonitor, op, enUsLocale, toV4);
            hideProgressMonitor();
            hideWindow(frmMain);
        }
    }
    
    /** Merges a selected L17 database file into the given database file.
     *
     * @param shutdownProc   permission to quit the app
     * @param dbpath         is the file we merge into
     * @param sUserInputL17DBFile default file to merge; the user is asked to select the file.
     * @param enUsLocale     passed on to the export and import
     * @param toV4 		 passed on to the export and import
     * @return true on success; false on failure
     */
    public static final boolean mergeDB(IShutdownProc shutdownProc, String dbpath, String sUserInputL17DBFile,
    		boolean enUsLocale, boolean toV4) {
        // Merges run one at a time on oLockIOps. exportDB and importDB do not take this lock
        // themselves, so direct calls to them are not serialized with a merge.
        synchronized(oLockIOps)
        {
            SingletonHelper.getTrayIcon();
			// A null or empty dbpath is shown as "a new database file". importDB, however, creates
			// a new file only when dbpath is null.
			String intoFileCaption = ((dbpath == null || dbpath.length() == 0) ? "a new database file." : dbpath);
			JFileChooser chooser = new JFileChooser(l17Path);
			L17FileFilter filter = new L17FileFilter();
			if (sUserInputL17DBFile == null) sUserInputL17DBFile = l17Path + "MERGE.L17";
			chooser.setFileFilter(filter);
			chooser.setApproveButtonText("Merge");
			chooser.setApproveButtonToolTipText("Click here to Merge records from the selected Library 1.7 database into " + intoFileCaption);
			chooser.setDialogTitle("Select .L17 file to merge into " + intoFileCaption);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			// Any dialog result other than approve or cancel, such as an error, shows the dialog
			// again.
			while (chooser.getSelectedFile() == null) {
				int returnVal = chooser.showOpenDialog(frmMain);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					sUserInputL17DBFile = chooser.getSelectedFile().getPath();
					LOGGER.info("You chose to MERGE this file ({}) with {}", sUserInputL17DBFile, intoFileCaption);
					break;
				} else if (returnVal == JFileChooser.CANCEL_OPTION) {
					String msg = "No File Chosen to Merge!  \n\nNo operation performed.\n\nPlease try again.";
					LOGGER.info(msg);
					SwingUtils.showMessageDialog(null, frmMain, msg);
					return false;
		        }
	      }
			boolean retCode = true;
			// A. Export the selected file to MERGE.TXT
			LOGGER.debug(l17Path);
			// The export writes MERGE.TXT into l17Path, and the import reads l17Path +
			// "MERGE.TXT", so both names must stay identical. showFinishedMsg is false so the
			// merge goes on without a pop-up.
			retCode = retCode && exportDB(shutdownProc, sUserInputL17DBFile, "MERGE.TXT", false/*showFinishedMsg*/, operations.OP_MERGE, enUsLocale, toV4);
            // The import runs only after a successful export. Otherwise the merge returns false
            // and leaves the destination untouched.
            if (retCode) {
    			// B. Import MERGE.TXT into the destination database
    			LOGGER.debug(l17Path);
    			retCode = retCode && importDB(shutdownProc, dbpath, l17Path + "MERGE.TXT", enUsLocale, toV4);
            }
            return retCode;
        }
    }//mergeDB
    
    
    /** Checks if the supplied dbpath is in the PREDBRBL folder, and if so, that it must be moved out prior to processing.
     *
     * @param dbpath the file to check
     * @param op is a String describing the operation, e.g. "export"
     * @return true if we should halt the operation; false if it is OK and we should continue.
     */
    private boolean noPREDBRBLfolderUse(String dbpath, String op) {
        // This is a case-insensitive substring test on the whole path, so "predbrbl" anywhere in a
        // folder or file name blocks the operation.
        if (dbpath.toUpperCase().contains("PREDBRBL")) {
            String msg = "The system cannot " + op + " from PREDBRBL folder!\n\n"
                    + "SOLUTION:  You must first copy the file " + dbpath + ", \n  paste it into the "
                    + l17Path + " folder, and then \n  rename the pasted file (to remove the prefix and suffix \n  leaving only something like: LIB1.L17), \n  before attempting this operation again.";
            LOGGER.warn(msg);
            SwingUtils.showMessageDialog(this, frmMain, msg, "Cannot open a database directly from PREDBRBL folder!", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    /** Export the selected database to a text file in the L17 folder.
     *
     * @param shutdownProc   is permission to quit the app
     * @param dbpath         is where we will export from
     * @param exportFilename Name of export file (e.g. MERGE.TXT)
     * @param showFinishedMsg if true we will show a pop-up when finished
     * @param call_type OP_MERGE if called from the merge utility, otherwise the calling operation
     * @param enUsLocale passed on to the database and recovery helpers
     * @param toV4 passed on to the database and recovery helpers
     * @return true if this succeeded, false otherwise
     */
    public static final boolean exportDB(IShutdownProc shutdownProc, String dbpath, String exportFilename,
                                         boolean showFinishedMsg, operations call_type, boolean enUsLocale, boolean toV4) {
        SingletonHelper.getTrayIcon();
        operations op = operations.OP_EXPORT;
        String sOpName;
        String sAction;
        // call_type changes only the labels. op stays OP_EXPORT for the closing and recovery
        // steps.
        if (call_type == operations.OP_MERGE) {
            sOpName = "Merge";
            sAction = "Merging";
        } else { sOpName = "Export"; sAction = "Exporting"; }
        String workFile = null;
        try {
            SwingUtils.runNowIfDispatch(() -> {
                currentOperation = "Export Database";
                frmMain.setTitle("Database " + sOpName + " Utility");
                frmMain.remove(lblWait);
                lblWait.setText("Please Wait...\nDoing " + currentOperation);
                frmMain.add(lblWait);
                frmMain.repaint();
                frmMain.toFront();
            });
            // A null dbpath returns after the window was already retitled. The finally block still
            // hides the monitor and the window.
            if (dbpath == null) return false;
            if (noPREDBRBLfolderUse(shutdownProc, dbpath, "export")) {
                return false;
            }
            LOGGER.info("Starting to Export Database: {}", dbpath);
            // Create a ProgressMonitor once all the checks were made.
            SwingUtils.runNowIfDispatch(() -> {
                // If there is one, destroy it.  This prevents proliferation of old monitors...
                hideProgressMonitor(true);
                progressMonitor = new ProgressMonitor(frmMain, sAction + " database '" + dbpath.toUpperCase() + "'...Please wait...", "", 0, 12);
                progressMonitor.setProgress(0);
                // ProgressMonitor decides 100 ms after the start whether to pop up. It then shows
                // itself only if the predicted total time exceeds 200 ms.
                progressMonitor.setMillisToPopup(200);
                progressMonitor.setMillisToDecideToPopup(100);
                progressMonitor.setNote("Initializing " + sOpName + " Utility...");
                // iProgress is a static field, so the lambda may change it.
                progressMonitor.setProgress(iProgress += 5);
            });
            // B1) Move the DB to a work area
            workFile = getExclusiveL17accessMoveToWorkFile(shutdownProc, dbpath, "Export", operations.OP_EXPORT);
            if (workFile == null) throw new Exception("Error in ExclusiveAccess()");
            // B2) Open the source DB:
            String conStr = "jdbc:ucanaccess://" + (workFile) + ";memory=false;immediatelyReleaseResources=true";
            try {
                connection = DriverManager.getConnection(conStr);
            } catch (SQLException ex) {
                LOGGER.error("Driv.loc.errorConnection string:" + conStr, ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            try {
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable ex) {
                LOGGER.error("Driv.loc.error", ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            // B3) Open the destination DB:
            String conStrTo = "jdbc:ucanaccess://" + (l17Path) + ";memory=false";
            try {
                connectionTo = DriverManager.getConnection(conStrTo);
            } catch (SQLException ex) {
                LOGGER.error("Driv.loc.errorConnection string:" + conStrTo, ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            try {
                statementTo = connectionTo.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
            } catch (Throwable ex) {
                LOGGER.error("Driv.loc.error", ex);
                closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
                return false;
            }
            tickProgress();
            // Replace the subject, publisher and type codes by their lookup records:
            String query = "SELECT [LIBRARY RECORDS].*, SUBJECT1_DESC.[Subject Code] AS SubjectCode1, SUBJECT1_DESC.[Subject Name]" +
                    " AS SubjectName1, SUBJECT2_DESC.[Subject Code] AS SubjectCode2, SUBJECT2_DESC.[Subject Name] AS " +
                    "SubjectName2, PUBLISHERS.*, TYPES.* FROM ((((" +
                    "[LIBRARY RECORDS] LEFT JOIN [TYPES] ON [LIBRARY RECORDS].[Item Type] = [TYPES].[Type Code]) " +
                    "LEFT JOIN [PUBLISHERS] ON [LIBRARY RECORDS].[Publisher] = [PUBLISHERS].[Publisher Code]) " +
                    "LEFT JOIN [SUBJECTS] AS SUBJECT1_DESC ON [LIBRARY RECORDS].[Subject 1] = [SUBJECT1_DESC].[Subject Code])" +
                    " LEFT JOIN [SUBJECTS] AS SUBJECT2_DESC ON [LIBRARY RECORDS].[Subject 2] = [SUBJECT2_DESC].[Subject Code]);";
            copyRecordsExport(shutdownProc,
                    query
                    , exportFilename
                    , dbpath, dbpath, progressMonitor, null, enUsLocale, toV4);
            // Connections are closed before the success message. A close failure inside
            // closeDBs_OLD goes to recoverAndTerminate.
            closeDBs_OLD(op, progressMonitor, dbpath, workFile, enUsLocale, toV4);
            String msg = "Export is complete!\n\n" + dbpath + " has been exported to "
                    + l17Path + exportFilename
                    + "\nPlease locate this file to see the resulting output.";
            LOGGER.info(msg);
            if (showFinishedMsg) {// allows automatic merge operation behavior without user intervention
                SwingUtils.showMessageDialog(shutdownProc, frmMain, msg);
            }
            return true;// Succeeded
        } catch (Throwable e) {
            LOGGER.error("", e);
            return false;// Failed
        } finally {
            closeAndRecoverToPreviousFile(workFile, dbpath, "export", progressMonitor, op, enUsLocale, toV4);
            hideProgressMonitor();
            hideWindow(frmMain);
        }
    }// exportDB --V2--
    
    /** Closes the active statements and connections.  If closing a connection fails, recovers and terminates.
     *  
     * @param op is the current operation, passed on to the recovery.
     * @return true if everything was normal; false if closing a connection failed.
     */
    @Deprecated
    protected static boolean closeDBs_OLD(operations op, ProgressMonitor progressMonitor, String destDB, String workFile, boolean enUsLocale, boolean toV4) {
        // Statements are closed before connections. Each connection is committed only when
        // auto-commit is off. A failed statement close or commit is logged, and closing continues.
        boolean autoCommit = false;
        {// close/commit of Connection etc.:
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    LOGGER.warn("", e);
                }
            }
                statement = null;
            if (statementTo != null) {
                try {
                    statementTo.close();
                } catch (SQLException e) {
                    LOGGER.warn("", e);
                }
            }
                statementTo = null;
            if (connection != null) {
                try {
                    autoCommit = connection.getAutoCommit();
                } catch (SQLException e) {
                    LOGGER.error("",e);
                    autoCommit = true;
                }
                if (!autoCommit) {
                    try {
                        connection.commit();
                    } catch (SQLException e) {
                        LOGGER.warn("",e);
                    }
                }
                try {
                    connection.close();
                } catch (SQLException e) {
                    // The field is cleared before recovery so later cleanup does not use the
                    // failed connection.
                    connection = null;
                    LOGGER.error("", e);
                    recoverAndTerminate(destDB, op, progressMonitor, workFile, enUsLocale, toV4);
                    // This returns before connectionTo is touched, so the destination connection
                    // stays set.
                    return false;// FAIL! bomb out of the function
                }
            }
            connection = null;
            if (connectionTo != null) {
                try {
                    autoCommit = connectionTo.getAutoCommit();
                } catch (SQLException e) {
                    LOGGER.error("", e);
                    autoCommit = true;
                }
                if (!autoCommit) {
                    try {
                        connectionTo.commit();
                    } catch (SQLException e) {
                        LOGGER.warn("", e);
                    }
                }
                try {
                    connectionTo.close();
                } catch (SQLException e) {
                    connectionTo = null;
                    LOGGER.error("", e);
                    recoverAndTerminate(destDB, op, progressMonitor, workFile, enUsLocale, toV4);
                    return false;// FAIL! bomb out of the function
                }
            }
            connectionTo = null;
        }
        return true;
    }    
	/**
	 * Closes statements before their connections and sets each field to null. Uncommitted work is
	 * committed only when auto-commit is off. Returns false as soon as one connection fails to
	 * close, and in that case the second connection is left as it was.
	 */
	protected static boolean closeDBs(IL17TrayIcon.operations op, ProgressMonitor progressMonitor, String destDB, String workFile, boolean enUsLocale, boolean toV4) {

		boolean autoCommit = false;
		
		if ( statement != null ) {
			try {
				statement.close( );
			}
			catch (SQLException e) {
				LOGGER.warn("",e);
			}
		}
		statement = null;		
		if ( statementTo != null ) {
			try {
				statementTo.close( );
			}
			catch (SQLException e) {
				LOGGER.warn("",e);
			}
		}
		statementTo = null;		
		if ( connection != null ) {
			try {
				autoCommit = connection.getAutoCommit();
			}
			catch (SQLException e) {
				LOGGER.error("",e);
				// If the mode cannot be read, the connection is treated as auto-commit, so no
				// commit is tried before closing.
				autoCommit = true;
			}
			if ( ! autoCommit ) {
				try {
					connection.commit( );
				}
				catch (SQLException e) {
					LOGGER.warn("",e);
				}
			}
			try {
				connection.close( );
			}
			catch (SQLException e) {
				connection = null;
				LOGGER.error("",e);
				return false;
			}
		
		}
		connection = null;		
		if ( connectionTo != null ) {
			try {
				autoCommit = connectionTo.getAutoCommit();
			}
			catch (SQLException e) {
				LOGGER.error("",e);
				autoCommit = true;
			}
			if ( ! autoCommit ) {
				try {
					connectionTo.commit( );
				}
				catch (SQLException e) {
					LOGGER.warn("",e);
				}
			}
			try {
				connectionTo.close( );
			}
			catch (SQLException e) {
				connectionTo = null;
				LOGGER.error("",e);
				return false;
			}
		}
		connectionTo = null;		
		return true;
	}

	/**
	 * Reverses convertPath. Both "--" and "__" become one backslash, "^" becomes ":" and ","
	 * becomes "/". For example, "C^__DATA__DB.MDB" becomes "C:\DATA\DB.MDB". A null input is
	 * logged and gives "". A name that already held these tokens before conversion does not come
	 * back unchanged.
	 */
	public static String reformatPath(String in) {
		if ( in == null ) {
			LOGGER.warn("NullPointer submitted to reformatPath: {}--{}", in, Strings.shortStackTrace(10));
			return "";
		}
		// The two-character tokens cannot occur in a string shorter than two characters, so the
		// replace is skipped there.
		if ( in.length()>1 ) {
			in = in.replaceAll("\\-\\-","\\\\");
		}
		if ( in.length()>1 ) {
			in = in.replaceAll("\\_\\_","\\\\");
		}
		if ( in.length()>0 ) {
			in = in.replaceAll("\\^",":");
		}
		if ( in.length()>0 ) {
			in = in.replaceAll("\\,","/");
		}
		return in;
	}	

	/**
	 * Advances the shared progress monitor through the tick runnable, with a garbage collection
	 * before and after.
	 */
	private static void tickProgress() {
		System.gc();
		SwingUtils.runNowIfDispatch( runProgressMonitorTick );	
		System.gc();
	}



	/*
	 * CONVERTING PATHS--
	 * 		a trailing \ is stripped
	 * 		all instances of * and ? are removed
	 * 		all instances of \\ are to be converted to --
	 * 		all instances of \ are to be converted to __
	 * 		all instances of : are to be converted to ^
	 * 		all instances of / are to be converted to ,
	 * 		
	 *	CONVERTING PATHS BACK
	 * 		-- converted to \\
	 * 		__ converted to \
	 * 		, converted to /
	 * 		^ converted to :
	 * 		
	 * @param in - path
	 * @return String - converted path
	 */	
	protected static String convertPath(String in) {
		// For example, "C:\DATA\DB.MDB" becomes "C^__DATA__DB.MDB".
		LOGGER.debug("before: {}", in);
		in = Strings.trimTrailing(in, "\\");
		in = in.replaceAll("\\*","");
		in = in.replaceAll("\\?","");
		// Double backslashes must be replaced before single ones; otherwise each one would become
		// "____" instead of "--".
		LOGGER.debug("after cleanups: {}", in);

		in = in.replaceAll( "\\\\\\\\","--");
		in = in.replaceAll( "\\\\","__");
		in = in.replaceAll( "\\:","^");
		in = in.replaceAll("\\/",",");

		LOGGER.debug("after : {}", in);
		return in;
	}

	@Deprecated
	private final boolean iBackup0_UNTESTED( final String dbFilename, boolean enUsLocale, boolean toV4 ) {
		LOGGER.info("Starting to Backup Database: {}", dbFilename);

		SingletonHelper.getTrayIcon();
		SwingUtils.runNowIfDispatch( () -> {
			currentOperation = "Internet Backup";
			frmMain.setTitle("Internet Backup Function");
			frmMain.remove(lblWait);
			lblWait.setText("Please Wait...\nDoing " + currentOperation);
			frmMain.add(lblWait);
			frmMain.repaint();	
			frmMain.toFront();
					} );
		operations op = operations.OP_IBACKUP;
		if ( noPREDBRBLfolderUse(dbFilename,"backup") ) {
			return false;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				L17HelperTrayIcon.displayTrayIconMsg("Library 1.7...", "Please wait while your database is being backed up \nvia the Example internet backup system...", TrayIcon.MessageType.INFO);
			}
		});

		String workFile = null;

		// Taken before the work file is made, so the data returned by the server is saved with the
		// source file's timestamp.
		long last = File.lastModified(dbFilename);

		try {

			workFile = getExclusiveL17accessMoveToWorkFile(dbFilename,"Backup",op);
			if ( workFile == null ) {
				throw new Exception("Error in ExclusiveAccess()");
			}
			String machineName = File.readSingleLineFileNoNull(fMachineName);
			if ( machineName.length() == 0 ) {
				while ( ! Threading.isShuttingDown() ) {
					SelectMachineName frame = new SelectMachineName();
					machineName = frame.getMachineName();
					if ( machineName != null && machineName.length() > 0 ) {
						File.writeToFile("Machine Name",fMachineName, machineName );
						break;
					}
				}
				if ( Threading.isShuttingDown() ) {
					return false;
				}
			}

			final String temp = dbFilename.toUpperCase();
			SwingUtils.runNowIfDispatch( () -> {
				// The range is 0 to 12. The dialog pops up only if the work is still running after
				// two seconds.
				progressMonitor = new ProgressMonitor(
						SwingUtils.ensureValidRootFrame(frmMain),
						"Backing up database '" + temp + "' to internet...Please wait...",
						"",
						0, 12);
				progressMonitor.setProgress(0);
				progressMonitor.setMillisToDecideToPopup(2000);
			} );

			File fDbSource = new File(dbFilename);

			tickProgress();

			// Up to three attempts. A reply without a DATA part uses up one attempt. The first
			// reply that is saved returns true, and any exception ends the loop and shows the
			// failure message.
			for ( int i = 0; i < 3; i++ ) {
				if ( Threading.isShuttingDown() ) {
					return false;
				}
				ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);
				RequiredOperationClientProtocol p = new RequiredOperationClientProtocol(custIDAndLicName, SystemCheck.getContext());

				HttpRequest req = HttpRequest.newRequest("IBACKUP");
				req.setHeader("backupFileName", fDbSource.getName().toUpperCase());
				req.setHeader("machineName", machineName);
				req.setHeader("restoreTo", fDbSource.getParentFile().getPath().toUpperCase()); 

				try {
					Response rPrepare = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", new File(workFile), true);
					// Only a 2xx status from packing the file lets the upload go ahead.
					if ( rPrepare.getStatus() > 299 || rPrepare.getStatus() < 200 ) {
						return false;
					}
					tickProgress();

					CROSSHttpResponse crossResponse = SystemCheck.getContext().postRequest(req, p, frmMain, true, null, false, true);
					Response response = crossResponse.response;

					if ( response == null ) {
						return false;
					}
					else{
						if (response.getStatus() > 299 || response.getStatus() < 200) {
							return false;
						}
						tickProgress();

						byte[] data = null;
						FormDataBodyPart pData = (FormDataBodyPart) crossResponse.mbp.get("DATA");
						if (pData != null) {
							data = Globals.getContentAsBytes(pData);
							pData = null;
							System.gc();
						}
						tickProgress();
						if ( data == null ) {
							LOGGER.error("***>  INTERNET TRANSFER ERROR, TS is expired, or data corrupted, etc.--{}",Strings.shortStackTrace(10));
							continue;
						}
						File.writeToFile(data, new File(workFile), last);	
						data = null;
						System.gc();
					}
				}
				catch ( NullPointerException npe ) {
					if ( Threading.isShuttingDown() ) {
						return false;
					}
					LOGGER.warn("User Chose OFFLINE MODE in verifyConnected()!",npe);
					break;
				}
				catch ( Throwable e ) {
					if ( Threading.isShuttingDown() ) {
						return false;
					}
					LOGGER.error("ERROR!  Server call failed!",e);
					break;
				}

				L17HelperTrayIcon.displayTrayIconMsg("Library 1.7 Backup received...", "A backup copy of " + fDbSource.getPath() + " has been received on the Example Internet Backup System \nfrom " + machineName + " and is now the LATEST_BACKUP...", TrayIcon.MessageType.INFO);
				return true;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					L17HelperTrayIcon.displayTrayIconMsg("Library 1.7...", "FAILURE to backup via the internet backup system...", TrayIcon.MessageType.ERROR);
				};
			});

			String msg = "***>  Internet backup function unable to complete!  Please call Example Vendor, LLC (1-800-555-0100) for further help.";
			SwingUtils.showMessageDialog(this, frmMain, msg);
			LOGGER.error(msg+"--{}",Strings.shortStackTrace(15));

			tickProgress();
			return false;
		}
		catch (Throwable e) {
			LOGGER.error("",e);
			displayTrayIconMsg("Library 1.7...", "FAILURE to backup via the internet backup system...", TrayIcon.MessageType.ERROR);
			return false;
		}
		finally {
			// Runs on every exit path: the work file is restored over the source, and the progress
			// monitor and window are hidden.
			closeAndRecoverToPreviousFile(workFile, dbFilename, "cloud backup", progressMonitor, op, enUsLocale, toV4);
			hideProgressMonitor();
			hideWindow(frmMain);
		}
	}
	
	public final static void hideProgressMonitor() {
		hideProgressMonitor(false);
	}
	
	/**
	 * Closing always goes through the close runnable, whatever wait is set to.
	 */
	public final static void hideProgressMonitor(boolean wait) {
		SwingUtils.runNowIfDispatch(runProgressMonitorClose);
	}	
	
	/**
	 * Closes the databases first, so the source file is uploaded only after its connections are
	 * closed. When the rebuild is saved and the source deleted, returns the caller's
	 * failOutIfNeededOtherwiseSuccess. Every other outcome returns false through
	 * signalForEmergencyRebuild, or plain false on shutdown.
	 */
	private static boolean recoverUsingServerSideRebuildV2(ProgressMonitor progressMonitor, String dbDest, String dbSourceFile, operations op, boolean enUsLocale, boolean toV4, boolean failOutIfNeededOtherwiseSuccess) {
		if ( ! closeDBs_OLD(op, progressMonitor, dbDest, dbSourceFile, enUsLocale, toV4) ) {
			return false;
		}

		String msg = "***>  Database rebuild will be attempted via Example cloud servers.  \n\nIf successful, your database will be able to be used normally without concern.  \n\nYou will be notified with another error message if this rebuild attempt proves unsuccessful.\n\nPlease ensure internet connectivity and click OK to continue.";
		LOGGER.info(msg+"--{}",Strings.shortStackTrace(10));
		
		byte[] data = null;
		File fDbSource = new File( dbSourceFile );

		// a server reply without a rebuilt database starts a fresh round of three attempts
		retry:
		while ( true ) {
			for ( int i = 0; i < 3; i++ ) {
				System.gc();
				System.gc();
				if ( Threading.isShuttingDown() || Threading.signallingRequestHandlerExit() ) {
					return false;
				}
				ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);
				BasicClientProtocol p = new BasicClientProtocol(custIDAndLicName, SystemCheck.getContext());

				try {
					HttpRequest req = HttpRequest.newRequest("IREBUILD");
					req.setHeader("enUsLocale", enUsLocale ? "true" : "false");
					req.setHeader("toV4", toV4 ? "true" : "false");
					req.setHeader("merge", "false");
					req.setHeader("ClientIsL17","true");
					System.gc();
					Response rPrepare = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", fDbSource, true);
					// Here only exactly 200 counts as success. Anything else restores the source
					// file and raises the error flag without trying the server.
					if ( rPrepare.getStatus() != 200 ) {
						msg = "***>  Internet database rebuild unable to complete--ERROR Compressing data for upload!  Please call Example Vendor, LLC (1-800-555-0100) for further help.";
						SwingUtils.showMessageDialog(null, frmMain, msg);
						LOGGER.error(msg+"--{}",Strings.shortStackTrace(10));
						
						if ( progressMonitor != null ) {
							tickProgress();
						}
						closeDBs_OLD(operations.OP_REBUILD,progressMonitor,null,null,enUsLocale, toV4);
						return L17HelperTrayIcon.signalForEmergencyRebuild(dbSourceFile,dbDest);
					}
					System.gc();

					CROSSHttpResponse crossResponse = SystemCheck.getContext(null).postRequest(req, p, null, false, null, false, true);
					Response response = crossResponse.response;
					int iRetCode = response.getStatus();

					// A 401 will not clear on retry, so it skips the remaining attempts and goes
					// to the failure message.
					if ( iRetCode == 401 ) {
						SwingUtils.showMessageDialog(null, frmMain, "Your customer information does not match what we have on our system.  \n\nPlease call Example Vendor, LLC at 1-800-555-0100 to verify and correct this situation.", "Customer Information is Incorrect", JOptionPane.ERROR_MESSAGE);
						break;
					}
					else if (iRetCode > 399 && iRetCode < 500) {
						LOGGER.debug("***>  UPLOAD ERROR or other validation failure!  Data possibly corrupted during transit to server--retrying: {} --{}", response.getStatus(), Strings.shortStackTrace(10));
						Thread.sleep(30000);
					}
					else if (iRetCode > 299 || iRetCode < 200) {
						LOGGER.debug("ERROR!  Server call failed! -- Server-side error: {} --{}", response.getStatus(), Strings.shortStackTrace(10));
					}
					else {
						data = null;
						System.gc();
						FormDataBodyPart rebuiltDb = (FormDataBodyPart) crossResponse.mbp.get("DATA");
						crossResponse = null;
						// The DATA part is read into memory in full, and the reply is released
						// first to limit peak memory.
						if (rebuiltDb != null) {
							data = Globals.getContentAsBytes(rebuiltDb);
						}
						rebuiltDb = null;
						System.gc();
						if ( data == null ) {
							Thread.sleep(30000);
							continue retry;
						}
						else{
							// If the rebuilt database cannot be written, the source file is copied
							// back over the destination.
							if ( ! File.writeToFile(data, new File(dbDest), null) ) {
								LOGGER.error("Failure saving DB returned from server!--{}",Strings.shortStackTrace(10));
								closeDBs_OLD(operations.OP_REBUILD,progressMonitor,null,null,enUsLocale, toV4);
								return L17HelperTrayIcon.signalForEmergencyRebuild(dbSourceFile,dbDest);
							}
							else{
								LOGGER.info("Good rebuild on return from server!--{}",Strings.shortStackTrace(10));
								closeDBs_OLD(operations.OP_REBUILD,progressMonitor,null,null,enUsLocale, toV4);
								data = null;
								System.gc();
								// Only an exception from the fallback delete counts as failure; a
								// source file that is still present does not.
								if ( ! File.safeDelete(fDbSource) ) {
									try {
										fDbSource.delete();
									}
									catch (Throwable e1) {
										LOGGER.error("--{}",Strings.shortStackTrace(e1,10));
										closeDBs_OLD(operations.OP_REBUILD,progressMonitor,null,null,enUsLocale, toV4);
										return L17HelperTrayIcon.signalForEmergencyRebuild(dbSourceFile,dbDest);
									}
								}	
								return failOutIfNeededOtherwiseSuccess;
							}
						}
					}
				}
				catch ( Throwable e2 ) {
					// A shutdown or handler-exit request stops the rebuild without a message or
					// error flag.
					if ( Threading.isShuttingDown() || Threading.signallingRequestHandlerExit() ) {
						return false;
					}
					LOGGER.error("***>  INTERNET TRANSFER ERROR!  Data possibly corrupted during transit to/from server--retrying...--{}", Strings.shortStackTrace(e2,10));
					break;
				}
			}
			msg = "***>  Internet database rebuild was unable to complete!  \n\nPlease call Example Vendor, LLC (1-800-555-0100) for further help.  \n\nYou may be requested to Send a Problem Report using the Library 1.7 Update and Install Utility.";				

			SwingUtils.showMessageDialog(null, frmMain, msg);
			LOGGER.error(msg+"--{}",Strings.shortStackTrace(10));

			closeDBs_OLD(operations.OP_REBUILD,progressMonitor,null,null,enUsLocale, toV4);
			return L17HelperTrayIcon.signalForEmergencyRebuild(dbSourceFile,dbDest);
		}
	}

	/**
	 * Copies the work file back over the target. Returns false, without a message, when either
	 * name is null or empty. A target containing "PREDBRBL" in any letter case is never
	 * overwritten. Only a failed copy shows a dialog.
	 */
	private static boolean recoverToPreviousFile( String dbWorkFile, String copyToDB, String op ) {
		if ( dbWorkFile != null && copyToDB != null 
				&& dbWorkFile.length()>0  && copyToDB.length()>0 ) {
			if ( copyToDB.toUpperCase().contains("PREDBRBL") ) {
				return false;
			}
			if ( ! new File(dbWorkFile).copyFile(copyToDB) ) {
				String msg = "The Example system failed to copy " + dbWorkFile + " to " + copyToDB + "\nduring database '" + op + "' process."
						+ "\n\nCall Example Vendor, LLC (1-800-555-0100) for further help.";
				SwingUtils.showMessageDialog(null, frmMain, msg);
				LOGGER.error(msg+"--{}",Strings.shortStackTrace(10));
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Always returns false, so callers can return its result directly. Whether the copy succeeds
	 * does not change the result.
	 */
	private static boolean signalForEmergencyRebuild(String dbWorkFile, String copyToDB) {
		recoverToPreviousFile(dbWorkFile, copyToDB, "rebuild");
		signalError();
		return false;
	}

	// leaves an ERRRBL.WRK flag file in the L17 folder to tell L17 that the rebuild failed
	private static void signalError() {
		FileOutputStream fos = null;
		// The one-byte file is written under a temporary name and then copied, so the .WRK name
		// appears only after the content has been written and closed.
		File fWork = new File(l17Path + "ERRRBL.WR1");
		try {
			fos = new FileOutputStream(fWork);
			fos.write(0);
			fos.flush();
		}
		catch ( FileNotFoundException fnfe ) {
			LOGGER.warn("Could not signal L17 to continue...",fnfe);
		}
		catch (IOException e) {
			LOGGER.warn("Could not signal L17 to continue...",e);
		}
		catch (Throwable e) {
			LOGGER.warn("Could not signal L17 to continue...",e);
		}
        finally {
        		fos = Streams.close(fos);
        }
		fWork.copyFile( l17Path + "ERRRBL.WRK");
		fWork.safeDelete();
	}

	/**
	 * Fixes the operation to import and passes the exclude list and reference table on to
	 * copyRecords; returns its result.
	 */
	private static final boolean copyRecordsImport(IShutdownProc owner, final String inQuery, final String tableTo, final String dbFileName, final String userFilename, 
			final ProgressMonitor progressMonitor, final String filenameBackup, final String[] excludes, final String refTableName, boolean enUsLocale, boolean toV4
			) {
		return copyRecords( owner, inQuery, tableTo, dbFileName, userFilename, progressMonitor, filenameBackup, operations.OP_IMPORT, excludes, refTableName, enUsLocale, toV4 );
	}

	/**
	 * Fixes the operation to export; there is no exclude list and no reference table.
	 */
	private static final void copyRecordsExport(IShutdownProc owner, final String inQuery, final String tableTo, final String dbFileName, final String userFilename, 
			final ProgressMonitor progressMonitor, final String filenameBackup, boolean enUsLocale, boolean toV4
			) {
		copyRecords( owner, inQuery, tableTo, dbFileName, userFilename, progressMonitor, filenameBackup, operations.OP_EXPORT, null, null, enUsLocale, toV4 );
	}

	/**
	 * Maps a column type name to a code. Matching is exact and case-sensitive. Any name not
	 * listed, such as "varchar", is logged and gives COLTYPE_UNKNOWN, so callers must treat it
	 * as invalid.
	 */
	private static int xlateColType( String ct ) {
		if ( ct.compareTo("VARCHAR") == 0 ) {
			return COLTYPE_VARCHAR; 
		}
		else if ( ct.compareTo("LONGVARCHAR") == 0 ) {
			return COLTYPE_LONGVARCHAR; 
		}
		else if ( ct.compareTo("LONG") == 0 ) {
			return COLTYPE_LONG; 
		}
		else if ( ct.compareTo("COUNTER") == 0 ) {
			return COLTYPE_COUNTER; 
		}
		else if ( ct.compareTo("CURRENCY") == 0 ) {
			return COLTYPE_CURRENCY; 
		}
		else if ( ct.compareTo("CHAR") == 0 ) {
			return COLTYPE_CHAR; 
		}
		else if ( ct.compareTo("LONGCHAR") == 0 ) {
			return COLTYPE_LONGCHAR; 
		}
		else if ( ct.compareTo("INTEGER") == 0 ) {
			return COLTYPE_INTEGER; 
		}
		else if ( ct.compareTo("FLOAT") == 0 ) {
			return COLTYPE_FLOAT; 
		}
		else if ( ct.compareTo("DOUBLE") == 0 ) {
			return COLTYPE_DOUBLE; 
		}
		else if ( ct.compareTo("BYTE") == 0 ) {
			return COLTYPE_BYTE; 
		}
		else if ( ct.compareTo("BIT") == 0 ) {
			return COLTYPE_BIT; 
		}
		else if ( ct.compareTo("SHORT") == 0 ) {
			return COLTYPE_SHORT; 
		}
		else if ( ct.compareTo("SMALLINT") == 0 ) {
			return COLTYPE_SMALLINT; 
		}
		else if ( ct.compareTo("TINYINT") == 0 ) {
			return COLTYPE_TINYINT; 
		}
		else if ( ct.compareTo("REAL") == 0 ) {
			return COLTYPE_REAL; 
		}
		else if ( ct.compareTo("BOOL") == 0 ) {
			return COLTYPE_BOOL; 
		}
		else if ( ct.compareTo("DATETIME") == 0 ) {
			return COLTYPE_DATETIME; 
		}
		else if ( ct.compareTo("BLOB") == 0 ) {
			return COLTYPE_BLOB; 
		}
		else if ( ct.compareTo("CLOB") == 0 ) {
			return COLTYPE_CLOB; 
		}
		else {
			LOGGER.error("--- INVALID FIELD DATATYPE='{}' ---{}", ct, Strings.shortStackTrace(10));
			return COLTYPE_UNKNOWN;
		}
	}	
	/**
	 * getColValue returns the value of the field for the result set supplied.
	 * @param  srcRS the Result Set.
	 * @param  i column index
	 * @param  ct column type code as translated by xlateColType (COLTYPE_NULL marks an excluded column)
	 * @return  value as a string
	 */
	@SuppressWarnings("cyclomaticcomplexity")
	private static String getColValue(final ResultSet srcRS, final int i, final int ct) {
		String x = "";
		Timestamp t;
		if (ct == COLTYPE_NULL) {
			x = "";
		} else {
			try {
				if (ct == COLTYPE_VARCHAR) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == COLTYPE_LONGVARCHAR) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == COLTYPE_LONG) {
					x = getRSLongValue(i, srcRS);
				} else if (ct == COLTYPE_COUNTER) {
					x = getRSLongValue(i, srcRS);
				} else if (ct == COLTYPE_CURRENCY) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == COLTYPE_CHAR) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == COLTYPE_LONGCHAR) {
					x = getRSStringValue(i, srcRS);
				} else if (ct == COLTYPE_INTEGER) {
					final Integer fi = srcRS.getInt(i);
					if (srcRS.wasNull()) {
						x = "null";
					} else {
						x = fi.toString();
					}
				} else if (ct == COLTYPE_FLOAT) {
					final Float f = srcRS.getFloat(i);
					if (srcRS.wasNull()) {
						x = "null";
					} else {
						x = f.toString();
					}
				} else if (ct == COLTYPE_DOUBLE) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == COLTYPE_BYTE) {
					x = getRSByteValue(i, srcRS);
				} else if (ct == COLTYPE_BIT) {
					x = getRSBooleanValue(i, srcRS);
				} else if (ct == COLTYPE_SHORT) {
					x = getRSShortValue(i, srcRS);
				} else if (ct == COLTYPE_SMALLINT) {
					x = getRSShortValue(i, srcRS);
				} else if (ct == COLTYPE_TINYINT) {
					x = getRSByteValue(i, srcRS);
				} else if (ct == COLTYPE_REAL) {
					x = getRSDoubleValue(srcRS, i);
				} else if (ct == COLTYPE_BOOL) {
					x = getRSBooleanValue(i, srcRS);
				} else if (ct == COLTYPE_DATETIME) {
					t = srcRS.getTimestamp(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = "'" + t.toString().substring(0, 19) + "'";
					}
				} else if (ct == COLTYPE_BLOB) {
					Blob b = srcRS.getBlob(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = b.toString();
					}
				} else if (ct == COLTYPE_CLOB) {
					Clob b = srcRS.getClob(i);
					if (srcRS.wasNull()) {
						x = null;
					} else {
						x = b.toString();
					}
				} else {
					LOGGER.error("--- UNKNOWN FIELD DATATYPE='{}' ---{}", ct, Strings.shortStackTrace(10));
					x = "";
				}
			} catch (SQLException e) {
				LOGGER.error("", e);
			}
		}
		return x;
	}

	/**
	 * getFieldType returns the type name of a field for the result set and field
	 * number supplied.
	 * @param iSourceCol column index
	 * @param  rsmd (source) ResultSet meta data
	 * @param  rsmdRefTableLayout meta data - optional from 'Reference Table Layout'
	 * @param  sAsName (as) name of the field or allias
	 * @return field type name as reported by the driver
	 * @throws java.sql.SQLException if a database access error occurs
	 */
	@SuppressWarnings("ReuseOfLocalVariable")
	private static String getFieldType(final int iSourceCol, final ResultSetMetaData rsmd, final ResultSetMetaData rsmdRefTableLayout, final String sAsName) throws SQLException {

		// if reference table available, look for a type from it...

		if (rsmdRefTableLayout != null) {
			for (int i = 1; i <= rsmdRefTableLayout.getColumnCount(); i++) {
				if (rsmdRefTableLayout.getColumnName(i).compareTo(sAsName) == 0) {
					return rsmdRefTableLayout.getColumnTypeName(i);
				}
			}
		}

		// Return driver type name...

		return rsmd.getColumnTypeName(iSourceCol);

	}

	/**
	 * copyRecords performs the heart of the import, export and rebuild operations by selecting
	 * all the records from one table and inserting them into another table.  This is really
	 * just an application of the old SQL statement "INSERT INTO &lt;tableTo&gt; SELECT *
	 * FROM &lt;source&gt;", done row by row.
	 * @param  owner <code>IShutdownProc</code> use null for no owner
	 * @param  inQuery query selecting the source records
	 * @param  tableTo table (or text file) the records are copied into
	 * @param  dbFileName fully-qualified (including path) file name of the destination/main database
	 * @param  userFilename file name of the database shown in progress messages
	 * @param  progressMonitor for indicating progress, if non-null
	 * @param  filenameBackup path to file that is backup copy of export/import/rebuild
	 * @param  op IL17TrayIcon.operations
	 * @param  excludes array of fields to exclude from creation of the new table
	 * @param  refTableLayout optional: the name of the MAIN table containing the CURRENT field layout
	 * @param  enUsLocale in US locale
	 * @param  toV4 converting to version 4 database format
	 * @return false if the source query failed, or if user canceled (imports and rebuilds only, irrelevant for export)
	 */
	@SuppressWarnings({"SleepWhileInLoop", "ImplicitNumericConversion", "LocalVariableHidesMemberVariable",
		"ObjectAllocationInLoop", "AssignmentToMethodParameter", "CallToThreadYield", "MagicNumber", "null", "WaitWhileNotSynced", "MethodWithMultipleLoops", "ObjectEquality"})
	private static boolean copyRecords(final IShutdownProc owner,
			final String inQuery,
			final String tableTo,
			final String dbFileName,
			String userFilename,
			final ProgressMonitor progressMonitor,
			final String filenameBackup,
			final IL17TrayIcon.operations op,
			final String[] excludes,
			String refTableLayout,    //optional: the name of the MAIN table containing the CURRENT field layout
			final boolean enUsLocale,
			final boolean toV4) {

		ResultSet refTableRS = null;
		ResultSetMetaData rsmdRefTableLayout = null;
		if (refTableLayout != null) {
			final String refTableQuery = "SELECT TOP 1 * FROM [" + refTableLayout + "];";
			try {
				refTableRS = statementTo.executeQuery(refTableQuery);
				try {
					rsmdRefTableLayout = refTableRS.getMetaData();
				} catch (SQLException e) {
					LOGGER.error("", e);
				}
			} catch (SQLException e) {
				LOGGER.error("REF TABLE SQL SELECT: {}", refTableQuery);
				LOGGER.error("", e);
			}
		}

		final boolean importOp = (op == IL17TrayIcon.operations.OP_IMPORT);
		final boolean export = (op == IL17TrayIcon.operations.OP_EXPORT);

		int i, j;

		int colCount;
		String sAsName;
		int[] iColType;
		final String[] colName;
		final String[] colMapTable;
		ResultSet srcRS = null;
		ResultSetMetaData rsmd = null;

		String x;

		String fieldNames = "";
		String keymatch;

		/*
		* Statistics on records processed
		*/

		int inCount = 0;
		int outCount = 0;

		try {
			try {
				// open source file...

				srcRS = statement.executeQuery(inQuery);
			} catch (SQLException e) {
				LOGGER.error("SQL SELECT: {}", inQuery);
				LOGGER.error("", e);
				return false;
			}

			try {
				rsmd = srcRS.getMetaData();
			} catch (SQLException e) {
				LOGGER.error("", e);
			}

			try {
				colCount = rsmd.getColumnCount();
				LOGGER.info("Cols=" + colCount);
			} catch (SQLException e) {
				LOGGER.error("", e);
				colCount = 0;
			}

			fieldNames = "";
			String createList = "";

			/*
			* iColType holds the translated type code of each column (COLTYPE_NULL for an excluded column);
			* colName contains the actual field names.
			*/

			iColType = new int[colCount + 1];
			colName = new String[colCount + 1];
			colMapTable = new String[colCount + 1];

			/*
			* Identify the fields we are working with as we move from one table to the next...
			*/

			int importFieldAccn = 0, importFieldAuthor = 0, importFieldTitle = 0; // only used when importing

			eloop:
				for (i = 1; i <= colCount; i++) {

					try {
						colName[i] = rsmd.getColumnLabel(i);
						if (colName[i].compareTo("Accession#") == 0) {
							importFieldAccn = i;
						}
						if (colName[i].compareTo("Author") == 0) {
							importFieldAuthor = i;
						}
						if (colName[i].compareTo("Title") == 0) {
							importFieldTitle = i;
						}

						iColType[i] = xlateColType(rsmd.getColumnTypeName(i));
					} catch (SQLException e) {
						LOGGER.error("", e);
					}

					/*
					 * Skip excluded columns; an entry in brackets excludes every column
					 * whose upper-case name contains the bracketed text.
					 */

					if (excludes != null) {
						for (j = 0; j < excludes.length; j++) {
							if (excludes[j].contains("[") && excludes[j].contains("]")) {
								// try matching excludes... (the special form used to simulate 'contains')
								if (colName[i].toUpperCase().contains(excludes[j].substring(1, excludes[j].length() - 1))) {
									LOGGER.info("Column " + i + " excluded because " + colName[i].toUpperCase() + " contains " + excludes[j].substring(1, excludes[j].length() - 1));
									colName[i] = null;
									iColType[i] = COLTYPE_NULL;
									colMapTable[i] = null;
									continue eloop;   // next field
								}
							} else {
								if (colName[i].compareTo(excludes[j]) == 0) {
									LOGGER.info("Column " + i + " excluded because " + colName[i] + " matches " + excludes[j]);
									colName[i] = null;
									iColType[i] = COLTYPE_NULL;
									colMapTable[i] = null;
									continue eloop;   // next field
								}
							}
						}
						// UCanAccess names a [TYPES].* column without its table: leave out what the layout lacks
						boolean inLayout = rsmdRefTableLayout == null;
						for (j = 1; !inLayout && j <= rsmdRefTableLayout.getColumnCount(); j++) {
							inLayout = rsmdRefTableLayout.getColumnName(j).equals(colName[i]);
						}
						if (!inLayout) {
							LOGGER.info("Column " + i + " excluded because " + refTableLayout + " has no " + colName[i]);
							colName[i] = null;
							iColType[i] = COLTYPE_NULL;
							colMapTable[i] = null;
							continue eloop;   // next field
						}
					}
					// field names
					try {
						sAsName = "";
						if (export || importOp) {
							sAsName = rsmd.getColumnLabel(i);   // pick up any "as fieldname" definitions
						}
						if (sAsName.length() == 0) {
							sAsName = rsmd.getColumnName(i);
						}
						fieldNames += "[" + sAsName + "], ";
					} catch (SQLException e) {
						LOGGER.error("", e);
						try {
							sAsName = rsmd.getColumnName(i);
						} catch (Throwable e2) {
							LOGGER.error("", e2);
							sAsName = "";
						}
					}

					// column definitions...

					try {
						createList += "[" + sAsName + "] " + getFieldType(i, rsmd, rsmdRefTableLayout, sAsName) + ", ";
					} catch (SQLException e) {
						LOGGER.error("", e);
					}

				}

			fieldNames = Strings.trimTrailing(fieldNames, ", "); // strip off trailing ", ".
			createList = Strings.trimTrailing(createList, ", ");
			LOGGER.debug("Field columns before copyRecords begins: {}", fieldNames);
			for (int i1 = 0; i1 < colName.length; i1++) {
				LOGGER.debug("Field{} {}", i1, colName[i1]);
			}

			/*
			* The field names and their types are known now; on export drop the old target
			* and create the target table with the columns listed above.
			*/

			LOGGER.info("Mapping (for table '{}'): {}", tableTo, createList);

			if (export) {
				if (tableTo.toUpperCase().endsWith(".TXT")) {
					File.safeDelete(l17Path + tableTo);
				} else {
					try {
						statementTo.executeUpdate("DROP TABLE [" + tableTo + "];");
					} catch (SQLException e) {
						LOGGER.error("", e);
					}
				}
			}
			try {
				statementTo.executeUpdate("CREATE TABLE [" + tableTo + "] (" + createList + ")" + ";");
			} catch (SQLException e) {
				LOGGER.warn("", e);
			}
			SwingUtils.runNowIfDispatch(() -> {
				// update the notes and the progress of the progress monitor.
				ProgressMonitor pm = progressMonitor;
				if (pm == null) {
					pm = new ProgressMonitor(SwingUtils.ensureValidRootFrame(frmMain),
							(op == IL17TrayIcon.operations.OP_EXPORT ? "Exporting"
							: (op == IL17TrayIcon.operations.OP_IMPORT ? "Importing" : "Rebuilding"))
							+ " Database: '" + dbFileName + "'\n...Please wait...", "", 0, 20);
				}

				if (pm == null) {
					return;
				}

				if (export) {
					pm.setNote("Exporting all Library 1.7 records to " + tableTo);
				} else if (importOp) {
					pm.setNote("Importing all Library 1.7 records from " + tableTo + " into " + dbFileName);
				} else {
					pm.setNote("Rebuilding all available '" + tableTo + "'.");
				}
				iProgress += 5;
				pm.setProgress(iProgress);
			});

			String importAccn = "", importAuthor = "", importTitle = "";
			String values = "";
			int accnStartPos = 0;
			int accnStopPos = 0;
			int remapAccnNbr = 0;
			boolean dropThisDup = false;
			boolean dropAllDups = false;
			boolean dupRec = false;
			String sErrorWithAccn = "";
			String sRemapAccnNbr = "";    // new Accession number to remap this one
			int iOpt = 0;

			while (srcRS.next()) {
				inCount++;

				if (inCount % 3000 == 0) {
					fileRebuildMsg(userFilename, op);

				}

				values = "";

				for (i = 1; i <= colCount; i++) {
					if (iColType[i] == COLTYPE_NULL) continue; // excluded: no value
					x = getColValue(srcRS, i, iColType[i]);

					// pick up location of Accn, Author, Title within the record
					if (importOp && i == importFieldAccn) {
						accnStartPos = values.length();
					}

					values = values + x;

					// when importing, remember the Accn position and the Title and Author values

					if (importOp) {
						if (i == importFieldAccn) {
							importAccn = x;
							accnStopPos = values.length(); // pick up the length of this
						} else if (i == importFieldTitle) {
							importTitle = Objects.toString(srcRS.getString(i), ""); // as read back for the match below
						} else if (i == importFieldAuthor) {
							importAuthor = Objects.toString(srcRS.getString(i), "");
						}
					}

					values = values + ", ";
				}
				if (progressMonitor != null && !export
						&& !importOp
						&& progressMonitor.isCanceled()) {
					// cancel button terminates the rebuild...

					srcRS = SQLLib.rsClose(srcRS);

					// close the databases being used by this utility...

					closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

					// restore the backup copy over the database file...

					if (filenameBackup != null) {
						if (!new File(filenameBackup).copyFile(dbFileName)) {
							final String msg = "The Acme software failed to restore "
									+ "the backup file '" + filenameBackup + "' to "
									+ "'" + dbFileName
									+ "'\n when cancelling the " + op + " process"
									+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
							LOGGER.error(msg + "--{}", Strings.shortStackTrace(15));
							SwingUtils.showMessageDialog(owner, frmMain, msg);
							return false;
						}
					}
					SwingUtils.showMessageDialog(owner, frmMain, "Database rebuilding for '" + dbFileName + "' has been cancelled!");
					return false;
				}

				values = Strings.trimTrailing(values, ", ");
				try {

					/*
					 * If duplicates are possible:
					 *  1. Check for duplicate using accesssion #...
					 *  2. If it already exists AND the imported record has the SAME Title and Author,
					 *     Prompt whether to remap it, drop this duplicate or drop ALL duplicates
					 *  3. Otherwise a duplicate Accn is remapped (and the values string rewritten) --> remapAccnNbr
					 *  4. Can also specify choice to remap all subsequent duplicates
					 * 	5. Also provide the capaibility to just DROP this one duplicate record
					 *     from the import operation.
					 */
					if ((importOp) && (tableTo.compareTo("LIBRARY RECORDS") == 0)) {

						// if duplicates are possible, allow the user the opportunity to change

						keymatch = checkForDuplicateAcnn(statementTo, Integer.valueOf(importAccn));
						dupRec = false;
						if (keymatch != null) {
							dupRec = true; // possible to drop or remap this record...
							if (keymatch.compareTo(importTitle + "|" + importAuthor) == 0) {
								if (dropAllDups) {
									continue; // next record is automatically dropped at this point
								} else {
									dropThisDup = false;
									dropAllDups = false;
									final String[] options = {"Remap Accn#", "Drop Record", "Drop ALL Duplicates"};
									final int iOptDups = SwingUtils.showOptionDialog(null, frmMain,
											"This record appears to already be in this database!\n\n"
											+ "Title: " + importTitle + "\n"
											+ "Author: " + importAuthor + "\n"
											+ "Accession#: " + importAccn + "\n\n"
											+ "Would you like to:"
											+ "\n1. REMAP the Accession# and import this record EVEN THOUGH " + "\n   A RECORD WITH THIS TITLE AND AUTHOR ALREADY EXISTS IN THE DATABASE?"
											+ "\n2. DROP JUST THIS RECORD?"
											+ "\n3. DROP ALL DUPLICATES (where records with the same Accession#, Title, \n   and Author information already exist in the database)?",
											"Drop or Remap Duplicate Record(s)?",
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE,
											null,
											options,
											options[0]);
									if (iOptDups == 1) {
										dropThisDup = true;
									} else if (iOptDups == 2) {
										dropAllDups = true;
									}

									if (dropThisDup || dropAllDups) {
										continue; // get the next record (by skipping over...)
									}
								}
							}
						}

						/*
						 * Remap a duplicate Accn#: when no remap is running, ask for a new Accn#;
						 * after 'Remap ALL' each further duplicate takes the next number.
						 */

						if (dupRec) {
							if (remapAccnNbr == 0) {

								/*
								 * Display Option Pane dialog with "REMAP, REMAP ALL, or DROP RECORD options"
								 */
								final Object[] options = {"Remap this Accession#",
									"Remap ALL DUPLICATE Accn#s (if no Title/Author match)",
									"Drop Just This One Record"};

								iOpt = SwingUtils.showOptionDialog(owner, frmMain, "The Accession# " + importAccn + " from the imported record"
										+ " clashes with an Accession# already on file.\n\n"
										+ "The imported record has a Title of:\n" + importTitle + "\n and an Author of:\n" + importAuthor + "\n\n"
										+ "Do you want to REMAP JUST THIS Accession#, \nREMAP ALL DUPLICATES (providing Title/Author do not match), "
										+ "or \nDROP THIS ONE RECORD from the import operation?",
										"Reassign the Accn# or drop this record?",
										JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										null,
										options, options[0]);
								// closing the dialog remaps just this Accession#
								if (iOpt == JOptionPane.CLOSED_OPTION) {
									iOpt = JOptionPane.YES_OPTION;
								}
								if (iOpt != JOptionPane.YES_OPTION && iOpt != JOptionPane.NO_OPTION) {
									continue; // drop just this record
								}

								// ask again while the new Accession# is not valid
								sErrorWithAccn = "";
								while (true) {
									final int maxAccnPlusOne = getNextHighestAccn(statementTo);
									final String tempmaxAccnPlusOne = Integer.toString(maxAccnPlusOne);
									sRemapAccnNbr = Globals.showInputDialog(null, null,
											sErrorWithAccn + "Please specify the desired Accession# to assign to this record as you remap it.\n"
											+ "Note: Pressing Cancel below will use the default value "
											+ "presented (" + tempmaxAccnPlusOne + ").", "Assign new Accession#",
											JOptionPane.QUESTION_MESSAGE,
											null, null, tempmaxAccnPlusOne);

									if (sRemapAccnNbr == null) {
										// get here if hit the 'cancel' button
										remapAccnNbr = maxAccnPlusOne;

									} else {
										// convert the user-defined string to an int
										remapAccnNbr = Integer.valueOf(sRemapAccnNbr);
									}

									if (validAccn(statementTo, remapAccnNbr, iOpt)) {
										break;
									}
									sErrorWithAccn = "ERROR--Please reassign another Accession#\n\n";
								}
							} else { // accumulate to the next position (from the previous remap) if 'ReMap All Duplicates' is chosen
								remapAccnNbr += 1;
								iOpt = JOptionPane.NO_OPTION;
							}

							// recreate the values field...
							if (remapAccnNbr != 0) {
								values = values.substring(0, accnStartPos) + remapAccnNbr + values.substring(accnStopPos);
								if (iOpt == JOptionPane.YES_OPTION) {
									remapAccnNbr = 0;
								}
							}

							LOGGER.error("DUPLICATE Accn# IN IMPORTED RECORD...remapping to " + remapAccnNbr + (" --> INSERT INTO [" + tableTo + "] (" + fieldNames + ") VALUES(" + values + ");"));
						}
					}

					statementTo.executeUpdate("INSERT INTO [" + tableTo + "] (" + fieldNames + ") VALUES(" + values + ");");
					outCount++;
				} catch (NumberFormatException | SQLException ex) {
					LOGGER.error("***ERROR ON:  INSERT INTO [{}] ({}) VALUES({}); -- Ex: {}--{}", tableTo, fieldNames, values, ex.getMessage(), Strings.shortStackTrace(10));
				}
			}

			final int iDroppedRecords = inCount - outCount;

			if (export) {
				return (true);
			}
			if (importOp) {
				if ((tableTo.compareTo("LIBRARY RECORDS") == 0)
						&& (iDroppedRecords != 0)) {

					final Object[] options = {"Save Changes", "Cancel"};
					iOpt = SwingUtils.showOptionDialog(null, null, "The import process will drop " + iDroppedRecords
							+ " records from the imported '" + tableTo + "' table.  \n\n"
							+ "Do you want to Save these changes to your " + dbFileName + " database "
							+ "file without these records from the imported data file? \n\n"
							+ "NOTE: Acme Software Co. generally recommends saving the changes "
							+ "done by this import if you \nunderstand that you dropped these records.\n"
							+ "If you know you made a mistake in your previous selections during this import job, "
							+ "you may click the 'Cancel' button to terminate the import process without modifying "
							+ "the " + dbFileName + " database file.",
							"Import/Merge must drop records--Continue?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null,
							options, options[0]);

					if (iOpt != JOptionPane.YES_OPTION) {
						srcRS = SQLLib.rsClose(srcRS);

						// close the databases being used by this utility...
						closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

						//--restore the database file from the backup data that was made prior to this import process
						if (!new File(filenameBackup).copyFile(dbFileName)) {
							final String msg = "The Acme software failed to restore "
									+ "the backup file '" + filenameBackup + "' to "
									+ "'" + dbFileName
									+ "' when cancelling the import process"
									+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
							SwingUtils.showMessageDialog(owner, frmMain, msg);

							LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
							return (false); // same value as if the operation was cancelled
						}
						SwingUtils.showMessageDialog(owner, null, "Database import/merge for '" + dbFileName
								+ "' has been cancelled!  Please contact Acme Software Co. (1-800-555-0199) for "
								+ "\nanswers to any of your questions regarding this import process.");
						return (false);
					}
				}

				return (true); // indicates import SHOULD save the results
			} else {
				/*
				* If the rebuilder is going to drop any records from the destination
				* database file, this routine allows you to cancel the operation
				*/

				if (iDroppedRecords != 0) {
					final Object[] options = {"Continue Rebuild", "Cancel"};
					final int iOptContinue = SwingUtils.showOptionDialog(null, null, "The database rebuilder must drop " + iDroppedRecords
							+ " records from the '" + tableTo + "' table.  \n\n"
							+ "Do you want to continue recovery of your database and lose these records? \n\n"
							+ "NOTE: Acme Software Co. normally recommends continuing with the rebuild unless you \n"
							+ "are going to lose a large number of records.  Database \n"
							+ "corruption has already occurred and is a condition possibly due to software, "
							+ "network, or hardware \n"
							+ "conditions out of our control.  We advise the use of this utility to rebuild "
							+ "and \n"
							+ "restore your database to good working condition.",
							"Rebuilder must drop records--Continue?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options, options[0]);
					if (iOptContinue != JOptionPane.YES_OPTION) {
						srcRS = SQLLib.rsClose(srcRS);
						// close the databases being used by this utility...
						closeDBs_OLD(op, progressMonitor, dbFileName, filenameBackup, enUsLocale, toV4);

						if (!export && !importOp) {
							// --restore the database file from the backup data
							if (!new File(filenameBackup).copyFile(dbFileName)) {
								final String msg = "The Acme software failed to restore "
										+ "the working backup file '" + filenameBackup
										+ "' to '" + dbFileName + "' during database rebuilding process"
										+ "\n--call Acme Software Co. (1-800-555-0199) for further help.";
								SwingUtils.showMessageDialog(owner, null, msg);

								LOGGER.error(msg + "--{}", Strings.shortStackTrace(10));
								return (false); // same value as if the operation was cancelled
							}
						}
						SwingUtils.showMessageDialog(owner, null, "Database rebuilding for '" + dbFileName
								+ "' has been canceled!  Please contact Acme Software Co. (1-800-555-0199) for "
								+ "\nanswers to your questions regarding this rebuild process.");
						return (false);
					}
				}

				return (true);
			}

		} catch (SQLException e) {
			LOGGER.error("", e);
			return false;
		} finally {
			srcRS = SQLLib.rsClose(srcRS);
			hideProgressMonitor();
			hideWindow(frmMain); // may or may not have been visible
		}
	}

	/**
	 * Checks for validity of the RemapAccn.
	 * @param stmtTo statement
	 * @param remapAccnNbr current
	 * @param iRemapOpt option for remapping (0 remaps just this Accn#, otherwise all duplicates)
	 * @return true if valid; false if conflict with existing Accn
	 */
	@SuppressWarnings({"StringEquality", "ObjectEquality"})
	private static boolean validAccn(final Statement stmtTo, final int remapAccnNbr, final int iRemapOpt) {
		String keymatch;
		if (iRemapOpt == JOptionPane.YES_OPTION) {
			keymatch = checkForDuplicateAcnn(stmtTo, remapAccnNbr);
			return (keymatch == null);
		}

		return (!checkForEqOrGrtAcnn(stmtTo, remapAccnNbr));
	}
	/**
	 * Returns MAX+1, or 1 when the table is empty or MAX is NULL, or 0 on an SQL error. For
	 * example, MAX 41 gives 42.
	 */
	private static int getNextHighestAccn(Statement stmtTo) {
		ResultSet rs = null;
		try {
			if ((rs = stmtTo.executeQuery("SELECT MAX([Accession#]) FROM [LIBRARY RECORDS];")).next()) {
				int nextAccn = rs.getInt(1);
				if (!rs.wasNull()) {
					return nextAccn + 1;
				}
			}
			return 1; // there are no records
		} catch (SQLException e) {
			LOGGER.error("", e);
			return 0;
		} finally {
			rs = SQLLib.rsClose(rs);
		}
	}

	private static boolean checkForEqOrGrtAcnn(Statement stmtTo, int remapAccnNbr) {
		ResultSet rs = null;
		try {
			if ((rs = stmtTo.executeQuery("SELECT [Accession#] FROM [LIBRARY RECORDS] WHERE [Accession#] >= " + remapAccnNbr + ";")).next()) {
				return true;
			}
		} catch (SQLException e) {
			LOGGER.error("", e);
		} finally {
			rs = SQLLib.rsClose(rs);
		}
		return false;
	}

	/**
	 * Returns "Title|Author" with NULL columns as empty text, or null when no row matches or the
	 * query fails.
	 */
	private static String checkForDuplicateAcnn(Statement stmtTo, int remapAccnNbr) {
		ResultSet rs = null;
		try {
			if ((rs = stmtTo.executeQuery("SELECT [Title], [Author] FROM [LIBRARY RECORDS] WHERE [Accession#] = " + remapAccnNbr + ";")).next()) {
				String s1 = rs.getString(1);
				if (s1 == null) {
					s1 = "";
				}
				String s2 = rs.getString(2);
				if (s2 == null) {
					s2 = "";
				}
				return s1 + "|" + s2;
			}
		} catch (SQLException e) {
			LOGGER.error("", e);
		} finally {
			rs = SQLLib.rsClose(rs);
		}
		return null;
	}

	/**
	 * Doubles each single quote for an SQL literal, so O'Brien becomes O''Brien. Null stays null.
	 */
	private static String preparedSQLStringValue(String s) {
		if (s == null) {
			return null;
		}
		String s1 = s;
		if (s.indexOf("'") != -1) {
			StringBuffer hold = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				char c;
				if ((c = s.charAt(i)) == '\'') {
					hold.append("''");
				} else {
					hold.append(c);
				}
			}
			s1 = hold.toString();
		}
		return s1;
	}

	/**
	 * Only OP_REBUILD reports its outcome. Every other operation returns false even after
	 * restoring the previous file.
	 */
	private static boolean recoverAndTerminate(String destDB, operations op, ProgressMonitor progressMonitor, String workFile, boolean enUsLocale, boolean toV4) {
		if (op == operations.OP_REBUILD && destDB != null && workFile != null) {
			return recoverUsingServerSideRebuildV2(progressMonitor, destDB, workFile, op, enUsLocale, toV4, false);
		} else if (op == operations.OP_IMPORT && destDB != null && workFile != null) {
			recoverToPreviousFile(workFile, destDB, "importing");
		} else if (op == operations.OP_IRESTORE && destDB != null && workFile != null) {
			recoverToPreviousFile(workFile, destDB, "internet restore");
		} else if (op == operations.OP_IBACKUP && destDB != null && workFile != null) {
			recoverToPreviousFile(workFile, destDB, "internet backup");
		} else if (op == operations.OP_EXPORT && destDB != null && workFile != null) {
			recoverToPreviousFile(workFile, destDB, "export");
		} else if (op == operations.OP_MERGE && destDB != null && workFile != null) {
			recoverToPreviousFile(workFile, destDB, "merge");
		}
		return false;
	}

	/**
	 * These helpers yield SQL literal text: the word null for SQL NULL, otherwise the value's
	 * string form.
	 */
	private static String getRSShortValue(int i, ResultSet srcRS) throws SQLException {
		Short f = srcRS.getShort(i);
		if (srcRS.wasNull()) {
			return "null";
		}
		return f.toString();
	}

	private static String getRSByteValue(int i, ResultSet srcRS) throws SQLException {
		Byte f = srcRS.getByte(i);
		if (srcRS.wasNull()) {
			return "null";
		}
		return f.toString();
	}

	private static String getRSBooleanValue(int i, ResultSet srcRS) throws SQLException {
		Boolean f = srcRS.getBoolean(i);
		if (srcRS.wasNull()) {
			return "null";
		}
		return f.toString();
	}

	private static String getRSDoubleValue(ResultSet srcRS, int i) throws SQLException {
		Double d = srcRS.getDouble(i);
		if (srcRS.wasNull()) {
			return "null";
		}
		return d.toString();
	}

	private static String getRSLongValue(int i, ResultSet srcRS) throws SQLException {
		Long l = srcRS.getLong(i);
		if (srcRS.wasNull()) {
			return "null";
		}
		return l.toString();
	}

	/**
	 * A null string becomes an empty quoted literal, not SQL NULL.
	 */
	private static String getRSStringValue(int i, ResultSet srcRS) throws SQLException {
		String s;
		if ((s = srcRS.getString(i)) != null) {
			if (srcRS.wasNull()) {
				return "''";
			}
		} else {
			return "''";
		}
		return "'" + preparedSQLStringValue(s) + "'";
	}

	public void showMessageDialog(final JFrame parent, final String msg, final String title, final int msg_type) {
		SingletonHelper.getTrayIcon();
		SwingUtils.showMessageDialog(null, parent, msg, title, msg_type);
	}
	private static void sendProblemReport() {
		LOGGER.info("Sending Problem Report...");
	}

	public static void autoRecoverMissingDBs(final String matchOnly) {
		LOGGER.info("autoRecoverMissingDBs()--{}", Strings.shortStackTrace(10));
		SingletonHelper.getTrayIcon();
		try {
			String sDefaultDB = File.readSingleLineFileNoNull(defaultDBfile).trim().toUpperCase();
			String matchOnlyDB = matchOnly;
			// "DEFAULT", in any case, means the stored default database. If that file is empty, no
			// filter applies and all missing databases are offered.
			if (matchOnlyDB != null && matchOnlyDB.equalsIgnoreCase("DEFAULT")) {
				matchOnlyDB = sDefaultDB;
				if (matchOnlyDB.length() == 0) {
					matchOnlyDB = null;
				}
			}

			String matchOnlyPath = null;
			String matchOnlyFilename = null;
			if (matchOnlyDB != null) {
				File fmatchOnly = new File(matchOnlyDB);
				matchOnlyPath = fmatchOnly.getParent().toUpperCase();
				matchOnlyFilename = fmatchOnly.getName().toUpperCase();
			}

			String fn;
			String[] f;
			bSendProblemReport = false;
			bFileRecovered = false;

			String backupFolder = l17Path + "PREDBRBL" + File.separator;
			boolean bSkipIt;
			java.io.File file;
			ArrayList<java.io.File> v = new ArrayList<java.io.File>(20);
			// Destination folder priority is the match path, then SystemCheck.defaultDBPath, then
			// driveL, then l17Path.
			String restoreTo = l17Path;
			if (SystemCheck.defaultDBPath.length() != 0) {
				restoreTo = SystemCheck.defaultDBPath;
			} else if (SystemCheck.driveL.length() != 0) {
				restoreTo = SystemCheck.driveL + File.separator;
			}
			if (matchOnlyDB != null) {
				restoreTo = matchOnlyPath + File.separator;
			}

			java.io.File fLatest, fc;
			File fCopy;
			String[] fs;
			Date dt, dtCompare;
			int i;
			File predbrblFolder = new File(backupFolder);
			java.io.File[] files = predbrblFolder.listFiles();
			// No backup folder or an unreadable listing means there is nothing to recover.
			if (files == null) {
				return;
			}
			for (java.io.File file1 : files) {
				filename = file1.getName().toUpperCase();
				// Backup names have the form B4_OPERATION_<db> or B4_REPAIR_<db>, so after
				// splitting on underscores, element 2 is the database file name.
				if (filename.endsWith(".L17") && (filename.startsWith("B4_OPERATION_") || filename.startsWith("B4_REPAIR_"))) {
					f = Strings.pad4split(filename).split("\\_");
					Strings.trimAry(f);
					fn = f[2];
					// With a match filter, only backups of that one file name are considered.
					// Without it, every database name found is considered.
					if (fn.contains(".L17") && (matchOnlyDB == null || fn.compareTo(matchOnlyFilename) == 0)) {
						bSkipIt = false;
						// Each database name gets one entry in v, so later backups of a name
						// already chosen are skipped.
						for (Iterator<java.io.File> it = v.iterator(); it.hasNext();) {
							file = it.next();
							fs = Strings.pad4split(file.getName()).split("\\_");
							Strings.trimAry(fs);
							if (fn.equals(fs[2].toUpperCase())) {
								bSkipIt = true;
								break;
							}
						}
						if (!bSkipIt) {
							fLatest = file1;
							dt = new Date(fLatest.lastModified());
							dest = restoreTo + fn;
							// Nothing is queued when the database already exists at the
							// destination.
							if (File.safeExists(dest, false)) {
								continue;
							}
							// pick the most recent backup of the same database
							for (java.io.File file2 : files) {
								if ((fc = file2).getName().toUpperCase().endsWith(".L17") && (fc.getName().toUpperCase().startsWith("B4_OPERATION_") || fc.getName().toUpperCase().startsWith("B4_REPAIR_"))) {
									String[] f2 = Strings.pad4split(fc.getName().toUpperCase()).split("\\_");
									Strings.trimAry(f2);
									if (f2[2].compareTo(fn) == 0) {
										dtCompare = new Date(fc.lastModified());
										if (dtCompare.after(dt)) {
											fLatest = fc;
											dt = dtCompare;
										}
									}
								}
							}
							// v now holds the newest backup by modification time for this name.
							// With equal times, the one listed first wins.
							v.add(fLatest);
						}
					}
				}
			}

			for (Iterator<java.io.File> it = v.iterator(); it.hasNext();) {
				file = it.next();
				filename = file.getName().toUpperCase();
				f = Strings.pad4split(filename).split("\\_");
				Strings.trimAry(f);
				fn = f[2];
				dest = restoreTo + fn;
				// An empty ".ignore" marker beside a backup suppresses the prompt for that backup
				// on every later run.
				if (File.safeExists(backupFolder + filename + ".ignore", true)) {
					continue;
				}
				// If the stored default database ends with this file name, restore to that full
				// path instead of the folder-based destination.
				if (sDefaultDB.length() > 0 && sDefaultDB.endsWith(fn)) {
					dest = sDefaultDB;
				}
				if (File.safeExists(dest, false)) {
					continue;
				}
				fCopy = new File(file);
				Object[] options = { "Recover File", "No Thanks!", "Don't prompt me again for this file!" };

				String dateRecover = FmtUtils.getLenientDateFormatter("MM/dd/yyyy HH:mm:ss z").format(FmtUtils.toDate(fCopy.lastModified()));
				i = SwingUtils.showOptionDialog(null, null, "It appears that the following database is missing in the default \nfolder (" + fn + ").  The CROSS system can automatically recover it as of '" + dateRecover + "' for you.\nThis is generally recommended.", "Recover file?",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// A shutdown during the modal prompt abandons the remaining recoveries.
				if (Threading.isShuttingDown() || Threading.signallingRequestHandlerExit()) {
					return;
				}
				// Option indexes match JOptionPane constants: 0 (YES_OPTION) is "Recover File" and
				// 2 (CANCEL_OPTION) is "Don't prompt me again". Closing the dialog returns -1 and
				// does nothing.
				if (i == JOptionPane.YES_OPTION && new File(backupFolder + filename).copyFile(dest)) {
					bFileRecovered = true;
				}
				if (i == JOptionPane.CANCEL_OPTION) {
					try {
						new File(backupFolder + filename + ".ignore").createNewFile();
					} catch (Throwable t2) {
						;
					}
				}
			}
			// A successful recovery clears the problem-report flag.
			if (bFileRecovered) {
				bSendProblemReport = false;
			}
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
		LOGGER.info("end autoRecoverMissingDBs()");
		return;
	}

	/**
	 * Returns the saved name. Otherwise it prompts until a non-empty name is given, saves it so
	 * later calls skip the prompt, and returns null if shutdown begins first.
	 */
	public static String getMachineName() {
		SelectMachineName frame;
		String machineName = File.readSingleLineFileNoNull(fMachineName);
		if (machineName.length() == 0) {
			// keep asking until a name is entered or the application shuts down
			while (!Threading.isShuttingDown() && !Threading.signallingRequestHandlerExit()) {
				frame = new SelectMachineName();
				if ((machineName = frame.getMachineName()) != null && machineName.length() > 0) {
					File.writeToFile("Machine Name", fMachineName, machineName);
					return machineName;
				}
			}
			return null;
		}
		return machineName;
	}
    /**
     * Combines a Menu with an ActionListener so that one anonymous subclass can hold items and
     * react to events.
     */
    private abstract static class SubMenu extends Menu implements ActionListener {
        SubMenu() {}

        SubMenu(String caption) {
            super(caption);
        }
    }
    /**
     * This is an instance field, not static, because it calls launchL17WithNoDB on this helper.
     * That is why the setup methods must run on an instance.
     */
    private final ActionListener startL17MenuItemListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            L17HelperTrayIcon.this.launchL17WithNoDB();
        }
    };
        /**
         * Builds the Swing popup and shows it through a mouse adapter. The toggle items and the
         * exit, JDK and OS items are stored in static fields so later refreshes can reach them.
         */
        private void setupPopupMenuSwing(TrayIcon t) {
            JPopupMenu popup = new JPopupMenu("CROSS Library Menu...");
            if (Os.isWine()) {
                popup.setFont(getDefaultFont());
            }

            String autoOpenDB = "Open CROSS Library...";
            JMenuItem startL17withDBMenuItem = new JMenuItem(autoOpenDB);
            if (Os.isWine()) {
                // The first item is drawn in bold at 14 points. In Swing
                // this applies only under Wine.
                startL17withDBMenuItem.setFont(getDefaultFont().deriveFont(Font.BOLD, 14.0F));
            }

            setNameAndLabel(startL17withDBMenuItem, autoOpenDB);
            startL17withDBMenuItem.addActionListener(TrayIcon2.startL17withDBMenuItemListener);
            String s = "Open CROSS Library...(no default database)";
            JMenuItem startL17MenuItem = new JMenuItem(s);
            setNameAndLabel(startL17MenuItem, s);
            startL17MenuItem.addActionListener(startL17MenuItemListener);
            if (Os.isWine()) {
                startL17MenuItem.setFont(getDefaultFont());
            }

            s = "Check for Updates Now...";
            JMenuItem updateItem = new JMenuItem(s);
            setNameAndLabel(updateItem, s);
            updateItem.addActionListener(updateListener);
            s = "Coming soon: Web Cataloging Portal";
            JMenuItem webPortalMenuItem = new JMenuItem(s);
            setNameAndLabel(webPortalMenuItem, s);
            webPortalMenuItem.addActionListener(webPortalMenuItemListener);
            s = "Coming soon: Web Search Portal";
            JMenuItem webSearchPortalMenuItem = new JMenuItem(s);
            setNameAndLabel(webSearchPortalMenuItem, s);
            webSearchPortalMenuItem.addActionListener(webSearchPortalMenuItemListener);
            s = "Select Library 1.7 Replacement Reports...";
            JMenuItem replrptsItem = new JMenuItem(s);
            setNameAndLabel(replrptsItem, s);
            replrptsItem.addActionListener(replrptsListener);
            s = "Combine Subjects, Publishers, Media Types...";
            JMenuItem combineItem = new JMenuItem(s);
            setNameAndLabel(combineItem, s);
            combineItem.addActionListener(combineListener);
            s = "Unused Accession # Report... (current database)";
            JMenuItem uaccnItem = new JMenuItem(s);
            setNameAndLabel(uaccnItem, s);
            uaccnItem.addActionListener(uaccnListener);
            s = "Grant required access for Limited Windows Accounts to Library 1.7 files and folders";
            JMenuItem authorityItem = new JMenuItem(s);
            setNameAndLabel(authorityItem, s);
            authorityItem.addActionListener(authorityListener);
            s = "Capture snapshot of system...";
            JMenuItem snapshotToLog = new JMenuItem(s);
            setNameAndLabel(snapshotToLog, s);
            snapshotToLog.addActionListener(snapshotToLogListener);
            s = "Re-install Library 1.7";
            JMenuItem reinstallItem = new JMenuItem(s);
            setNameAndLabel(reinstallItem, s);
            reinstallItem.addActionListener(reinstallListener);
            s = "Clear customer information and prompt for re-entry...";
            JMenuItem clearReenterCustIDItem = new JMenuItem(s);
            setNameAndLabel(clearReenterCustIDItem, s);
            clearReenterCustIDItem.addActionListener(clearReenterCustIDListener);
            s = "Shutdown CROSS Library (including this icon)";
            JMenuItem shutdownItem = new JMenuItem(s);
            setNameAndLabel(shutdownItem, s);
            shutdownItem.addActionListener(shutdownListener);
            s = "Toggle auto-Launch at startup";
            disableAutoLaunchItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableAutoLaunchItem, s);
            ((JMenuItem)disableAutoLaunchItem).addActionListener(disableAutoLaunchListener);
            s = "Do not open default Library 1.7 database";
            disableAutoOpenDBItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableAutoOpenDBItem, s);
            ((JMenuItem)disableAutoOpenDBItem).addActionListener(disableAutoOpenDBListener);
            s = "Toggle Diagnostic Logging";
            disableLoggingItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)disableLoggingItem, s);
            ((JMenuItem)disableLoggingItem).addActionListener(disableLoggingListener);
            s = "Toggle Extended Debug Mode";
            enableDebugItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)enableDebugItem, s);
            ((JMenuItem)enableDebugItem).addActionListener(enableDebugItemListener);
            // These run after all four toggle items have been created and stored in their static
            // fields. Whichever setup method ran last decides which kind of item those fields
            // hold.
            setupEnableDisableAutoLaunchState();
            setupEnableDisableAutoOpenDBState();
            setupEnableDisableLoggingState();
            setupEnableDebugLoggingState();
            s = "Signal Library 1.7 (if Library 1.7 is \"hanging\")";
            JMenuItem hangingItem = new JMenuItem(s);
            setNameAndLabel(hangingItem, s);
            hangingItem.addActionListener(hangingListener);
            s = "Silence popups for this session";
            silenceItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)silenceItem, s);
            ((JMenuItem)silenceItem).addActionListener(silenceListener);
            s = getJDKInfo();
            jdkInfoItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)jdkInfoItem, s);
            ((JMenuItem)jdkInfoItem).addActionListener(jdkInfoListener);
            s = getExitItemTitle();
            exitItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)exitItem, s);
            ((JMenuItem)exitItem).addActionListener(exitListener);
            s = getOsDetailsTitle();
            osDetailsItem = new JMenuItem(s);
            setNameAndLabel((JMenuItem)osDetailsItem, s);
            ((JMenuItem)osDetailsItem).addActionListener(osDetailsListener);
            s = "Admin";
            JMenu adminMenu = new JMenu(s);
            setNameAndLabel(adminMenu, s);
            s = "Advanced";
            JMenu advancedMenu = new JMenu(s);
            setNameAndLabel(advancedMenu, s);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(authorityItem);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(reinstallItem);
            advancedMenu.add(new JSeparator());
            advancedMenu.add(snapshotToLog);
            advancedMenu.add(new JSeparator());
            advancedMenu.add((JMenuItem)disableLoggingItem);
            advancedMenu.add((JMenuItem)enableDebugItem);
            advancedMenu.add(new JSeparator());
            // Under Wine the Advanced submenu is still built with all its items, but it is never
            // attached to adminMenu. The customer-reset item is left out of it.
            if (!Os.isWine()) {
                advancedMenu.add(clearReenterCustIDItem);
            }

            // Each Wine check around a separator matches the item it precedes. Under Wine, neither
            // the separator nor the hidden item is added, so no separators end up side by side.
            if (!Os.isWine()) {
                adminMenu.add(new JSeparator());
            }

            if (!Os.isWine()) {
                adminMenu.add(advancedMenu);
            }

            adminMenu.add(new JSeparator());
            adminMenu.add(replrptsItem);
            adminMenu.add(new JSeparator());
            adminMenu.add(combineItem);
            adminMenu.add(new JSeparator());
            // Under Wine the auto-launch toggle is created and its state is set up, but it never
            // appears in any menu.
            if (!Os.isWine()) {
                adminMenu.add((JMenuItem)disableAutoLaunchItem);
            }

            adminMenu.add((JMenuItem)disableAutoOpenDBItem);
            adminMenu.add(new JSeparator());
            adminMenu.add(hangingItem);
            if (!Os.isWine()) {
                adminMenu.add(new JSeparator());
            }

            if (!Os.isWine()) {
                adminMenu.add(shutdownItem);
            }

            // The layout is the same as in the AWT version: the two open items first, then the
            // report, Admin, shutdown, silence, update and info groups.
            popup.add(startL17withDBMenuItem);
            popup.add(startL17MenuItem);
            popup.add(new JSeparator());
            popup.add(uaccnItem);
            popup.add(new JSeparator());
            popup.add(adminMenu);
            if (!Os.isWine()) {
                popup.add(new JSeparator());
            }

            // Adding shutdownItem here moves it out of adminMenu, because a Swing component has
            // only one parent. When not under Wine, it ends up only in the top-level popup.
            if (!Os.isWine()) {
                popup.add(shutdownItem);
            }

            popup.add(new JSeparator());
            popup.add((JMenuItem)silenceItem);
            popup.add(new JSeparator());
            popup.add(updateItem);
            popup.add(new JSeparator());
            popup.add((JMenuItem)osDetailsItem);
            popup.add((JMenuItem)jdkInfoItem);
            // exitItem is last in the popup even though it is created before osDetailsItem. Only
            // the order of the add calls decides the menu layout.
            popup.add((JMenuItem)exitItem);
            // TrayIcon.setPopupMenu accepts only an AWT PopupMenu. The Swing popup reaches the
            // icon solely through this mouse adapter, registered as a listener below.
            JPopupMenuMouseAdapter jPopupMenuMouseAdapter = new JPopupMenuMouseAdapter(popup);
            // Refresh the toggle states and exit title each time the menu is shown.
            jPopupMenuMouseAdapter.registerHandler(new Runnable() {
                @Override
                public void run() {
                    // Only three toggles are refreshed when the menu opens. The debug-mode state
                    // is set once, while the menu is built.
                    L17HelperTrayIcon.setupEnableDisableAutoLaunchState();
                    L17HelperTrayIcon.setupEnableDisableAutoOpenDBState();
                    L17HelperTrayIcon.setupEnableDisableLoggingState();
                    ((JMenuItem)L17HelperTrayIcon.exitItem).setText(L17HelperTrayIcon.getExitItemTitle());
                }
            });
            t.addMouseListener(jPopupMenuMouseAdapter);
            // The tooltip quotes autoOpenDB, so it always names the label of the first popup item.
            t.setToolTip("Ready to start?  Click here, then select the first item: '" + autoOpenDB + "'");
        }

        /**
         * Builds the AWT popup with the same layout as the Swing version. It overwrites the same
         * static item fields with AWT MenuItem objects.
         */
        private void setupPopupMenuAWT(TrayIcon t) {
            PopupMenu popup = new PopupMenu("CROSS Library Menu...");
            if (Os.isWine()) {
                popup.setFont(getDefaultFont());
            }

            String autoOpenDB = "Open CROSS Library...";
            MenuItem startL17withDBMenuItem = new MenuItem(autoOpenDB);
            // In the AWT menu the bold 14-point font and the default font on the second item are
            // always set, whether or not the program runs under Wine.
            startL17withDBMenuItem.setFont(getDefaultFont().deriveFont(Font.BOLD, 14.0F));
            setNameAndLabel(startL17withDBMenuItem, autoOpenDB);
            startL17withDBMenuItem.addActionListener(TrayIcon2.startL17withDBMenuItemListener);
            String s = "Open CROSS Library...(no default database)";
            MenuItem startL17MenuItem = new MenuItem(s);
            setNameAndLabel(startL17MenuItem, s);
            startL17MenuItem.addActionListener(startL17MenuItemListener);
            startL17MenuItem.setFont(getDefaultFont());
            s = "Check for Updates Now...";
            MenuItem updateItem = new MenuItem(s);
            setNameAndLabel(updateItem, s);
            updateItem.addActionListener(updateListener);
            s = "Coming soon: Web Cataloging Portal";
            MenuItem webPortalMenuItem = new MenuItem(s);
            setNameAndLabel(webPortalMenuItem, s);
            webPortalMenuItem.addActionListener(webPortalMenuItemListener);
            s = "Coming soon: Web Search Portal";
            MenuItem webSearchPortalMenuItem = new MenuItem(s);
            setNameAndLabel(webSearchPortalMenuItem, s);
            webSearchPortalMenuItem.addActionListener(webSearchPortalMenuItemListener);
            s = "Select Library 1.7 Replacement Reports...";
            MenuItem replrptsItem = new MenuItem(s);
            setNameAndLabel(replrptsItem, s);
            replrptsItem.addActionListener(replrptsListener);
            s = "Combine Subjects, Publishers, Media Types...";
            MenuItem combineItem = new MenuItem(s);
            setNameAndLabel(combineItem, s);
            combineItem.addActionListener(combineListener);
            s = "Unused Accession # Report... (current database)";
            MenuItem uaccnItem = new MenuItem(s);
            setNameAndLabel(uaccnItem, s);
            uaccnItem.addActionListener(uaccnListener);
            s = "Grant required access for Limited Windows Accounts to Library 1.7 files and folders";
            MenuItem authorityItem = new MenuItem(s);
            setNameAndLabel(authorityItem, s);
            authorityItem.addActionListener(authorityListener);
            s = "Capture snapshot of system...";
            MenuItem snapshotToLog = new MenuItem(s);
            setNameAndLabel(snapshotToLog, s);
            snapshotToLog.addActionListener(snapshotToLogListener);
            s = "Re-install Library 1.7";
            MenuItem reinstallItem = new MenuItem(s);
            setNameAndLabel(reinstallItem, s);
            reinstallItem.addActionListener(reinstallListener);
            s = "Clear customer information and prompt for re-entry...";
            MenuItem clearReenterCustIDItem = new MenuItem(s);
            setNameAndLabel(clearReenterCustIDItem, s);
            clearReenterCustIDItem.addActionListener(clearReenterCustIDListener);
            s = "Shutdown CROSS Library (including this icon)";
            MenuItem shutdownItem = new MenuItem(s);
            setNameAndLabel(shutdownItem, s);
            shutdownItem.addActionListener(shutdownListener);
            s = "Toggle auto-Launch at startup";
            disableAutoLaunchItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableAutoLaunchItem, s);
            ((MenuItem)disableAutoLaunchItem).addActionListener(disableAutoLaunchListener);
            s = "Do not open default Library 1.7 database";
            disableAutoOpenDBItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableAutoOpenDBItem, s);
            ((MenuItem)disableAutoOpenDBItem).addActionListener(disableAutoOpenDBListener);
            s = "Toggle Diagnostic Logging";
            disableLoggingItem = new MenuItem(s);
            setNameAndLabel((MenuItem)disableLoggingItem, s);
            ((MenuItem)disableLoggingItem).addActionListener(disableLoggingListener);
            s = "Toggle Extended Debug Mode";
            enableDebugItem = new MenuItem(s);
            setNameAndLabel((MenuItem)enableDebugItem, s);
            ((MenuItem)enableDebugItem).addActionListener(enableDebugItemListener);
            // These run after the four toggle items have been created and stored in their static
            // fields, just as in the Swing setup.
            setupEnableDisableAutoLaunchState();
            setupEnableDisableAutoOpenDBState();
            setupEnableDisableLoggingState();
            setupEnableDebugLoggingState();
            s = "Signal Library 1.7 (if Library 1.7 is \"hanging\")";
            MenuItem hangingItem = new MenuItem(s);
            setNameAndLabel(hangingItem, s);
            hangingItem.addActionListener(hangingListener);
            s = "Silence popups for this session";
            silenceItem = new MenuItem(s);
            setNameAndLabel((MenuItem)silenceItem, s);
            ((MenuItem)silenceItem).addActionListener(silenceListener);
            s = getExitItemTitle();
            exitItem = new MenuItem(s);
            setNameAndLabel((MenuItem)exitItem, s);
            ((MenuItem)exitItem).addActionListener(exitListener);
            s = getJDKInfo();
            jdkInfoItem = new MenuItem(s);
            setNameAndLabel((MenuItem)jdkInfoItem, s);
            ((MenuItem)jdkInfoItem).addActionListener(jdkInfoListener);
            s = getOsDetailsTitle();
            osDetailsItem = new MenuItem(s);
            setNameAndLabel((MenuItem)osDetailsItem, s);
            ((MenuItem)osDetailsItem).addActionListener(osDetailsListener);
            s = "Admin";
            // An anonymous SubMenu is both the Admin menu and an ActionListener, so the refresh
            // runs on the menu that holds the items.
            SubMenu adminMenu = new SubMenu(s) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A null event does nothing. Otherwise the toggle states and the exit label
                    // are refreshed before the event is passed on through processActionEvent.
                    if (e != null) {
                        L17HelperTrayIcon.setupEnableDisableAutoLaunchState();
                        L17HelperTrayIcon.setupEnableDisableAutoOpenDBState();
                        L17HelperTrayIcon.setupEnableDisableLoggingState();
                        ((MenuItem)L17HelperTrayIcon.exitItem).setLabel(L17HelperTrayIcon.getExitItemTitle());
                        super.processActionEvent(e);
                    }
                }
            };
            setNameAndLabel(adminMenu, s);
            s = "Advanced";
            Menu advancedMenu = new Menu(s);
            setNameAndLabel(advancedMenu, s);
            // A "-" label makes AWT insert a separator. It plays the same role as the JSeparator
            // instances in the Swing menu.
            advancedMenu.add("-");
            advancedMenu.add(authorityItem);
            advancedMenu.add("-");
            advancedMenu.add(reinstallItem);
            advancedMenu.add("-");
            advancedMenu.add(snapshotToLog);
            advancedMenu.add("-");
            advancedMenu.add((MenuItem)disableLoggingItem);
            advancedMenu.add((MenuItem)enableDebugItem);
            advancedMenu.add("-");
            if (!Os.isWine()) {
                advancedMenu.add(clearReenterCustIDItem);
            }

            // The same Wine rules as in the Swing menu apply here. The separator and the Advanced
            // submenu are added together, so Wine users see neither.
            if (!Os.isWine()) {
                adminMenu.add("-");
            }

            if (!Os.isWine()) {
                adminMenu.add(advancedMenu);
            }

            adminMenu.add("-");
            adminMenu.add(replrptsItem);
            adminMenu.add("-");
            adminMenu.add(combineItem);
            adminMenu.add("-");
            if (!Os.isWine()) {
                adminMenu.add((MenuItem)disableAutoLaunchItem);
            }

            adminMenu.add((MenuItem)disableAutoOpenDBItem);
            adminMenu.add("-");
            adminMenu.add(hangingItem);
            if (!Os.isWine()) {
                adminMenu.add("-");
            }

            if (!Os.isWine()) {
                adminMenu.add(shutdownItem);
            }

            popup.add(startL17withDBMenuItem);
            popup.add(startL17MenuItem);
            popup.add("-");
            popup.add(uaccnItem);
            popup.add("-");
            popup.add(adminMenu);
            if (!Os.isWine()) {
                popup.add("-");
            }

            // Adding shutdownItem here moves it out of adminMenu, because an AWT MenuItem has only
            // one parent. When not under Wine, it ends up only in the top-level popup.
            if (!Os.isWine()) {
                popup.add(shutdownItem);
            }

            popup.add("-");
            popup.add((MenuItem)silenceItem);
            popup.add("-");
            popup.add(updateItem);
            popup.add("-");
            popup.add((MenuItem)osDetailsItem);
            popup.add((MenuItem)jdkInfoItem);
            popup.add((MenuItem)exitItem);
            // Unlike the Swing version, the menu is attached directly to the icon. The only
            // refresh hook is adminMenu's actionPerformed.
            t.setPopupMenu(popup);
            t.setToolTip("Ready to start?  Click here, then select the first item: '" + autoOpenDB + "'");
        }
}
