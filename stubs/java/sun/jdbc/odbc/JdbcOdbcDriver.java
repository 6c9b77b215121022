/*
 * REPLACEMENT of the JDK's JDBC-ODBC bridge with the Microsoft Access driver (outside code that
 * cannot be had: the bridge left the JDK with Java 8, and there is no ODBC here). It takes the
 * jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=<file> URLs and hands them on to UCanAccess.
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements java.sql.Driver {

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:odbc:") && url.contains("DBQ=");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String file = url.substring(url.indexOf("DBQ=") + 4).split(";")[0];
        // as the ODBC driver does, the file is released when the connection closes
        return DriverManager.getConnection("jdbc:ucanaccess://" + new CROSS.os.filesystem.File(file).getAbsolutePath()
                + ";immediatelyReleaseResources=true", info);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
