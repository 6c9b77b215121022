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
import client.BasicClientProtocol;
import client.RequiredOperationClientProtocol;
import client.interf.ISystemCheck;
import java.awt.TrayIcon;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Shares static connection, statement and progress-monitor state across every operation, so only
 * one database operation can use them at a time.
 */
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

	static final Logger LOGGER = LogInit.getLogger();
	private static final File fMachineName = new File("C:\\CROSS_JV\\machineName.txt");

	private static volatile JFrame frmMain;
	private static volatile String currentOperation;
	private static volatile JLabel l;
	private static volatile ProgressMonitor progressMonitor;

	private static Connection connection;
	private static Connection connectionTo;

	private static Statement statement;
	private static Statement statementTo;

	private static String l17Path;
	
	private static final Runnable runProgressMonitorTick;
	private static final Runnable runProgressMonitorClose;
	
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
			frmMain.remove(l);
			l.setText("Please Wait...\nDoing " + currentOperation);
			frmMain.add(l);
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
					}
				}
				return false;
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

					CROSSHttpResponse ret1 = SystemCheck.getContext().postRequest(req, p, frmMain, true, null, false, true);
					Response ret = ret1.response;

					if ( ret == null ) {
						return false;
					}
					else{
						if (ret.getStatus() > 299 || ret.getStatus() < 200) {
							return false;
						}
						tickProgress();

						byte[] data = null;
						FormDataBodyPart pData = (FormDataBodyPart) ret1.mbp.get("DATA");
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

				// Holds the machine-name string and hides the static file field of the same name
				// inside this block.
				final String fMachineName = machineName;
				final File ffDbSource = fDbSource;
				
				L17HelperTrayIcon.displayTrayIconMsg("Library 1.7 Backup received...", "A backup copy of " + ffDbSource.getPath() + " has been received on the Example Internet Backup System \nfrom " + fMachineName + " and is now the LATEST_BACKUP...", TrayIcon.MessageType.INFO);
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
					Response rPrepare = null;

					rPrepare = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", fDbSource, true);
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

					CROSSHttpResponse ret1 = SystemCheck.getContext(null).postRequest(req, p, null, false, null, false, true);
					Response ret = ret1.response;
					int iRetCode = ret.getStatus();

					// A 401 will not clear on retry, so it skips the remaining attempts and goes
					// to the failure message.
					if ( iRetCode == 401 ) {
						SwingUtils.showMessageDialog(null, frmMain, "Your customer information does not match what we have on our system.  \n\nPlease call Example Vendor, LLC at 1-800-555-0100 to verify and correct this situation.", "Customer Information is Incorrect", JOptionPane.ERROR_MESSAGE);
						break;
					}
					else if (iRetCode > 399 && iRetCode < 500) {
						LOGGER.debug("***>  UPLOAD ERROR or other validation failure!  Data possibly corrupted during transit to server--retrying: {} --{}", ret.getStatus(), Strings.shortStackTrace(10));
						Thread.sleep(30000);
					}
					else if (iRetCode > 299 || iRetCode < 200) {
						LOGGER.debug("ERROR!  Server call failed! -- Server-side error: {} --{}", ret.getStatus(), Strings.shortStackTrace(10));
					}
					else {
						data = null;
						System.gc();
						FormDataBodyPart rebuiltDb = (FormDataBodyPart) ret1.mbp.get("DATA");
						ret1 = null;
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
	 * copyRecords.
	 */
	private static final void copyRecordsImport(IShutdownProc this1, final String inQuery, final String tableTo, final String dbFileName, final String userFilename, 
			final ProgressMonitor progressMonitor, final String filenameBackup, final String[] excludes, final String refTableName, boolean enUsLocale, boolean toV4
			) {
		copyRecords( this1, inQuery, tableTo, dbFileName, userFilename, progressMonitor, filenameBackup, operations.OP_IMPORT, excludes, refTableName, enUsLocale, toV4 );
	}

	/**
	 * Fixes the operation to export; there is no exclude list and no reference table.
	 */
	private static final void copyRecordsExport(IShutdownProc this1, final String inQuery, final String tableTo, final String dbFileName, final String userFilename, 
			final ProgressMonitor progressMonitor, final String filenameBackup, boolean enUsLocale, boolean toV4
			) {
		copyRecords( this1, inQuery, tableTo, dbFileName, userFilename, progressMonitor, filenameBackup, operations.OP_EXPORT, null, null, enUsLocale, toV4 );
	}

	/**
	 * Maps a column type name to a code. Matching is exact and case-sensitive. Any name not
	 * listed, such as "varchar", is logged and gives 0, so callers must treat 0 as invalid.
	 */
	private static int xlateColType( String ct ) {
		if ( ct.compareTo("VARCHAR") == 0 ) {
			return 2; 
		}
		else if ( ct.compareTo("LONGVARCHAR") == 0 ) {
			return 3; 
		}
		else if ( ct.compareTo("LONG") == 0 ) {
			return 4; 
		}
		else if ( ct.compareTo("COUNTER") == 0 ) {
			return 5; 
		}
		else if ( ct.compareTo("CURRENCY") == 0 ) {
			return 6; 
		}
		else if ( ct.compareTo("CHAR") == 0 ) {
			return 7; 
		}
		else if ( ct.compareTo("LONGCHAR") == 0 ) {
			return 8; 
		}
		else if ( ct.compareTo("INTEGER") == 0 ) {
			return 9; 
		}
		else if ( ct.compareTo("FLOAT") == 0 ) {
			return 10; 
		}
		else if ( ct.compareTo("DOUBLE") == 0 ) {
			return 11; 
		}
		else if ( ct.compareTo("BYTE") == 0 ) {
			return 12; 
		}
		else if ( ct.compareTo("BIT") == 0 ) {
			return 13; 
		}
		else if ( ct.compareTo("SHORT") == 0 ) {
			return 14; 
		}
		else if ( ct.compareTo("SMALLINT") == 0 ) {
			return 15; 
		}
		else if ( ct.compareTo("TINYINT") == 0 ) {
			return 16; 
		}
		else if ( ct.compareTo("REAL") == 0 ) {
			return 17; 
		}
		else if ( ct.compareTo("BOOL") == 0 ) {
			return 18; 
		}
		else if ( ct.compareTo("DATETIME") == 0 ) {
			return 19; 
		}
		else if ( ct.compareTo("BLOB") == 0 ) {
			return 20; 
		}
		else if ( ct.compareTo("CLOB") == 0 ) {
			return 21; 
		}
		else {
			LOGGER.error("--- INVALID FIELD DATATYPE='{}' ---{}", ct, Strings.shortStackTrace(10));
			return 0;
		}
	}	
}
