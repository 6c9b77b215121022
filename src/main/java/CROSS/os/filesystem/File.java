/*
 * Extends java.io.File so that every constructor passes its path through fix, which off Windows
 * turns backslashes into slashes and matches each segment against the disk regardless of letter
 * case. Most static helpers first wrap a path or java.io.File in this class, so they share that
 * translation. On failure they log and return false or null instead of throwing. Writing and
 * copying create missing parent folders before opening the target. safeExists runs fix again on
 * each call, so an entry created after construction under a different case is still found.
 */
package CROSS.os.filesystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A java.io.File that takes Windows paths. Off Windows every backslash becomes a slash, so
 * C:\CROSSUPD\args.txt is the relative path C:/CROSSUPD/args.txt: the working directory stands in
 * for the machine and its folder C: for drive C:. As on a Windows drive, an existing folder or file
 * is found whatever the letter case of its name.
 */
@SuppressWarnings("serial")
public class File extends java.io.File {

    static final Logger LOGGER = LogManager.getLogger(File.class);
    /**
     * Decided once, when the class loads, from the os.name property; on Windows, fix returns paths
     * unchanged.
     */
    static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * fix runs before super, so the stored path is already translated.
     */
    public File(String path) {
        super(fix(path));
    }

    /**
     * f must not be null, because its path is read before anything else.
     */
    public File(java.io.File f) {
        super(fix(f.getPath()));
    }

    /** The path as this machine names it, matching existing names whatever their case. */
    public static String fix(String path) {
        // A null path is returned as it is.
        if (WINDOWS || path == null) {
            return path;
        }
        String p = path.replace('\\', '/');
        // Limit -1 keeps empty segments, so leading, doubled and trailing slashes survive the
        // rejoin; for example, "/a//b/" splits into "", "a", "", "b", "".
        String[] parts = p.split("/", -1);
        StringBuilder sb = new StringBuilder();
        // Absolute paths start matching at the filesystem root, and other paths at the working
        // directory.
        java.io.File dir = p.startsWith("/") ? new java.io.File("/") : new java.io.File(".");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Empty, "." and ".." segments are copied unchanged and do not move dir; once a
            // segment is not found, dir is null and later segments are copied as written.
            if (part.length() > 0 && !part.equals(".") && !part.equals("..") && dir != null) {
                String[] names = dir.list();
                String found = null;
                for (int k = 0; names != null && k < names.length && found == null; k++) {
                    // An exact match wins first, so when names differ only in case, the one
                    // written is kept.
                    if (names[k].equals(part)) {
                        found = names[k];
                    }
                }
                // Otherwise the first case-insensitive match in listing order is used; for
                // example, the segment cross_jv becomes an existing folder named CROSS_JV.
                for (int k = 0; names != null && k < names.length && found == null; k++) {
                    if (names[k].equalsIgnoreCase(part)) {
                        found = names[k];
                    }
                }
                part = found == null ? part : found;
                // A missing segment ends the lookup, so a file about to be created keeps the name
                // as written.
                dir = found == null ? null : new java.io.File(dir, found);
            }
            // No separator goes before the first segment; for an absolute path that segment is
            // empty, so the leading slash comes back.
            sb.append(i == 0 ? "" : "/").append(part);
        }
        return sb.toString();
    }

    @Override
    public File getParentFile() {
        String p = getParent();
        return p == null ? null : new File(p);
    }

    public boolean safeExists(boolean refresh) {
        try {
            // refresh is not used; the path goes through fix again, and a SecurityException counts
            // as not existing.
            return new java.io.File(fix(getPath())).exists();
        } catch (SecurityException e) {
            LOGGER.warn("", e);
            return false;
        }
    }

    public static boolean safeExists(String path, boolean refresh) {
        // A null path counts as missing.
        return path != null && new File(path).safeExists(refresh);
    }

    public static boolean safeExists(java.io.File f, boolean refresh) {
        return f != null && new File(f).safeExists(refresh);
    }

    /** Deletes the file if it is there; true when it is gone afterwards. */
    public boolean safeDelete() {
        try {
            // A file that is already gone is not an error for deleteIfExists; a non-empty folder
            // throws and is only logged.
            Files.deleteIfExists(toPath());
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot delete {}: {}", getPath(), e.toString());
        }
        // The answer is checked on disk, so it is true when nothing was there and false while the
        // entry remains.
        return !exists();
    }

    public static boolean safeDelete(String path) {
        // A null path counts as deleted.
        return path == null || new File(path).safeDelete();
    }

    public static boolean safeDelete(java.io.File f) {
        return f == null || new File(f).safeDelete();
    }

    public boolean safeMakeDirs() {
        // True when the folder already exists, the case in which mkdirs alone returns false.
        return isDirectory() || mkdirs();
    }

    public static boolean safeMakeDirs(String path) {
        return new File(path).safeMakeDirs();
    }

    public static boolean safeMakeDirs(java.io.File f) {
        // A null file counts as success.
        return f == null || new File(f).safeMakeDirs();
    }

    public static long lastModified(String path) {
        // Gives 0 when the file is missing or unreadable, as java.io.File reports it.
        return new File(path).lastModified();
    }

    public static long lastModified(java.io.File f) {
        return new File(f).lastModified();
    }

    /** The first line of the file, or null when it cannot be read. */
    public static String readSingleLineFile(String path) {
        File f = new File(path);
        // Folders and missing files give null without any log entry.
        if (!f.isFile()) {
            return null;
        }
        try {
            // The whole file is read and decoded as UTF-8, though only the first line is kept.
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            int i = s.indexOf('\n');
            // Cutting at \n and dropping \r handles both line endings; for example, "abc\r\ndef"
            // gives "abc", and a file with no newline is returned whole.
            return (i < 0 ? s : s.substring(0, i)).replace("\r", "");
        } catch (IOException e) {
            LOGGER.warn("", e);
            return null;
        }
    }

    public static String readSingleLineFileNoNull(String path) {
        String s = readSingleLineFile(path);
        // Missing and unreadable files both become the empty string.
        return s == null ? "" : s;
    }

    public static String readSingleLineFileNoNull(java.io.File f) {
        return readSingleLineFileNoNull(f.getPath());
    }

    public static byte[] readFileToByteArray2(java.io.File f) throws IOException {
        // Wrapping the file first translates its path; the whole file is held in memory.
        return Files.readAllBytes(new File(f).toPath());
    }

    public static long GetCRC32ofFileData(java.io.File f) throws IOException {
        CRC32 crc = new CRC32();
        // A missing file throws instead of giving a checksum.
        crc.update(readFileToByteArray2(f));
        return crc.getValue();
    }

    public String getSHA256() throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, 64 characters in all; a negative byte
            // prints its low 8 bits, so -1 gives ff.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(readFileToByteArray2(this))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped so that callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    /** True when both files exist with the same content. */
    public boolean identicalTo(java.io.File other) {
        try {
            // Both must be regular files; folders, missing files and read errors all give false.
            return isFile() && other != null && new File(other).isFile()
                    && Arrays.equals(readFileToByteArray2(this), readFileToByteArray2(other));
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies this file, with its modification time, over dest; false when that fails. */
    public boolean copyFile(String dest) {
        try {
            File to = new File(dest);
            // Creates the target's folders first; the absolute form gives a relative dest a
            // parent.
            safeMakeDirs(to.getAbsoluteFile().getParentFile());
            // REPLACE_EXISTING overwrites the target, and COPY_ATTRIBUTES carries the modification
            // time.
            Files.copy(toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException | SecurityException e) {
            LOGGER.warn("Cannot copy {} to {}: {}", getPath(), dest, e.toString());
            return false;
        }
    }

    /** Writes data to f; a non-null lastModified becomes its modification time. */
    public static boolean writeToFile(byte[] data, java.io.File f, Long lastModified) {
        // A null array writes an empty file.
        return writeToFile(null, f, new java.io.ByteArrayInputStream(data == null ? new byte[0] : data), lastModified);
    }

    /** Writes text to f; desc only names the file in the log. */
    public static boolean writeToFile(String desc, java.io.File f, String text) {
        // Text is written as UTF-8 bytes, and null text leaves an empty file.
        return writeToFile(desc, f, new java.io.ByteArrayInputStream(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)), null);
    }

    public static boolean writeToFile(String desc, java.io.File f, InputStream in, Long lastModified) {
        File to = new File(f);
        // Parent folders are made first, because FileOutputStream does not create them.
        safeMakeDirs(to.getAbsoluteFile().getParentFile());
        // Both streams are in the try-with-resources, so the caller's stream is closed here too,
        // even when writing fails.
        try (InputStream is = in; OutputStream os = new FileOutputStream(to)) {
            // An existing file is truncated and overwritten, not appended to.
            is.transferTo(os);
        } catch (IOException | SecurityException e) {
            LOGGER.error("Cannot write {} ({}): {}", to.getPath(), desc, e.toString());
            return false;
        }
        if (lastModified != null) {
            // The time is set only after the streams close, so the closing write cannot move it
            // again.
            to.setLastModified(lastModified);
        }
        return true;
    }
}
