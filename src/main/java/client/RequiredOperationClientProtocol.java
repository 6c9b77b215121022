/*
 * Lets the user decide, in a modal warning that names the request, whether to try the unreachable
 * server again or to go on offline.
 */
package client;

import CROSS.L17.utilities.SystemCheck;
import CROSS.global.swing.SwingUtils;

import client.interf.ISystemCheck;

import java.awt.Component;

import javax.swing.JOptionPane;

/** A request the operation needs: the user chooses to try again or to work offline (null). */
public class RequiredOperationClientProtocol extends BasicClientProtocol {

    public RequiredOperationClientProtocol(ISystemCheck.CustIDandLicName custIDAndLicName, SystemCheck context) {
        super(custIDAndLicName, context);
    }

    @Override
    public boolean retryWhenUnreachable(Component parent, String requestType, Throwable cause) {
        Object[] options = { "Retry", "Work OFFLINE" };
        // Only a result of 0, the index of Retry, means try again. Work OFFLINE or any other
        // result gives up.
        return SwingUtils.showOptionDialog(null, parent, "The CROSS servers cannot be reached (" + requestType + ").\n\n"
                + "Please check your internet connection, then click Retry.", "CROSS servers unreachable",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]) == 0;
    }
}
