package CROSS.global;

public final class Globals2 {

    private Globals2() {
    }

    /** True while an updater or installer is running. */
    public static boolean isUpdating() {
        return Globals.processesNamed(new String[] { "CL_UPDATE.exe", "CL_DROPIN.exe", "CL_INSTALL.exe", "CL_REINSTALL.exe",
                "InstallOnline.exe" }).findAny().isPresent();
    }
}
