/*
 * STAND-IN for JSmooth's native wrapper library (outside code that cannot be had). The program
 * calls it only when the JSmooth wrapper started it, which never happens here
 * (AppClient.isJsmoothNativeAvailable() is false); shellExecute opens the file with the desktop.
 */
package jsmooth;

public final class Native {

    private Native() {
    }

    public static boolean shellExecute(String verb, String file, String params, String dir, int show) {
        try {
            java.awt.Desktop.getDesktop().open(new java.io.File(file));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
