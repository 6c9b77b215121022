package CROSS.L17.utilities;

import CROSS.local.interf.IL17TrayIcon.operations;

/** Decides what happens when an empty database cannot be unpacked for an operation. */
public interface RecoveryActions {

    boolean recovery(operations op);
}
