package CROSS.L17.utilities2;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.AppClient;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.nativelibs.NativeLib;
import CROSS.os.filesystem.File;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import javax.swing.JMenuItem;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon
{
	static final Logger LOGGER = LogInit.getLogger();


	//@formatter:off
	private static final File fCLUpdater = new File("C:\\CROSSUPD\\CL_UPDATE.exe");
	private static final File fCLDropIn = new File("C:\\CROSSUPD\\CL_DROPIN.exe");
	private static final File fCLInstall = new File("C:\\CROSSUPD\\CL_INSTALL.exe");
	private static final File fInstaller = new File("C:\\CROSSUPD\\WORK\\InstallOnline.exe");
	public static HashMap<String, String> mSeqUpdates = new HashMap<String, String>();
    //@formatter:on

	private static final File defaultDBfile;
	private static String codeVersion;
	static Object disableAutoLaunchItem;
	static Object disableAutoOpenDBItem;
	static Object disableLoggingItem;
	static Object enableDebugItem;

	public void setupPopupMenu(TrayIcon t, boolean swing)
	{
		// The menu is built only once; later calls leave an existing popup unchanged.
		if (t.getPopupMenu() != null)
			return;
		LOGGER.debug("L17HelperTrayIcon --Setting up popup menu...--{}", Strings.shortStackTrace(12));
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
		return osName + " " + (Os.is64BitWindows() ? "(64-bit)" : "(Legacy 32-bit)");
	}

	private static void setupEnableDisableAutoLaunchState()
	{
		// Any item that is not a Swing JMenuItem is taken to be an AWT MenuItem. The marker file
		// means auto-launch is currently off, so the item then offers to enable it.
		if (disableAutoLaunchItem instanceof JMenuItem)
		{
			JMenuItem t1 = (JMenuItem) disableAutoLaunchItem;
			if (File.safeExists("C:\\cross_jv\\noautoopen.txt", true))
				t1.setText("Enable auto-launch of Library 1.7 at startup");
			else
				t1.setText("Disable auto-launch of Library 1.7 at startup");
		}
		else
		{
			MenuItem t2 = (MenuItem) disableAutoLaunchItem;
			if (File.safeExists("C:\\cross_jv\\noautoopen.txt", true))
				t2.setLabel("Enable auto-launch of Library 1.7 at startup");
			else
				t2.setLabel("Disable auto-launch of Library 1.7 at startup");
		}
	}

	private static void setupEnableDisableAutoOpenDBState()
	{

		if (disableAutoOpenDBItem instanceof JMenuItem)
		{
			JMenuItem t1 = (JMenuItem) disableAutoOpenDBItem;
			// The item reflects whether the default-database file exists, not what it contains.
			if (File.safeExists(defaultDBfile, true))
				t1.setText("Disable auto-open of default database when Library 1.7 starts");
			else
				t1.setText("Default Library 1.7 database NOT defined...");
		}
		else
		{
			MenuItem t1 = (MenuItem) disableAutoOpenDBItem;
			if (File.safeExists(defaultDBfile, true))
				t1.setLabel("Disable auto-open of default database when Library 1.7 starts");
			else
				t1.setLabel("Default Library 1.7 database NOT defined...");
		}
	}

	private static void setupEnableDisableLoggingState()
	{
		if (disableLoggingItem instanceof JMenuItem)
		{
			JMenuItem t1 = (JMenuItem) disableLoggingItem;
			// The nologging.txt marker means logging is currently off, so the item then offers to
			// enable it.
			if (!File.safeExists("C:\\cross_jv\\nologging.txt", true))
				t1.setLabel("Disable Diagnostic Logging (not recommended");
			else
				t1.setLabel("Enable Diagnostic Logging (RECOMMENDED)");
		}
		else
		{
			MenuItem t1 = (MenuItem) disableLoggingItem;
			if (!File.safeExists("C:\\cross_jv\\nologging.txt", true))
				t1.setLabel("Disable Diagnostic Logging (not recommended");
			else
				t1.setLabel("Enable Diagnostic Logging (RECOMMENDED)");
		}
	}

	private static void setupEnableDebugLoggingState()
	{
		if (enableDebugItem instanceof JMenuItem)
		{
			JMenuItem t = (JMenuItem) enableDebugItem;
			if (!AppClient.getApp().isDebuggingEnabled())
				t.setText("Enable Extended Debug Detail (for Diagnostic Logging)");
			else
				t.setText("Disable Extended Debug Detail (NORMAL Mode)");
		}
		else
		{
			MenuItem t = (MenuItem) enableDebugItem;
			if (!AppClient.getApp().isDebuggingEnabled())
				t.setLabel("Enable Extended Debug Detail (for Diagnostic Logging)");
			else
				t.setLabel("Disable Extended Debug Detail (NORMAL Mode)");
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
		String dbPathOpen = null;
		// Running clients are shut down first so that the update below does not run against an
		// open Library 1.7.
		dbPathOpen = SingletonHelper.getL17Helper().shutdownClients();
		cancelL17(false, false, true);
		File.safeDelete("C:\\CROSSUPD\\args.txt");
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

	private static void doDeployment(File fTODO, String key)
	{
		LOGGER.info("doDeployment {}", fTODO.getPath());
		// The queued step is cleared before the existence checks, so it is dropped even when its
		// executable is missing. A file matching none of the fixed paths gets only this cleanup.
		cleanupStep(key, fTODO);
		if (fTODO.equals(fInstaller) && fInstaller.safeExists(false))
		{
			updateCI(fInstaller, "INSTALL");
			return;
		}
		if (fTODO.equals(fCLUpdater) && fCLUpdater.safeExists(false))
		{
			updateCL(fCLUpdater);
			return;
		}
		if (fTODO.equals(fCLDropIn))
		{
			updateDROPIN(fCLUpdater);
			return;
		}
		if (fTODO.equals(fCLInstall) && fCLInstall.safeExists(false))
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

	private final ActionListener startL17MenuItemListener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			launchL17WithNoDB();
		}
	};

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
}
