/*
 * Checks that convertPath and reformatPath turn local paths into the server's folder-name form and
 * back.
 */
package CROSS.L17.utilities2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The path form in which backups travel between the program and the CROSS server. */
class CloudPathsTest {

    @Test
    void pathsConvertAndComeBack() {
        // A drive colon becomes ^, a backslash becomes __, and a trailing separator is dropped.
        assertEquals("C^__DATA__DB.MDB", L17HelperTrayIcon.convertPath("C:\\DATA\\DB.MDB\\"));
        // The characters * and ? are removed, and a leading double backslash becomes --.
        assertEquals("--SERVER__SHARE__L.L17", L17HelperTrayIcon.convertPath("\\\\SERVER\\SHARE\\L*.L17?"));
        // Forward slashes become commas and come back as slashes.
        assertEquals("C^,L17,LIB.L17", L17HelperTrayIcon.convertPath("C:/L17/LIB.L17"));
        assertEquals("C:\\DATA\\DB.MDB", L17HelperTrayIcon.reformatPath("C^__DATA__DB.MDB"));
        assertEquals("\\SERVER\\SHARE\\L.L17", L17HelperTrayIcon.reformatPath("--SERVER__SHARE__L.L17"));
        assertEquals("C:/L17/LIB.L17", L17HelperTrayIcon.reformatPath("C^,L17,LIB.L17"));
        // Null reformats to the empty string.
        assertEquals("", L17HelperTrayIcon.reformatPath(null));
    }
}
