/*
 * REPLACEMENT for the text-file tables that import and export open as jdbc:ucanaccess://<folder>
 * (outside code that cannot be had: UCanAccess opens only Access files and refuses a folder). A
 * folder URL becomes an HSQLDB database whose tables are the folder's .TXT files, as HSQLDB text
 * tables: tab-separated, with a header line of column names. As with the Microsoft text driver, the
 * folder's schema.ini keeps the column types of the tables created there; other columns are text. Statements are handed on in HSQLDB's
 * dialect ([name] becomes a quoted name; VARCHAR gets a length). Other URLs are left to
 * UCanAccess.
 */
package textfolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFolderDriver implements java.sql.Driver {

    static final Pattern CREATE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+\"([^\"]+)\"\\s*\\((.*)\\)\\s*;?\\s*");

    static {
        System.setProperty("textdb.allow_full_path", "true");
        try {
            DriverManager.registerDriver(new TextFolderDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static File folder(String url) {
        if (url == null || !url.startsWith("jdbc:ucanaccess://")) {
            return null;
        }
        File f = new File(url.substring("jdbc:ucanaccess://".length()).split(";")[0]);
        return f.isDirectory() ? f : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return folder(url) != null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        File dir = folder(url);
        if (dir == null) {
            return null;
        }
        Connection c;
        try { // a file database: HSQLDB writes text tables only there
            c = DriverManager.getConnection("jdbc:hsqldb:file:" + Files.createTempDirectory("textfolder").resolve("db") + ";get_column_name=false", "SA", "");
        } catch (IOException e) {
            throw new SQLException(e);
        }
        File[] txt = dir.listFiles((d, n) -> n.toUpperCase().endsWith(".TXT"));
        for (File f : txt == null ? new File[0] : txt) {
            try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8); Statement s = c.createStatement()) {
                String header = r.readLine();
                if (header == null || header.isEmpty()) {
                    continue;
                }
                Properties types = schema(dir, f.getName());
                StringBuilder cols = new StringBuilder();
                for (String col : header.split("\t")) {
                    col = col.replace("\"", "");
                    cols.append(cols.length() == 0 ? "" : ", ").append('"').append(col).append("\" ").append(types.getProperty(col, "VARCHAR(32000)"));
                }
                s.execute("CREATE TEXT TABLE \"" + f.getName() + "\" (" + cols + ")");
                s.execute("SET TABLE \"" + f.getName() + "\" SOURCE '" + source(f) + "'");
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return wrap(c, dir);
    }

    /** The column types schema.ini gives for a table: name=type. */
    static Properties schema(File dir, String table) throws IOException {
        Properties p = new Properties();
        File ini = new File(dir, "schema.ini");
        boolean in = false;
        for (String l : ini.isFile() ? Files.readAllLines(ini.toPath()) : new java.util.ArrayList<String>()) {
            if (l.startsWith("[")) {
                in = l.equalsIgnoreCase("[" + table + "]");
            } else if (in && l.matches("Col[0-9]+=\".*\" .*")) {
                p.setProperty(l.substring(l.indexOf('"') + 1, l.lastIndexOf('"')), l.substring(l.lastIndexOf('"') + 2));
            }
        }
        return p;
    }

    /** Records a new table's columns in schema.ini, in place of an older entry of that table. */
    static void schema(File dir, String table, String columns) throws IOException {
        File ini = new File(dir, "schema.ini");
        StringBuilder sb = new StringBuilder();
        boolean in = false;
        for (String l : ini.isFile() ? Files.readAllLines(ini.toPath()) : new java.util.ArrayList<String>()) {
            in = l.startsWith("[") ? l.equalsIgnoreCase("[" + table + "]") : in;
            if (!in) {
                sb.append(l).append('\n');
            }
        }
        sb.append('[').append(table).append("]\nColNameHeader=True\nFormat=TabDelimited\n");
        Matcher m = Pattern.compile("\"([^\"]*)\"\\s+([^,]+)").matcher(columns);
        for (int i = 1; m.find(); i++) {
            sb.append("Col").append(i).append("=\"").append(m.group(1)).append("\" ").append(m.group(2).trim()).append('\n');
        }
        Files.write(ini.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String source(File f) {
        return f.getAbsolutePath().replace("'", "''") + ";ignore_first=true;fs=\\t;encoding=UTF-8";
    }

    /** HSQLDB's dialect: [name] becomes a quoted name, VARCHAR gets a length. */
    static String dialect(String sql) {
        String s = sql.replaceAll("\\[([^\\]]*)\\]", "\"$1\"");
        return s.replaceAll("(?i)\\bVARCHAR\\b(?!\\s*\\()", "VARCHAR(32000)").replaceAll(";\\s*$", "");
    }

    /** The connection, its statements handing each statement on in HSQLDB's dialect; a new table is a new text file. */
    static Connection wrap(Connection c, File dir) {
        return (Connection) Proxy.newProxyInstance(TextFolderDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                (p, m, a) -> {
                    if (m.getName().equals("close")) {
                        try (Statement s = c.createStatement()) {
                            s.execute("SHUTDOWN"); // writes the text files out
                        }
                        return null;
                    }
                    Object r;
                    try {
                        r = m.invoke(c, a);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (r instanceof Statement && !(r instanceof java.sql.PreparedStatement)) {
                        Statement st = (Statement) r;
                        return Proxy.newProxyInstance(TextFolderDriver.class.getClassLoader(), new Class<?>[] { Statement.class },
                                (p2, m2, a2) -> {
                                    if (a2 != null && a2.length > 0 && a2[0] instanceof String && m2.getName().startsWith("execute")) {
                                        String sql = dialect((String) a2[0]);
                                        Matcher cm = CREATE.matcher(sql);
                                        if (cm.matches()) {
                                            File f = new File(dir, cm.group(1));
                                            if (!f.exists()) { // a table is its file: one whose file was deleted is gone
                                                st.execute("DROP TABLE \"" + cm.group(1) + "\" IF EXISTS");
                                            }
                                            schema(dir, cm.group(1), cm.group(2));
                                            st.execute("CREATE TEXT TABLE \"" + cm.group(1) + "\" (" + cm.group(2) + ")");
                                            st.execute("SET TABLE \"" + cm.group(1) + "\" SOURCE '" + source(f) + "'");
                                            st.execute("SET TABLE \"" + cm.group(1) + "\" SOURCE HEADER '"
                                                    + cm.group(2).replaceAll("\"([^\"]*)\"\\s+[^,]+(,|$)", "$1\t").replaceAll("\\s*\t\\s*", "\t").trim() + "'");
                                            return m2.getReturnType() == boolean.class ? Boolean.FALSE : 0;
                                        }
                                        a2 = a2.clone();
                                        a2[0] = sql;
                                    }
                                    try {
                                        return m2.invoke(st, a2);
                                    } catch (java.lang.reflect.InvocationTargetException e) {
                                        throw e.getCause();
                                    }
                                });
                    }
                    return r;
                });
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
