package CROSS.L17.utilities2;

import CROSS.L17.utilities.SystemCheck;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.FmtUtils;
import CROSS.global.SQLLib;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.swing.DeadlockFinder;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {
	final static Logger LOGGER = LogInit.getLogger();

	private final static CROSS.os.filesystem.File fMachineName = new CROSS.os.filesystem.File("C:\\CROSS_JV\\machineName.txt");

	private final static CROSS.os.filesystem.File defaultDBfile;
	private static String l17Path;

	private final static ActionListener snapshotToLogListener;

	static volatile String filename;
	static volatile boolean bSendProblemReport;
	static volatile boolean bFileRecovered;
	static volatile String dest;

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
			if ((rs = stmtTo.executeQuery("SELECT [Accession#] FROM [LIBRARY RECORDS] WHERE [Accession#] => " + remapAccnNbr + ";")).next()) {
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

	private static class DeadlockFinder2 extends DeadlockFinder {
		DeadlockFinder2() {
			super();
		}

		/**
		 * Logs a snapshot through the shared listener whenever the deadlock finder traces.
		 */
		@Override
		public boolean customTracing() {
			L17HelperTrayIcon.snapshotToLogListener.actionPerformed(null);
			return true;
		}
	}

	private static void sendProblemReport() {
		LOGGER.info("Sending Problem Report...");
	}

	public static void autoRecoverMissingDBs(final String matchOnly) {
		LOGGER.info("autoRecoverMissingDBs()--{}", Strings.shortStackTrace(10));
		SingletonHelper.getTrayIcon();
		try {
			String sDefaultDB = File.readSingleLineFileNoNull(defaultDBfile).trim().toUpperCase();
			String matchOnly2 = matchOnly;
			// "DEFAULT", in any case, means the stored default database. If that file is empty, no
			// filter applies and all missing databases are offered.
			if (matchOnly2 != null && matchOnly2.equalsIgnoreCase("DEFAULT")) {
				matchOnly2 = sDefaultDB;
				if (matchOnly2.length() == 0) {
					matchOnly2 = null;
				}
			}

			String matchOnlyPath = null;
			String matchOnlyFilename = null;
			if (matchOnly2 != null) {
				File fmatchOnly = new File(matchOnly2);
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
			if (matchOnly2 != null) {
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
					if (fn.contains(".L17") && (matchOnly2 == null || fn.compareTo(matchOnlyFilename) == 0)) {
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
				String fnCopy = fn;
				fCopy = new File(file);
				Object[] options = { "Recover File", "No Thanks!", "Don't prompt me again for this file!" };

				String dateRecover = "??";
				dateRecover = FmtUtils.getLenientDateFormatter("MM/dd/yyyy HH:mm:ss z").format(FmtUtils.toDate(fCopy.lastModified()));
				i = SwingUtils.showOptionDialog(null, null, "It appears that the following database is missing in the default \nfolder (" + fnCopy + ").  The CROSS system can automatically recover it as of '" + dateRecover + "' for you.\nThis is generally recommended.", "Recover file?",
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
}
