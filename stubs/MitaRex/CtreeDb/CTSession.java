// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client: there is no server, and a logon is only recorded.
package MitaRex.CtreeDb;

public class CTSession {
    private String server;

    // the session type is taken and not used by this stand-in
    public CTSession(int sessionType) {
    }

    public void Logon(String server, String user, String password) throws CTException {
        this.server = server;
    }

    public void Logoff() throws CTException {
        this.server = null;
    }

    boolean IsLoggedOn() {
        return this.server != null;
    }
}
