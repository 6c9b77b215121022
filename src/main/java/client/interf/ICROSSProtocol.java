package client.interf;

import java.awt.Component;

/** How a request to the CROSS server is made: who asks, and what an unreachable server means. */
public interface ICROSSProtocol {

    ISystemCheck.CustIDandLicName getCustIDandLicName();

    /** The server could not be reached: true to try again, false to give up (the caller gets null). */
    boolean retryWhenUnreachable(Component parent, String requestType, Throwable cause);
}
