/*
 * Declares what a tray program implements: fetching an update, cancelling, launching with or
 * without the default database, building its popup menu, and shutting down.
 */
package CROSS.local.interf;

import java.awt.TrayIcon;

/** The tray program's user interface. */
public interface IL17TrayIcon {

    enum operations {
        OP_REBUILD, OP_IMPORT, OP_EXPORT, OP_MERGE, OP_IBACKUP, OP_IRESTORE
    }

    void getCLUpdate();

    void cancelL17();

    void launchL17WithNoDB();

    void launchL17WithDefaultDB();

    void setupPopupMenu(TrayIcon t, boolean swing);

    void shutdown(boolean force);
}
