package CROSS.global;

import CROSS.L17.utilities.SystemCheck;
import CROSS.os.filesystem.File;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public final class Os {

    private Os() {
    }

    /** The exit code of an ended process, -1 while it still runs. */
    public static int resultOf(Process p) {
        return resultOf(p, false);
    }

    public static int resultOf(Process p, boolean wait) {
        try {
            return wait ? p.waitFor() : p.exitValue();
        } catch (IllegalThreadStateException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Leaves the .local file beside the program so that it loads the DLLs beside it first. */
    public static void signalSideBySideDllLoading(String program) {
        File.writeToFile("side-by-side DLL loading", new File(program + ".local"), "");
    }

    public static final class Network {

        private Network() {
        }

        /** True when the CROSS server can be reached. */
        public static boolean isOnline() {
            try (Socket s = new Socket()) {
                URI u = URI.create(SystemCheck.getServerURL());
                s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? u.toURL().getDefaultPort() : u.getPort()), 3000);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
