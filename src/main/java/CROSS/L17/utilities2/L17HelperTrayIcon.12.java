package CROSS.L17.utilities2;

import CROSS.L17.L17FileFilter;
import CROSS.L17.TXTFileFilter;
import CROSS.L17.utilities.RecoveryActions;
import CROSS.L17.utilities.SystemCheck;
import CROSS.L17.utilities.Util;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.TrayIcon;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

/**
 * Shared static state for the import, export and merge helpers. The connection and statement
 * fields carry the open source and destination databases from one step to the next, and
 * closeDBs_OLD closes them and sets them back to null.
 */
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    static final Logger LOGGER = LogInit.getLogger();

    private static volatile JFrame frmMain;

    private static volatile String currentOperation;

    private static volatile JLabel l;

    /** Lock serializing merge operations. */
    private static final Object oLockIOps;

    /** Current progress monitor, if any; set on the event dispatch thread. */
    private static volatile ProgressMonitor progressMonitor;

    /**
     * Running progress value. exportDB raises it by 5 when it builds a new monitor, so it adds up
     * across calls instead of starting from zero.
     */
    private static int iProgress;

    /**
     * Source side of a copy. In importDB it is repointed to the destination once the text source
     * is closed.
     */
    private static Connection connection;

    /**
     * Destination side of a copy. Its statement is opened updatable, while the source statement is
     * opened read-only.
     */
    private static Connection connectionTo;

    private static Statement statement;

    private static Statement statementTo;

    private static String l17Path;
    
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
            if (noPREDBRBLfolderUse(shutdownProc, dbpath, "import")) {
                return false;
            }
            TXTFileFilter filter = new TXTFileFilter();
            chooser.setApproveButtonText("Import");
            chooser.setApproveButtonToolTipText("Click here to Import this file into "
                    + ((dbpath == null || dbpath.length() == 0) ? "a new database file." : dbpath));
            chooser.setFileFilter(filter);
            chooser.setSelectedFile(new File(inTextFile));
            while (chooser.getSelectedFile() == null) {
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
            String conStrTo = "jdbc:ucanaccess://" + workFile + ";memory=false";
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
            String inTableName = "[" + inTable + "].";
            IShutdownProc t = shutdownProc;
            // Import the lookup tables first, then the records.
            String tableTo = "SUBJECTS";
            copyRecordsImport(t, "SELECT [SubjectName1] AS [Subject Name] FROM " + inTable + ";", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4);
            copyRecordsImport(t, "SELECT [SubjectName2] AS [Subject Name] FROM " + inTable + ";", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4);
            tableTo = "PUBLISHERS";
            copyRecordsImport(t, "SELECT [Publisher Name] FROM " + inTable + ";", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4);
            tableTo = "TYPES";
            copyRecordsImport(t, "SELECT [Type Name], [Days Due] FROM " + inTable + ";", tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, null, enUsLocale, toV4);
            // LR_2 is dropped so the copy below starts from a fresh table. If the drop fails, for
            // example because the table is absent, it is only logged and the import goes on.
            try {
                statementTo.executeUpdate("DROP TABLE [LR_2];");
            } catch (SQLException e) {
                LOGGER.error("", e);
            }
            // Copy the text file's records 1 to 1 into the intermediate table LR_2:
            tableTo = "LR_2";
            copyRecordsImport(t, ("SELECT * FROM \"" + inTable + "\";")
                    , tableTo, dbpath, inTextFile, progressMonitor,
                    null, null, "LIBRARY RECORDS", enUsLocale, toV4);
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
            copyRecordsImport(t, ("SELECT"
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
                    null, enUsLocale, toV4);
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
                frmMain.remove(l);
                l.setText("Please Wait...\nDoing " + currentOperation);
                frmMain.add(l);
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
            String conStr = "jdbc:ucanaccess://" + (workFile) + ";memory=false";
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
            IShutdownProc t = shutdownProc;
            // Replace the subject, publisher and type codes by their lookup records:
            String query = "SELECT [LIBRARY RECORDS].*, SUBJECT1_DESC.[Subject Code] AS SubjectCode1, SUBJECT1_DESC.[Subject Name]" +
                    " AS SubjectName1, SUBJECT2_DESC.[Subject Code] AS SubjectCode2, SUBJECT2_DESC.[Subject Name] AS " +
                    "SubjectName2, PUBLISHERS.*, TYPES.* FROM ((((" +
                    "[LIBRARY RECORDS] LEFT JOIN [TYPES] ON [LIBRARY RECORDS].[Item Type] = [TYPES].[Type Code]) " +
                    "LEFT JOIN [PUBLISHERS] ON [LIBRARY RECORDS].[Publisher] = [PUBLISHERS].[Publisher Code]) " +
                    "LEFT JOIN [SUBJECTS] AS SUBJECT1_DESC ON [LIBRARY RECORDS].[Subject 1] = [SUBJECT1_DESC].[Subject Code])" +
                    " LEFT JOIN [SUBJECTS] AS SUBJECT2_DESC ON [LIBRARY RECORDS].[Subject 2] = [SUBJECT2_DESC].[Subject Code]);";
            copyRecordsExport(t,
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
}
