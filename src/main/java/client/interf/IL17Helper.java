package client.interf;

/** The running Library 1.7 clients. */
public interface IL17Helper {

    boolean clientLoaded();

    void resetClientLoaded();

    /** Ends the running clients; returns the database the first of them had open, or null. */
    String shutdownClients();

    boolean isAnyClientRunningExtern();

    String getFullDBPathForInstance(String instanceID);

    void LOCAL_L17Shutdown(String instanceID);

    String getInstanceID();

    void dumpThreads();
}
