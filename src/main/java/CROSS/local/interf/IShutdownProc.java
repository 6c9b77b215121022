package CROSS.local.interf;

/** Something that can be asked to shut the program down. */
public interface IShutdownProc {

    void shutdown_LOCAL(boolean force);
}
