package CROSS.L17.utilities2;
import CROSS.L17.utilities.ConfigureStartupsAndAuthority;
import CROSS.L17.utilities.SystemCheck;
import CROSS.client.CROSSHttpResponse;
import CROSS.client.Os;
import CROSS.global.Globals;
import CROSS.http.HttpRequest;
import CROSS.local.interf.IL17TrayIcon;
import CROSS.local.interf.IShutdownProc;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import client.BackgroundProtocol;
import client.interf.ICROSSProtocol;
import client.interf.ISystemCheck;
import java.awt.TrayIcon;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

public class L17HelperTrayIcon implements IShutdownProc, IL17TrayIcon {
    static final Logger LOGGER = LogInit.getLogger();
    private static final File fCLUpdater = new File("C:\\CROSSUPD\\CL_UPDATE.exe"),
            fCLDropIn = new File("C:\\CROSSUPD\\CL_DROPIN.exe"),
            fUpdaterPart = new File("C:\\CROSSUPD\\WORK\\CROSSLibraryPart.exe"),
            fMachineName = new File("C:\\CROSS_JV\\machineName.txt"),
            fInstaller = new File("C:\\CROSSUPD\\WORK\\InstallOnline.exe"),
            fInstallerCompleted = new File("C:\\CROSSUPD\\WORK\\InstallOnlineDONE.exe"),
            fInstallerPart = new File("C:\\CROSSUPD\\WORK\\InstallOnlinePart.exe"),
            fUpdateLaunchMode = new File("C:\\CROSSUPD\\WORK\\umode.txt"),
            fPutIconInTray = new File("C:\\CROSS_JV\\UTIL\\PutIconInTray.exe"),
            fPutIconInTrayPart = new File("C:\\CROSS_JV\\UTIL\\PutIconInTrayPart.exe");
    public static final File fRebuiltAlreadyOnServer = new File("C:\\CROSSUPD\\haveRebuiltCUSTINFO.txt");
    public static HashMap<String, String> mSeqUpdates = new HashMap<>();
    private static boolean inUpdateProcess = false;
    private static final Object oMonitorUpdateProcess = new Object();
    private static Date dMonitorUpdateProcess = new Date();
    private static final Runnable rInstaller;

    @Override
    public void getCLUpdate() {
        synchronized (oMonitorUpdateProcess) {
            if (inUpdateProcess) {
                return;
            }
            Calendar cNow = new GregorianCalendar();
            if (cNow.getTime().before(dMonitorUpdateProcess)) {
                return;
            }
            // Suppress further update checks for the next 15 seconds
            Calendar cEndUpdateWindow = new GregorianCalendar();
            cEndUpdateWindow.add(Calendar.SECOND, 15);
            dMonitorUpdateProcess = cEndUpdateWindow.getTime();
            inUpdateProcess = true;
        }
        fCLDropIn.safeDelete();

        try {
            HttpRequest req = HttpRequest.newRequest("GETUPDATES");
            ISystemCheck.CustIDandLicName custIDAndLicName = SystemCheck.getCustIDandLicName(null);
            ICROSSProtocol p = null;
            BackgroundProtocol protocol = new BackgroundProtocol(custIDAndLicName, SystemCheck.getContext());
            File fileCROSSLibraryEXE = new File("C:\\CROSSUPD\\CROSSLibrary.exe");
            File dirCUSTINFO = new File(ConfigureStartupsAndAuthority.dir());
            String strL17Path = SystemCheck.getL17Path();
            File dir = new File(strL17Path);
            File fileL17EXE = new File(dir.getPath() + File.separator + "L17.EXE");
            int RETRIEVE_CUSTINFO = 0;
            long l17_crc32 = 0L;
            int l17_length = 0;
            long l17_lastModified = 0L;
            if (fileL17EXE.safeExists(false)) {
                l17_crc32 = File.GetCRC32ofFileData(fileL17EXE);
                l17_length = (int) fileL17EXE.length();
                l17_lastModified = fileL17EXE.lastModified();
            }
            File.safeMakeDirs(dirCUSTINFO);
            int CIfilesCount = dirCUSTINFO.listFiles().length;
            boolean CIdirExists = dirCUSTINFO.safeExists(false);
            LOGGER.debug("Qualify update retrieval request based on {} and {}", CIdirExists, CIfilesCount);
            if (!fileL17EXE.safeExists(false) || !CIdirExists || CIfilesCount <= 2) {
                LOGGER.debug("Requesting update retrieval based on {} and {}", CIdirExists, CIfilesCount);
                RETRIEVE_CUSTINFO = 126487;
            }
            String sha256PIIT = "";
            int lengthPIIT = 0;
            String sha256CIN = "";
            int lengthCIN = 0;
            String sha256CL = "";
            int lengthCL = 0;
            String sha256CLRun = "";
            int lengthCLRun = 0;
            String sha256CI = "";
            int lengthCI = 0;
            if (fCLUpdater.safeExists(false)) {
                try {
                    sha256CL = fCLUpdater.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCL = (int) fCLUpdater.length();
            }
            if (fileCROSSLibraryEXE.safeExists(false)) {
                try {
                    sha256CLRun = fileCROSSLibraryEXE.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCLRun = (int) fileCROSSLibraryEXE.length();
            }
            if (fPutIconInTray.safeExists(false)) {
                try {
                    sha256PIIT = fPutIconInTray.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthPIIT = (int) fPutIconInTray.length();
            } else {
                sha256PIIT = "";
                lengthPIIT = 0;
            }
            if (fInstaller.safeExists(false)) {
                try {
                    sha256CIN = fInstaller.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCIN = (int) fInstaller.length();
            } else if (fInstallerCompleted.safeExists(false)) {
                try {
                    sha256CIN = fInstallerCompleted.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCIN = (int) fInstallerCompleted.length();
            } else {
                sha256CIN = "";
                lengthCIN = 0;
            }
            File fCINFO = new File("C:\\CROSSUPD\\CUSTINFO.ZIP");
            if (fCINFO.safeExists(false)) {
                try {
                    sha256CI = fCINFO.getSHA256();
                } catch (Exception ex) {
                    LOGGER.warn("bad checksum", ex);
                }
                lengthCI = (int) fCINFO.length();
            }
            String machineName = File.readSingleLineFileNoNull(fMachineName);
            String uuid = File.readSingleLineFileNoNull("C:\\CROSS_JV\\machineID.txt");
            req.setHeader("PIIThash", sha256PIIT);
            req.setHeader("PIITlen", Integer.toString(lengthPIIT));
            req.setHeader("CLhash", sha256CL);
            req.setHeader("CLlen", Integer.toString(lengthCL));
            req.setHeader("CLhash_run", sha256CLRun);
            req.setHeader("CLlen_run", Integer.toString(lengthCLRun));
            req.setHeader("CIN_hash", sha256CIN);
            req.setHeader("CIN_len", Integer.toString(lengthCIN));
            req.setHeader("CIhash", sha256CI);
            req.setHeader("CIlen", Integer.toString(lengthCI));
            req.setHeader("RETRIEVE_CUSTINFO", Integer.toString(RETRIEVE_CUSTINFO));
            req.setHeader("Checksum", Long.toString(l17_crc32));
            req.setHeader("len", Integer.toString(l17_length));
            req.setHeader("last-modified", Long.toString(l17_lastModified));
            req.setHeader("OSEnv", Os.isWine() ? "WINE" : "Windows");
            req.setHeader("OSPlatform", Os.is64BitWindows() ? "64-bit" : "32-bit");
            req.setHeader("OSVersionInfo", Os.osver());
            String osSP = Os.getOSServicePackString();
            req.setHeader("OSServicePack", osSP);
            req.setHeader("OSServicePackLevel", Integer.toString(Os.getOSServicePackLevel(osSP)));
            req.setHeader("OSVersionNbr", Float.toString(Os.osVersionNumber().floatValue()));
            req.setHeader("OSEdition", Os.getOSEdition2());
            req.setHeader("machineName", machineName);
            req.setHeader("UUID", uuid);
            req.setHeader("update_delivery_mode", "STREAMING_UPDATE_REQUESTED");

            CROSSHttpResponse response1 = SystemCheck.getContext().postRequest(req, (ICROSSProtocol) protocol, null,
                    false, null, false, false);
            if (response1 == null) {
                return;
            }
            readUpdateState();
            Response response = response1.response;
            req.setResponse(response);
            if (response != null) {
                if (response.getStatus() != 401) {
                    if (response.getStatus() > 299 || response.getStatus() < 200) {
                        LOGGER.warn("Update check response: {}", response.getStatus());
                        return;
                    }
                    LOGGER.debug("Update check (1a)");
                    boolean bUpdatingCL = false;
                    boolean bInstallingCL = false;
                    LOGGER.debug("Update check (2a)");
                    FormDataBodyPart part = (FormDataBodyPart) response1.mbp.get("PIIT");
                    boolean bJustGotPIIT = false;
                    if (part != null) {
                        byte[] b = Globals.getContentAsBytes(part);
                        String dt = (String) part.getHeaders().getFirst("FileDate");
                        Long lDate = Long.valueOf(dt);
                        ContentDisposition cd = part.getContentDisposition();
                        File.writeToFile(b, fPutIconInTrayPart, lDate);
                        String hash = (String) part.getHeaders().getFirst("hash");
                        if (fPutIconInTrayPart.length() == cd.getSize() && fPutIconInTrayPart.getSHA256().equals(hash)) {
                            fPutIconInTray.safeDelete();
                            if (fPutIconInTrayPart.renameTo(fPutIconInTray)) {
                                bUpdatingCL = true;
                                bJustGotPIIT = true;
                            }
                        }
                        b = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (3a)");
                    if ((part = (FormDataBodyPart) response1.mbp.get("CL")) != null) {
                        putLast(mSeqUpdates, fCLUpdater.getPath());
                        byte[] bCL = Globals.getContentAsBytes(part);
                        ContentDisposition cd = part.getContentDisposition();
                        Date d;
                        Long lDate = null;
                        if (cd != null && (d = cd.getModificationDate()) != null) {
                            lDate = d.getTime();
                        }
                        File.writeToFile(bCL, fUpdaterPart, lDate);
                        String hash = (String) part.getHeaders().getFirst("hash");
                        if (fUpdaterPart.length() == cd.getSize() && fUpdaterPart.getSHA256().equals(hash)) {
                            fCLUpdater.safeDelete();
                            if (fUpdaterPart.renameTo(fCLUpdater)) {
                                CROSS.global.Os.signalSideBySideDllLoading(fCLUpdater.getPath());
                                String mode = (String) response.getHeaders().getFirst("MODE");
                                if (mode == null) {
                                    mode = "";
                                }
                                if ("DROPIN".equalsIgnoreCase(mode)) {
                                    bUpdatingCL = true;
                                }
                                File.writeToFile(null, fUpdateLaunchMode, mode);
                            }
                        }
                        bCL = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (4a)");
                    if ((part = (FormDataBodyPart) response1.mbp.get("CI")) != null) {
                        byte[] bCI = Globals.getContentAsBytes(part);
                        ContentDisposition cd = part.getContentDisposition();
                        Date d;
                        Long lDate = null;
                        if (cd != null && (d = cd.getModificationDate()) != null) {
                            lDate = d.getTime();
                        }
                        File.writeToFile(bCI, fInstallerPart, lDate);
                        String hash = (String) part.getHeaders().getFirst("hash");
                        if (fInstallerPart.length() == cd.getSize() && fInstallerPart.getSHA256().equals(hash)) {
                            fInstaller.safeDelete();
                            if (fInstallerPart.renameTo(fInstaller)) {
                                putFirst(mSeqUpdates, fInstaller.getPath().intern());
                                bInstallingCL = true;
                            }
                        }
                        bCI = null;
                        part = null;
                        System.gc();
                    }
                    LOGGER.debug("Update check (4b)");
                    if ("STREAMING".equalsIgnoreCase((String) response.getHeaders().getFirst("DELIVERY_MODE"))) {
                        String downloadID = (String) response.getHeaders().getFirst("DOWNLOAD_ID");
                        if ("CL".equals(response.getHeaders().getFirst("UPDATE_TYPE"))) {
                            String hash = (String) response.getHeaders().getFirst("hash");
                            long len = Long.valueOf((String) response.getHeaders().getFirst("len"));
                            fCLUpdater.safeDelete();
                            downloadFile(fUpdaterPart, downloadID);
                            if (fUpdaterPart.length() == len && fUpdaterPart.getSHA256().equals(hash) && fUpdaterPart.renameTo(fCLUpdater)) {
                                String mode = (String) response.getHeaders().getFirst("MODE");
                                if (mode == null) {
                                    mode = "";
                                }
                                if ("DROPIN".equalsIgnoreCase(mode)) {
                                    bUpdatingCL = true;
                                }
                                File.writeToFile(null, fUpdateLaunchMode, mode);
                            }
                        } else if ("CI".equals(response.getHeaders().getFirst("UPDATE_TYPE"))) {
                            String hash = (String) response.getHeaders().getFirst("hash");
                            long len = Long.valueOf((String) response.getHeaders().getFirst("len"));
                            fInstaller.safeDelete();
                            downloadFile(fInstallerPart, downloadID);
                            if (fInstallerPart.length() == len && fInstallerPart.getSHA256().equals(hash) && fInstallerPart.renameTo(fInstaller)) {
                                bInstallingCL = true;
                            }
                        }
                    }
                    String seq = (String) response.getHeaders().getFirst("SEQ");
                    String[] seqary = seq.split(",");
                    for (String s : seqary) {
                        if (s.equals("INSTALL")) {
                            putLast(mSeqUpdates, fInstaller.getPath().intern());
                        }
                        if (s.equals("DROPIN")) {
                            putLast(mSeqUpdates, fCLDropIn.getPath().intern());
                        }
                        if (s.equals("UPDATE")) {
                            putLast(mSeqUpdates, fCLUpdater.getPath().intern());
                        }
                    }
                    rewriteUpdateState();
                    String haveRebuiltCUSTINFO = req.getHeader("haveRebuiltCUSTINFO");
                    if (haveRebuiltCUSTINFO == null) {
                        haveRebuiltCUSTINFO = "";
                    }
                    File.writeToFile(null, fRebuiltAlreadyOnServer, haveRebuiltCUSTINFO);
                    LOGGER.debug("Update check (5a)");
                    boolean bCoreUpdate = false;
                    part = (FormDataBodyPart) response1.mbp.get("ZBCI_421");
                    if (part != null) {
                        LOGGER.debug("Update check (5b)");
                        byte[] b = Globals.getContentAsBytes(part);
                        LOGGER.debug("Update check (5c)");
                        File fUpdate = new File("C:\\CROSSUPD\\CLAccountUpdates.zip");
                        LOGGER.debug("Update check (5d)");
                        File.writeToFile(b, fUpdate, Long.valueOf(part.getContentDisposition().getModificationDate().getTime()));
                        LOGGER.debug("Update check (5e)");
                        b = null;
                        part = null;
                        System.gc();
                        if (fUpdate.safeExists(false)) {
                            bCoreUpdate = true;
                            LOGGER.debug("Update check (5f)");
                        }
                    }
                    if (bJustGotPIIT || bUpdatingCL) {
                        displayTrayIconMsg("CROSS Library is updating...", "Please wait for CROSS Library to finish updating--will re-open when finished.", TrayIcon.MessageType.INFO);
                        return;
                    }
                    if (bInstallingCL) {
                        displayTrayIconMsg("CROSS Library Installing...", "Please allow CROSS Library to install--will re-open when finished.", TrayIcon.MessageType.INFO, rInstaller);
                    }
                    if (bCoreUpdate) {
                        displayTrayIconMsg("Update available--Re-open CROSS Library...", "Please re-open CROSS Library\nYou may dbl-click this little 'Books icon' to update and re-open CROSS Library to the default database\n or right-click it to open another database if you wish.", TrayIcon.MessageType.INFO, () -> prelaunch());
                        prelaunch();
                    }
                    if (bUpdatingCL) {
                        displayTrayIconMsg("Re-open CROSS Library FROM DESKTOP ICON...", "Please re-open CROSS Library using your DESKTOP 'Books' Icon\nYou may dbl-click the 'Books icon' on the DESKTOP to update and re-open CROSS Library to the default database.", TrayIcon.MessageType.INFO, () -> {
                        });
                        return;
                    }
                    if (Os.isWine() && !CROSS.global.Os.Network.isOnline()) {
                        displayTrayIconMsg("Please restart CROSS Library Mint...", "Please click the Mint menu, then click QUIT and select 'Restart'\nYour computer cannot connect to the network correctly until this is done.", TrayIcon.MessageType.INFO);
                    }
                }
                LOGGER.warn("Update check response: {}", response.getStatus());
            }
        } catch (IOException e) {
            LOGGER.error("IOException during Update!", e);
            return;
        } catch (Exception e1) {
            LOGGER.error("Update Exception!", e1);
            return;
        } catch (Throwable t) {
            LOGGER.error("Update Error Condition!", t);
            return;
        } finally {
            // Always release the update-in-progress flag, whatever path was taken
            synchronized (oMonitorUpdateProcess) {
                inUpdateProcess = false;
            }
        }
    }

}
