// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

public class CTException extends Exception {
    private int errorCode;

    public CTException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int GetErrorCode() {
        return this.errorCode;
    }

    public String GetErrorMsg() {
        return getMessage();
    }
}
