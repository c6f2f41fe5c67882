/*
 * Stand-in for Sina VDisk's servers behind the VDisk SDK stand-in (stubs/com/ixsalix): the store's
 * user, the OAuth2 tokens it issues (an hour long; a refresh replaces the pair) and the account's
 * allowance; StandInServer.link serves the files of StandInServer.store("sinavdisk") under
 * /sinavdisk/s/ and /sinavdisk/media/. The system property standin.vdisk.rate (bytes per
 * second, unset = no limit) sets the speed of its transfers.
 */
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class VDiskServer {
    public static final String USER = "Stand-in User";
    /** The account's allowance, 2 GiB, and the largest file it takes, 1 GiB. */
    public static final long QUOTA = 2L << 30;
    public static final long MAX_FILE = 1L << 30;
    /** Error codes: a token never issued or replaced, and one past its expiry. */
    public static final int TOKEN_INVALID = 40101;
    public static final int TOKEN_EXPIRED = 40102;
    private static final long LIFETIME = 3600;

    /** Access token to expiry (epoch s), refresh token to its access token. */
    private static final Map<String, Long> sTokens = new HashMap<String, Long>();
    private static final Map<String, String> sRefresh = new HashMap<String, String>();

    private VDiskServer() {
    }

    /** The app folder's root. */
    public static File root() {
        return StandInServer.store("sinavdisk");
    }

    /** A new pair for the store's user: access token, refresh token, expiry (epoch s). */
    public static synchronized String[] issue() {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + LIFETIME;
        sTokens.put(access, expires);
        sRefresh.put(refresh, access);
        return new String[] { access, refresh, String.valueOf(expires) };
    }

    /** A new pair for a refresh token issued here, which ends it and its access token; else null. */
    public static synchronized String[] refresh(String refreshToken) {
        String access = sRefresh.remove(refreshToken);
        if (access == null) {
            return null;
        }
        sTokens.remove(access);
        return issue();
    }

    /** 0 for a live token, else TOKEN_INVALID or TOKEN_EXPIRED. */
    public static synchronized int check(String accessToken) {
        Long expires = sTokens.get(accessToken);
        if (expires == null) {
            return TOKEN_INVALID;
        }
        return System.currentTimeMillis() / 1000 < expires ? 0 : TOKEN_EXPIRED;
    }

    /** Holds a transfer that began at start (ms) and has moved done bytes to the set speed. */
    public static void pace(long start, long done) {
        long rate = Long.getLong("standin.vdisk.rate", 0);
        long wait = rate > 0 ? start + done * 1000 / rate - System.currentTimeMillis() : 0;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
