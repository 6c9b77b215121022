/*
 * Answers questions about running library clients from the live process list, found by the image
 * name L17.EXE. No state is kept between calls, so each call scans the processes again. A client's
 * database is read from its command-line arguments. Shutting down reads that path first and then
 * terminates every matching process.
 */
package client;

import CROSS.global.Globals;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.log.LogInit;

import client.interf.IL17Helper;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/** The running Library 1.7 clients, as this machine's processes show them. */
public class L17Helper implements IL17Helper {

    static final Logger LOGGER = LogInit.getLogger();

    static Stream<ProcessHandle> clients() {
        return Globals.processesNamed(new String[] { "L17.EXE" });
    }

    /** The database a client opened: the argument after its program. */
    static String databaseOf(ProcessHandle p) {
        // Arguments can be unavailable for a process. In that case, or with fewer than two
        // entries, the empty string means no database.
        Optional<String[]> a = p.info().arguments();
        return a.isPresent() && a.get().length > 1 ? a.get()[1] : "";
    }

    @Override
    public boolean clientLoaded() {
        return clients().findAny().isPresent();
    }

    @Override
    public void resetClientLoaded() {
        // Nothing is cached, so there is nothing to reset; only the current count is logged.
        LOGGER.debug("Library 1.7 clients still running: {}", clients().count());
    }

    @Override
    public String shutdownClients() {
        // The path has to be read before termination, because afterwards there is no process left
        // to ask.
        String db = getFullDBPathForInstance(getInstanceID());
        Globals.terminateThese(new String[] { "L17.EXE" });
        return db.isEmpty() ? null : db;
    }

    @Override
    public boolean isAnyClientRunningExtern() {
        return clientLoaded();
    }

    @Override
    public String getFullDBPathForInstance(String instanceID) {
        // The first client with a non-empty database argument wins; the result is empty when there
        // is none.
        return clients().map(L17Helper::databaseOf).filter(s -> !s.isEmpty()).findFirst().orElse("");
    }

    @Override
    public void LOCAL_L17Shutdown(String instanceID) {
        Globals.terminateThese(new String[] { "L17.EXE" });
    }

    @Override
    public String getInstanceID() {
        return App0.getMyInstanceID();
    }

    @Override
    public void dumpThreads() {
        Threading.dumpAllStackTraces();
    }
}
