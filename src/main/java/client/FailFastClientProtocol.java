package client;

import CROSS.L17.utilities.SystemCheck;
import CROSS.global.swing.SwingUtils;

import client.interf.ISystemCheck;

import java.awt.Component;

import javax.swing.JOptionPane;

/** A request that is not tried again: the user is told the server cannot be reached, and it gives null. */
public class FailFastClientProtocol extends BasicClientProtocol {

    public FailFastClientProtocol(ISystemCheck.CustIDandLicName custIDAndLicName, SystemCheck context) {
        super(custIDAndLicName, context);
    }

    @Override
    public boolean retryWhenUnreachable(Component parent, String requestType, Throwable cause) {
        SwingUtils.showMessageDialog(null, parent, "The CROSS servers cannot be reached (" + requestType + ").\n\n"
                + "Please check your internet connection.", "CROSS servers unreachable", JOptionPane.WARNING_MESSAGE);
        return false;
    }
}
