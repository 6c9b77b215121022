package CROSS.global;

/** String helpers shared by the CROSS programs. */
public final class Strings {

    private Strings() {
    }

    /** The caller's stack, at most n frames, one per line. */
    public static String shortStackTrace(int n) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < st.length && i <= n; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }

    /** The exception and at most n frames of its stack. */
    public static String shortStackTrace(Throwable t, int n) {
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] st = t == null ? new StackTraceElement[0] : t.getStackTrace();
        for (int i = 0; i < st.length && i < n; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }

    public static String aryToString(String[] ary, String sep) {
        return ary == null ? "" : String.join(sep, ary);
    }

    /** Removes every trailing copy of suffix. */
    public static String trimTrailing(String s, String suffix) {
        if (s == null || suffix == null || suffix.isEmpty()) {
            return s;
        }
        while (s.endsWith(suffix)) {
            s = s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    /** Pads the string so that split("\\_") keeps empty fields, trailing ones included. */
    public static String pad4split(String s) {
        return s == null ? null : s.replace("_", " _ ").trim() + " ";
    }

    /** Trims every element in place. */
    public static String[] trimAry(String[] ary) {
        for (int i = 0; ary != null && i < ary.length; i++) {
            if (ary[i] != null) {
                ary[i] = ary[i].trim();
            }
        }
        return ary;
    }

    /** The command run through the command shell: COMSPEC /C with each element quoted. */
    public static String[] wrapWithComspecCall(String[] cmd, boolean quote, boolean keepOpen) {
        String[] out = new String[cmd.length + 2];
        out[0] = CROSS.client.Os.getComSpec();
        out[1] = keepOpen ? "/K" : "/C";
        for (int i = 0; i < cmd.length; i++) {
            out[i + 2] = quote ? "\"" + cmd[i] + "\"" : cmd[i];
        }
        return out;
    }
}
