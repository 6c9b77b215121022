package CROSS.L17.utilities2;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import client.RequiredOperationClientProtocol;
import client.interf.ISystemCheck;
import java.awt.Menu;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ProgressMonitor;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {
	/**
	 * The logger.
	 */
	static final Logger LOGGER;

	/**
	 * Caches any executor tasks needed for updates.
	 */
	public static ScheduledFuture sfUpdatesCheck;

	/**
	 * the file path.
	 */
	private static String l17Path;

	/**
	 * window this class uses. Could be dialog box or window.
	 */
	private static volatile JFrame frmMain;

	/**
	 * for selecting backup settings.
	 */
	private static SelectRestoreOption restoreOptionsWindow;

	/**
	 * name of the operation currently running.
	 */
	private static volatile String currentOperation;

	/**
	 * status label shown in the main window.
	 */
	private static volatile JLabel l;

	/**
	 * lock serializing the database operations.
	 */
	private static final Object oLockIOps;


	/**
	 * the l17ProgressMonitor.
	 */
	private static volatile ProgressMonitor progressMonitor;


	/**
	 * the progress monitor value.
	 */
	private static int iProgress;

	/**
	 * Static Initializer.
	 */
	static {
		sfUpdatesCheck = null;
		LOGGER = LogInit.getLogger();
		oLockIOps = new Object();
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
					frmMain.remove(l);
					l.setText("Please Wait...\nDoing " + currentOperation);
					frmMain.add(l);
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
						frmMain.remove(l);
						l.setText("Please Wait...\nDoing " + currentOperation);
						l.setFont(frmMain.getFont());
						frmMain.add(l);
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
					try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + workFile.replace("\\\\", "/")); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT [Item System Code] FROM [Library Records]")) {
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
				try {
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
						if (yearAgo.after(new Date(File.lastModified(backup)))) {
							// older than a year
							File.safeDelete(backup);
						}
					}
				} finally {
					// The file lock is released here, after the backup name is chosen and old
					// backups are pruned. The copies and the delete below run without it.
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
				// no copy is made when restoring a backup
				if (op != IL17TrayIcon.operations.OP_IRESTORE && !new File(dbpath).copyFile(workFile)) {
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
			}
		} catch (final Throwable tx) {
			LOGGER.error("", tx);
			return null;
		}
	   }
	}

	/**
	 * Base for submenus that handle their own actions.
	 */
	private abstract static class SubMenu extends Menu implements ActionListener {
			SubMenu() {
			}

			SubMenu(final String caption) {
				super(caption);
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

}
