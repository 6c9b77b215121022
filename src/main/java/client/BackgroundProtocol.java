package client;

import CROSS.L17.utilities.SystemCheck;

import client.interf.ISystemCheck;

/** A request the user did not ask for (the update check): an unreachable server quietly gives null. */
public class BackgroundProtocol extends BasicClientProtocol {

    public BackgroundProtocol(ISystemCheck.CustIDandLicName custIDAndLicName, SystemCheck context) {
        super(custIDAndLicName, context);
    }
}
