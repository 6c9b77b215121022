package CROSS.global.app;

public class AppClient extends App {

    /** No JSmooth native wrapper starts this program. */
    public static boolean isJsmoothNativeAvailable() {
        return false;
    }
}
