package CROSS.L17.utilities2;
import CROSS.L17.utilities.RecoveryActions;
import CROSS.L17.utilities.SystemCheck;
import CROSS.L17.utilities.Util;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.SQLLib;
import CROSS.global.Strings;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.TrayIcon;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ProgressMonitor;

import org.apache.logging.log4j.Logger;

/**
 * This class provides the tray icon and the rebuild of L17 databases. All of its working state is
 * static and shared by every caller.
 */
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    final static Logger LOGGER = LogInit.getLogger();

    private static volatile JFrame frmMain = null;
    private static volatile String currentOperation;
    private static volatile JLabel l = null;


    /**
     * This is the lock that serializes rebuilds over the shared static connections, statements and
     * progress monitor.
     */
    private static final Object oLockIOps = new Object();

    private static volatile ProgressMonitor progressMonitor = null;
    /**
     * This counter is shared across calls and is only ever increased, by 5 per step, in the code
     * here.
     */
    private static int iProgress = 0;

    private static Connection connection = null;
    private static Connection connectionTo = null;
    private static Statement statement = null;
    private static Statement statementTo = null;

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
                LOGGER.info("L17Rebuilder({})--{}", dbFilename, Strings.shortStackTrace((short) 10));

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
                            frmMain.remove(l);
                            l.setText("Please Wait...\nDoing " + currentOperation);
                            frmMain.add(l);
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
                    // When no empty database could be unpacked, nothing is rebuilt and result
                    // stays false.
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
                                    Strings.shortStackTrace(f, (short) (15)));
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

}
