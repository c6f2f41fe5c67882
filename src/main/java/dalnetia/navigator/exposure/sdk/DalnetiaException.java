/*
 * Checked exception carrying an integer status code and a message; the only code defined here,
 * 600, signals that the host package is not installed.
 */
package dalnetia.navigator.exposure.sdk;

public class DalnetiaException extends Exception {

    public static final int STATUS_PACKAGE_NOT_INSTALL = 600;

    private static final long serialVersionUID = 1L;
    private int mErrCode;
    private String mErrMessage;

    public DalnetiaException(int errCode, String errMessage) {
        this.mErrCode = errCode;
        this.mErrMessage = errMessage;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public String getErrMessage() {
        return mErrMessage;
    }

}
