/*
 * Stand-in for Dropbox's servers behind the v1 SDK stand-in (stubs/com/dropbox/client2): the
 * store's user and its sign-in tokens, and the share and media links, which serve the files of
 * StandInServer.store("dropbox") under /dropbox/s/ and /dropbox/media/.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.UUID;

public final class DropboxServer {
    public static final long UID = 1;
    public static final String USER = "Stand-in User";
    /** The account's allowance, 2 GiB. */
    public static final long QUOTA = 2L << 30;

    private static String sBase;

    private DropboxServer() {
    }

    /** The cloud's root folder. */
    public static File root() {
        return StandInServer.store("dropbox");
    }

    public static String issueToken() {
        return "standin-" + UUID.randomUUID();
    }

    /** The address of a link (kind "s" to share, "media" to stream) to a file of the store. */
    public static synchronized String link(String kind, String path) throws IOException {
        if (sBase == null) {
            StandInServer.handle("/dropbox/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                File file = new File(root(), p.substring(p.indexOf('/', "/dropbox/".length())));
                if (!file.isFile()) {
                    StandInServer.send(exchange, 404, null, new byte[0]);
                    return;
                }
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            });
            sBase = StandInServer.start();
        }
        try {
            return sBase + new URI(null, null, "/dropbox/" + kind + path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
