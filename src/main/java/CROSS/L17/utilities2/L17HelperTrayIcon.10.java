package CROSS.L17.utilities2;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.swing.SwingUtils;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import java.awt.TrayIcon;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Logger;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    static final Logger LOGGER = LogInit.getLogger();

    private static volatile JFrame frmMain;
    private static final Object oLockIOps;
    private static String l17Path;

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
                        if (yearAgo.after(new Date(File.lastModified(backups[i])))) {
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

}
