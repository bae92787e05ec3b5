// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

public class Types {
    public enum CTDBRET {
        // the error number of a lookup that finds no object of the given name
        NULHANDLE(4001);

        private int errno;

        CTDBRET(int errno) {
            this.errno = errno;
        }

        public int getErrno() {
            return this.errno;
        }
    }
}
