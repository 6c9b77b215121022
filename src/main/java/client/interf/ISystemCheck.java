package client.interf;

/** The installation's settings and customer. */
public interface ISystemCheck {

    /** The customer ID and licence name that every request to the CROSS server carries. */
    final class CustIDandLicName {
        public final String custID;
        public final String licName;

        public CustIDandLicName(String custID, String licName) {
            this.custID = custID;
            this.licName = licName;
        }
    }
}
