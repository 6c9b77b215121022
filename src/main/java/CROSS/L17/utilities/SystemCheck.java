/*
 * Loads the installation's settings and keeps them in a shared Properties that the getters read
 * lazily through settings(), which loads on first use. The same class reads or asks for the stored
 * customer ID and licence name. It posts multipart requests to the CROSS server, with a loop that
 * retries while the caller's protocol allows. It unpacks account-update zips and adds and removes
 * files in the server's CUSTINFO folder through postRequest. setInstallConfig must run before
 * anything that needs the settings file on disk, because it creates that file and then reloads.
 */
package CROSS.L17.utilities;

import CROSS.client.CROSSHttpResponse;
import CROSS.global.Globals;
import CROSS.http.HttpRequest;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import client.BasicClientProtocol;
import client.FailFastClientProtocol;
import client.interf.ICROSSProtocol;
import client.interf.ISystemCheck;

import com.cross.rest.GZIPReaderInterceptor;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * The installation's settings, read from C:\cross_jv\L17Helper.properties over the defaults that
 * ship in the jar, and the requests to the CROSS server.
 */
public class SystemCheck implements ISystemCheck {

    static final Logger LOGGER = LogInit.getLogger();
    /**
     * Loaded after the jar's defaults, so its keys replace theirs; setInstallConfig creates it
     * when absent.
     */
    static final String SETTINGS = "C:\\cross_jv\\L17Helper.properties";
    /**
     * The one instance that both getContext overloads hand out and that the upload and delete
     * calls pass to their protocols.
     */
    private static final SystemCheck context = new SystemCheck();
    /**
     * Null until the first load; volatile so that a thread calling settings() outside the lock
     * sees a fully loaded Properties.
     */
    private static volatile Properties settings;

    /**
     * These three copies are overwritten on every load and are empty when their key is missing.
     */
    public static String Server = "";
    public static String driveL = "";
    public static String defaultDBPath = "";

    /** Reads the settings; returns the L17 folder. */
    public static synchronized String loadSystemConfigSettings() {
        // The jar's defaults load first; loading the installation file into the same Properties
        // replaces only the keys it repeats.
        Properties p = new Properties();
        try (InputStream in = SystemCheck.class.getResourceAsStream("L17Helper.properties")) {
            p.load(in);
            File f = new File(SETTINGS);
            // With no installation file, the defaults alone are used.
            if (f.isFile()) {
                try (InputStream in2 = Files.newInputStream(f.toPath())) {
                    p.load(in2);
                }
            }
        } catch (IOException e) {
            // Keys loaded before the failure are kept and still published below.
            LOGGER.error("Cannot read the settings!", e);
        }
        // Published even after a read error, so settings() sees a non-null value and does not
        // reload on every call.
        settings = p;
        Server = p.getProperty("Server", "").trim();
        driveL = p.getProperty("driveL", "").trim();
        defaultDBPath = File.fix(p.getProperty("defaultDBPath", "").trim());
        // Reads the Properties just stored, so the path returned reflects this load.
        return getL17Path();
    }

    /** While installing: the shipped settings become the installation's settings file. */
    public static void setInstallConfig() {
        // An existing settings file is never overwritten.
        if (!File.safeExists(SETTINGS, false)) {
            try (InputStream in = SystemCheck.class.getResourceAsStream("L17Helper.properties")) {
                File.writeToFile("settings", new File(SETTINGS), in, null);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
        // Reloads whether or not the file was just written, so its values take effect now.
        loadSystemConfigSettings();
    }

    /**
     * The check is outside the lock, so two first callers may both load; each load publishes a
     * complete Properties.
     */
    static Properties settings() {
        if (settings == null) {
            loadSystemConfigSettings();
        }
        return settings;
    }

    /** The Library 1.7 folder, ending with a separator. */
    public static String getL17Path() {
        // C:\L17\ is used when the key is missing.
        String s = File.fix(settings().getProperty("L17Path", "C:\\L17\\").trim());
        // "C:/L17/" is kept as it is, while "C:/L17" becomes "C:/L17" plus File.separator.
        return s.endsWith("/") || s.endsWith("\\") ? s : s + File.separator;
    }

    /** The CROSS server's address. */
    public static String getServerURL() {
        return settings().getProperty("CROSSServer", "").trim();
    }

    /** The desktop's opener for documents. */
    public static String getOpener() {
        // xdg-open is used when the key is unset.
        return settings().getProperty("Opener", "xdg-open").trim();
    }

    /**
     * Multi-user mode: the drive letter's folder becomes the share's folder (the stand-in for
     * "net use"; the share \\HOST\SHARE is the folder HOST/SHARE here). True when the drive is then
     * reachable.
     */
    public static boolean autoMapDrive(String server, String drive, String l17Path, boolean b, JFrame frame) {
        // Leading slashes and backslashes are stripped, so \\HOST\SHARE becomes the relative path
        // HOST\SHARE.
        File share = new File(server.replaceAll("^[\\\\/]+", ""));
        // "L:" is kept, while both "L" and "L:\" become "L:".
        File letter = new File(drive.endsWith(":") ? drive : drive.substring(0, 1) + ":");
        try {
            // A link is made only when the letter path is absent and the share folder exists; an
            // existing path is left alone.
            if (!letter.exists() && share.isDirectory()) {
                Files.createSymbolicLink(letter.toPath(), share.getAbsoluteFile().toPath());
            }
        } catch (IOException | UnsupportedOperationException e) {
            // A failure is only logged; the result still comes from checking the letter path.
            LOGGER.error("Cannot map {} to {}", drive, server, e);
        }
        // True also when the letter path was already a folder before this call.
        return letter.isDirectory();
    }

    public static SystemCheck getContext() {
        return context;
    }

    public static SystemCheck getContext(Component parent) {
        return context;
    }

    public static String custInfoFile() {
        return ConfigureStartupsAndAuthority.dir() + "\\CUSTID.TXT";
    }

    /**
     * The stored customer ID and licence name. When none are stored and a frame is given, the user
     * is asked for them; null when there are none.
     */
    public static CustIDandLicName getCustIDandLicName(JFrame frame) {
        File f = new File(custInfoFile());
        try {
            if (f.isFile()) {
                // Only the first two lines count, ID then licence, with LF or CRLF endings; a file
                // with fewer lines falls through to asking.
                String[] l = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r?\n");
                if (l.length >= 2) {
                    return new CustIDandLicName(l[0].trim(), l[1].trim());
                }
            }
        } catch (IOException e) {
            // A read error is treated like a missing file.
            LOGGER.error("", e);
        }
        // Callers passing null, such as the upload and delete requests, never cause a prompt.
        if (frame == null) {
            return null;
        }
        String id = Globals.showInputDialog(null, frame, "Please enter your CROSS customer ID:", "Customer Information",
                JOptionPane.QUESTION_MESSAGE, null, null, "");
        // The licence is asked for only after a non-blank ID; otherwise lic stays null and the
        // method returns null.
        String lic = id == null || id.trim().isEmpty() ? null : Globals.showInputDialog(null, frame,
                "Please enter the licence name exactly as it is registered:", "Customer Information", JOptionPane.QUESTION_MESSAGE, null, null, "");
        if (lic == null || lic.trim().isEmpty()) {
            return null;
        }
        // Saved as two trimmed lines, the layout the read above expects.
        File.writeToFile("customer information", f, id.trim() + "\n" + lic.trim() + "\n");
        return new CustIDandLicName(id.trim(), lic.trim());
    }

    /**
     * Posts req as multipart/form-data to <server>/CROSS/rest/L17/<TYPE> with the protocol's
     * customer headers. Null when the server cannot be reached and the protocol gives up.
     */
    public CROSSHttpResponse postRequest(HttpRequest req, ICROSSProtocol protocol, JFrame parent, boolean interactive,
            String note, boolean b6, boolean hasData) {
        // A fresh client per call, with the gzip interceptor and multipart support registered.
        Client client = ClientBuilder.newClient(new ClientConfig().register(GZIPReaderInterceptor.class).register(MultiPartFeature.class));
        // Only a ProcessingException repeats the whole request; any other exception propagates to
        // the caller.
        while (true) {
            try {
                Invocation.Builder ib = client.target(getServerURL()).path("CROSS/rest/L17").path(req.getType()).request()
                        .accept(MediaType.MULTIPART_FORM_DATA_TYPE, MediaType.WILDCARD_TYPE).cacheControl(BasicClientProtocol.cc_none);
                CustIDandLicName c = protocol.getCustIDandLicName();
                // Customer headers are sent only when the protocol has customer information.
                if (c != null) {
                    ib.header("custID", c.custID).header("licName", c.licName);
                }
                for (java.util.Map.Entry<String, String> h : req.getHeaders().entrySet()) {
                    ib.header(h.getKey(), h.getValue());
                }
                FormDataMultiPart body = req.getBody();
                Response r = ib.post(Entity.entity(body, body.getMediaType()));
                CROSSHttpResponse out = new CROSSHttpResponse();
                out.response = r;
                // Only multipart answers are split into parts; any other answer leaves mbp empty
                // and the body unread in response.
                if (r.getMediaType() != null && r.getMediaType().isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE)) {
                    for (BodyPart bp : r.readEntity(FormDataMultiPart.class).getBodyParts()) {
                        // Parts are keyed by form name, so of two parts with the same name the
                        // later one is kept.
                        out.mbp.put(((FormDataBodyPart) bp).getName(), bp);
                    }
                }
                LOGGER.info("{} answered {}", req.getType(), r.getStatus());
                // Any status is returned, errors included; callers check it themselves, as
                // succeeded() does.
                return out;
            } catch (ProcessingException e) {
                LOGGER.warn("The CROSS server cannot be reached for {}: {}", req.getType(), e.toString());
                // Null tells the caller that the server was unreachable and the protocol chose not
                // to retry.
                if (!protocol.retryWhenUnreachable(parent, req.getType(), e)) {
                    return null;
                }
            }
        }
    }

    /** Applies the account updates: the zip goes into the CUSTINFO folder, its reports into the L17 folder. */
    public void doUpdate(byte[] zip, boolean b1, boolean b2, java.io.File dirCUSTINFO, java.io.File dirL17) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                // Folder entries and any name containing ".." are skipped.
                if (e.isDirectory() || e.getName().contains("..")) {
                    continue;
                }
                byte[] b = zin.readAllBytes();
                // Each entry is written under its path in the zip and keeps the entry's time.
                File.writeToFile(b, new File(dirCUSTINFO.getPath() + File.separator + e.getName()), e.getTime());
                // Report entries are also copied flat into the L17 folder by file name, so
                // ReplRpts/a/x.rpt becomes x.rpt there.
                if (e.getName().startsWith("ReplRpts/")) {
                    File.writeToFile(b, new File(dirL17.getPath() + File.separator + new File(e.getName()).getName()), e.getTime());
                }
            }
        }
    }

    /** Keeps file in the customer's CUSTINFO folder on the CROSS server. */
    public boolean uploadFileToCUSTINFO(Component owner, java.io.File file, String folder, String name) {
        HttpRequest req = HttpRequest.newRequest("UPLOADCUSTINFO");
        req.setHeader("folder", folder);
        req.setHeader("fileName", name);
        // The file goes into a base64 part named DATA.
        Response r = req.setBASE64MimeMultiPartResponseIntoBody("DATA", "application/octet-stream", file, true);
        // && short-circuits, so nothing is posted unless building the body answered 200; null
        // keeps the customer lookup from prompting.
        return r.getStatus() == 200 && succeeded(postRequest(req, new FailFastClientProtocol(getCustIDandLicName(null), this), null, true, null, false, true));
    }

    /** Removes the file from the customer's CUSTINFO folder on the CROSS server. */
    public boolean deleteFileFromCUSTINFO(Component owner, String folder, String name) {
        HttpRequest req = HttpRequest.newRequest("DELETECUSTINFO");
        req.setHeader("folder", folder);
        req.setHeader("fileName", name);
        // Same headers as the upload but with no body part; the customer lookup again never
        // prompts.
        return succeeded(postRequest(req, new FailFastClientProtocol(getCustIDandLicName(null), this), null, true, null, false, false));
    }

    private static boolean succeeded(CROSSHttpResponse r) {
        // Any 2xx status counts as success: 204 / 100 is 2, while 404 / 100 is 4.
        return r != null && r.response != null && r.response.getStatus() / 100 == 2;
    }
}
