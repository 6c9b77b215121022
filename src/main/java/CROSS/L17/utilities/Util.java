/*
 * Creates an empty Library 1.7 database by picking an unused file name and running the bundled
 * schema through a UCanAccess connection. On failure it removes the partial file, hands the
 * operation to RecoveryActions and returns null.
 */
package CROSS.L17.utilities;

import CROSS.local.interf.IL17TrayIcon.operations;
import CROSS.log.LogInit;
import CROSS.os.filesystem.File;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;

public final class Util {

    static final Logger LOGGER = LogInit.getLogger();

    private Util() {
    }

    /**
     * A new empty Library 1.7 database, prefix + ext in dir (prefix_1 + ext and so on when taken),
     * made through UCanAccess from the schema L17schema.sql. When it cannot be made,
     * recovery.recovery(op) decides what happens and null is returned.
     */
    public static File unpackEmptyDB(java.io.File dir, String prefix, String ext, boolean enUsLocale, boolean toV4,
            operations op, RecoveryActions recovery) {
        File db = new File(dir.getPath() + File.separator + prefix + ext);
        // With prefix L17 and ext .L17 the names tried are L17.L17, then L17_1.L17, then
        // L17_2.L17, until one is free.
        for (int i = 1; db.exists(); i++) {
            db = new File(dir.getPath() + File.separator + prefix + "_" + i + ext);
        }
        File.safeMakeDirs(dir);
        try (InputStream in = Util.class.getResourceAsStream("L17schema.sql");
                Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + db.getAbsolutePath() + ";newdatabaseversion=V2000;memory=false;immediatelyReleaseResources=true");
                Statement s = c.createStatement()) {
            // Lines starting with -- are dropped first, then the script is split at each
            // semicolon.
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                // Blank pieces, such as the one after the final semicolon, are skipped.
                if (!ddl.isBlank()) {
                    s.executeUpdate(ddl);
                }
            }
            return db;
        } catch (IOException | java.sql.SQLException | RuntimeException e) {
            LOGGER.error("Cannot unpack an empty database to {}", db.getPath(), e);
            // The partial database is deleted before recovery runs, so the name is free again.
            db.safeDelete();
            recovery.recovery(op);
            return null;
        }
    }
}
