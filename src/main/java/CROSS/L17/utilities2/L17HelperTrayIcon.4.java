package CROSS.L17.utilities2;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.client.Os;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Streams;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IElevateCaller;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;
import client.FailFastClientProtocol;
import client.RequiredOperationClientProtocol;
import client.interf.ISystemCheck;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.TrayIcon.MessageType;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

@SuppressWarnings({"serial","unused","resource","rawtypes"})
public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {

    static final Logger LOGGER = LogInit.getLogger();

    private static final File fMachineName = new File("C:\\CROSS_JV\\machineName.txt");

    private static final File fInstaller = new File("C:\\CROSSUPD\\WORK\\InstallOnline.exe");

    private static final File fInstallerCompleted = new File("C:\\CROSSUPD\\WORK\\InstallOnlineDONE.exe");

    // Pending update steps, keyed by position strings "1", "2", ...; kept in order by putFirst and
    // putLast and saved to seq.txt.
    public  static       HashMap<String,String> mSeqUpdates   = new HashMap<>();

    // These fields are volatile because they are assigned outside the Swing runnables that read
    // them.
    private static volatile JFrame frmMain    = null;

    private static volatile String currentOperation;

    private static volatile JLabel l;

    private static volatile ProgressMonitor progressMonitor = null;

    private static String l17Path;

    private static IElevateCaller ec;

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

        Object tempObj = ois.readObject();

        mSeqUpdates = (HashMap) tempObj;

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
                                                                      7,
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
    public static final class ec implements IElevateCaller {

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
                    // the resized frame. frmMain and l must already be set.
                    frmMain.remove(l);

                    Font f = getDefaultFont();

                    if (f == null) {

                        LOGGER.warn("No default font found!");

                    } else {

                        l.setFont(f);

                    }

                    l.setText("Please Wait...\nDoing " + currentOperation);

                    frmMain.add(l);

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

                    byte[] data;

                    data = null;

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

            try {

                String workFile = null;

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

                byte[] data;

                data = null;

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

}
