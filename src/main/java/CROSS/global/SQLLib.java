/*
 * Closes a result set through Streams.close, so a failure is logged, not thrown.
 */
package CROSS.global;

import java.sql.ResultSet;

public final class SQLLib {

    private SQLLib() {
    }

    /** Closes quietly; returns null. */
    public static ResultSet rsClose(ResultSet rs) {
        return Streams.close(rs);
    }
}
