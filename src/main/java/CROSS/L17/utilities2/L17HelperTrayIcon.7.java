package CROSS.L17.utilities2;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Globals2;
import CROSS.global.NullSecurityManager;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App;
import CROSS.global.app.AppClient;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IElevateCaller;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import client.interf.IL17Helper;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import java2.awt2.TrayIcon2;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

	static final Logger LOGGER = LogInit.getLogger();

	private static final File fInstaller = new File("C:\\CROSSUPD\\WORK\\InstallOnline.exe");

	private volatile static JFrame frmMain;
	private volatile static boolean running;
	private volatile static boolean installing;
	private volatile static JLabel l;
	private volatile static Boolean bSubTaskResult;
	private volatile static boolean isCheckingForUpdates;
	private volatile static boolean updatesReadyToDownload;
	private volatile static ArrayList<String> systemMessages;
	private volatile static ArrayList<String> softwareUpdates;
	private final static File defaultDBfile;
	private final static Object oLockIOps;
	private final static Object oLockShutdown;
	protected volatile static ReplacementReports frameRR;
	private volatile static ProgressMonitor progressMonitor;
	private static int iProgress;
	static Object silenceItem;
	private static IElevateCaller ec;

	public static final class ec implements IElevateCaller {
		@Override
		public void startingElevatedTaskRunner() {
			// Shown before elevation so the user expects the privilege prompt.
			displayTrayIconMsg("Elevating privileges...",
					"The CROSS Library Helper is elevating privileges needed for this operation.\n\n" +
							"You must \"Allow\" the operation if prompted.",
					TrayIcon.MessageType.INFO);
		}

		@Override
		public void afterElevatedStarter() {
			// Pauses two seconds after the elevated starter has launched.
			Threading.mesleep(2000, false, false);
		}
	}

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

	private static final ActionListener sendProblemReportListener;
	private static final ActionListener clearReenterCustIDListener;
	private static final ActionListener snapshotToLogListener;
	private static final ActionListener exitListener;
	private static final ActionListener osDetailsListener;
	private static final ActionListener jdkInfoListener;
	private static final ActionListener updateListener;
	private volatile static boolean isInUpdateMode = false;
	private static final ActionListener reinstallListener; // Re-install
	private static final ActionListener replrptsListener;
	private static final ActionListener combineListener;
	private static final ActionListener uaccnListener;
	private static final Runnable runProgressMonitorTick;
	private static final Runnable runProgressMonitorClose;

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
		l = new JLabel();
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

		ec = new ec();

		// Executors are set up first, and the update check runs as a submitted task rather than on
		// the event thread.
		updateListener = (ActionListener) e -> {
			Threading.setupExecutors();
			Threading.submitTask(() -> {
				scheduledUpdates(true);
			});
		};

		exitListener = (ActionListener) e -> {
		};

		osDetailsListener = (ActionListener) e -> {
		};
		jdkInfoListener = (ActionListener) e -> {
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

		webSearchPortalMenuItemListener = (ActionListener) e -> {

			try {
				SystemCheck.getCustIDandLicName(frmMain);
				String uuid = "";
				java.lang.Runtime.getRuntime().exec("https://portal.example/webSearchPortal/" + uuid + "/");
			} catch (IOException e2) {
				LOGGER.warn("Error during re-open...", e2);
			}
		};

		webPortalMenuItemListener = (ActionListener) e -> {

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
					JMenuItem t = (JMenuItem) silenceItem;
					if (t.getLabel().contains("Silence")) {
						SingletonHelper.getTrayIcon().hideAllMessages();
						t.setText("Re-enable popups for this session");
					} else {
						SingletonHelper.getTrayIcon().showAllMessages();
						t.setText("Silence popups for this session");
					}
				} else {
					MenuItem t = (MenuItem) silenceItem;
					if (t.getLabel().contains("Silence")) {
						SingletonHelper.getTrayIcon().hideAllMessages();
						t.setLabel("Re-enable popups for this session");
					} else {
						SingletonHelper.getTrayIcon().showAllMessages();
						t.setLabel("Silence popups for this session");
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
		reopenListener = (ActionListener) e -> {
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

		authorityListener = (ActionListener) e -> {
			LOGGER.info("Granting authority to selected users...");
			LOGGER.debug("Current User Account: {}", Globals.getUserName());
			Os.elevate(
					new String[]{"RMI", "GRANTAUTHORITY", "PROMPT"},
					ec, true, -1);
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
						ec, true, -1);
			}
		};
		snapshotToLogListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String serverInstanceID = "";
				serverInstanceID = SingletonHelper.getL17Helper().getInstanceID();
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
						AppClient.getMyInstanceID()}, ec, false, -1);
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
				ec, true, -1);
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
}
