/*
 * Stand-in for Dropbox's servers behind the v1 SDK stand-in (stubs/com/dropbox/client2): the
 * store's user, its sign-in tokens and the device's network; StandInServer.link serves the
 * files of StandInServer.store("dropbox") under /dropbox/s/ and /dropbox/media/.
 */
package standin;

import java.io.File;
import java.util.UUID;

public final class DropboxServer {
    public static final long UID = 1;
    public static final String USER = "Stand-in User";
    /** The account's allowance, 2 GiB. */
    public static final long QUOTA = 2L << 30;
    /** False while the device has no network: the SDK stand-in's calls then fail as offline. */
    public static volatile boolean online = true;

    private DropboxServer() {
    }

    /** The cloud's root folder. */
    public static File root() {
        return StandInServer.store("dropbox");
    }

    public static String issueToken() {
        return "standin-" + UUID.randomUUID();
    }
}
