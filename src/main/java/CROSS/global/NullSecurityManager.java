/*
 * Every permission check passes, because both checkPermission overloads return without throwing.
 */
package CROSS.global;

import java.security.Permission;

/** A security manager that permits everything. */
@SuppressWarnings("removal")
public class NullSecurityManager extends SecurityManager {

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
