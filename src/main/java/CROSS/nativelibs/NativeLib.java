package CROSS.nativelibs;

public final class NativeLib {

    private NativeLib() {
    }

    /** True for a 32-bit program on 64-bit Windows. */
    public static boolean isUnderWOW64() {
        return System.getProperty("os.name", "").startsWith("Windows") && System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }
}
