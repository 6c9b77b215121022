/*
 * Carries the customer ID and licence name that each request reports, and answers an unreachable
 * server by giving up at once. The subclasses change only that answer: one shows a warning first,
 * another offers a retry.
 */
package client;

import CROSS.L17.utilities.SystemCheck;

import client.interf.ICROSSProtocol;
import client.interf.ISystemCheck;

import java.awt.Component;

import javax.ws.rs.core.CacheControl;

/** A request on the customer's behalf that is tried once: an unreachable server gives null. */
public class BasicClientProtocol implements ICROSSProtocol {

    /**
     * Parsed once and shared: a Cache-Control that forbids both caching and storing a response.
     */
    public static final CacheControl cc_none = CacheControl.valueOf("no-cache, no-store");

    protected final ISystemCheck.CustIDandLicName custIDAndLicName;
    protected final SystemCheck context;

    public BasicClientProtocol(ISystemCheck.CustIDandLicName custIDAndLicName, SystemCheck context) {
        this.custIDAndLicName = custIDAndLicName;
        this.context = context;
    }

    @Override
    public ISystemCheck.CustIDandLicName getCustIDandLicName() {
        return custIDAndLicName;
    }

    @Override
    public boolean retryWhenUnreachable(Component parent, String requestType, Throwable cause) {
        // No dialog and no retry, so the caller stops after the first failure.
        return false;
    }
}
