package CROSS.L17.utilities2;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.SignalHandledCaller;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.app.AppClient;
import CROSS.global.classloaders.ClassLoading;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import client.BasicClientProtocol;

import com.cross.rest.GZIPReaderInterceptor;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import java2.awt2.TrayIcon2;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {



    static final Logger LOGGER = LogInit.getLogger();

    private static final File fCLDropIn = new File("C:\\CROSSUPD\\CL_DROPIN.exe");
    private static final File fCLInstall = new File("C:\\CROSSUPD\\CL_INSTALL.exe");

    private static final File fPutIconInTray = new File("C:\\CROSS_JV\\UTIL\\PutIconInTray.exe");

    public static final File fArgs = new File("C:\\CROSSUPD\\args.txt");

    public static ScheduledFuture sfUpdatesCheck = null;

    private volatile static boolean running;

    private static DeadlockFinder2 df;

    private volatile static boolean installing;

    private static final File defaultDBfile;

    private static int iProgress;

    private static String codeVersion;
    private static Thread tShutDownHook;

    private static Connection connection;
    private static Connection connectionTo;
    private static Statement statement;
    private static Statement statementTo;
    private static String l17Path;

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
        } finally {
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
            try {
                App0.terminateCROSSLibraryInstancesExcludingMyElevator("");
                cancelL17(false,false,false);
                cancelL17(false,false,false);
            } catch (Throwable e) {
                LOGGER.error("Update error--in shutdown processing!", e);
            }
        } finally {
        }

        try {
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
        } finally {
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
        } finally {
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

                if (df != null) {
                    df.reActivateLog(true);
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

        if (df != null) {
            df.reActivateLog(true);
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
                File.writeToFile("Response to Library 1.7 Client", new File("C:\\CROSSUPD\\RESPONSE.TXT"), "FAILURE");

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

        Client client1 = ClientBuilder.newClient(config);

        WebTarget target1 = client1.target("https://" + host + "/CROSS/rest/L17").queryParam("r", String.valueOf(SingletonHelper.getRandom().nextLong())).path(reqType);
        LOGGER.info("server request: " + target1.getUri().toURL().toExternalForm());

        long timeStart = 0;
        long timeStop = 0;

        LOGGER.info("debug (1)");

        Invocation.Builder inv2 = target1.request(MediaType.MULTIPART_FORM_DATA_TYPE).accept("*/*").
                header("Connection", "keep-alive").
                header("DOWNLOAD_ID", downloadID).
                cacheControl(BasicClientProtocol.cc_none).
                property(ClientProperties.FOLLOW_REDIRECTS, Boolean.TRUE);

        LOGGER.info("debug (2)");

        System.gc();
        Response response = null;
        long sentAt = 0;

        timeStart = System.currentTimeMillis();

        inv2 = inv2.header("timeOfCall", Long.toString(timeStart));

        response = inv2.post(Entity.entity("", "*/*"));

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
        Response responseD = null;
        try {
            responseD = doDirectRestRequest("downloads.vendor.example", "download", downloadID);
        } catch (MalformedURLException e) {
            LOGGER.error("Error in download", e);
        }
        if (responseD != null) {
            int status = responseD.getStatus();
            if (status != 200) {
                LOGGER.error("Error--dumping request: {}", status);
            } else {
                Date dteLastModified = responseD.getLastModified();

                InputStream stream = responseD.readEntity(InputStream.class);

                File.writeToFile(null, fDownload, stream,
                        dteLastModified.getTime());
            }
        }
    }
}
