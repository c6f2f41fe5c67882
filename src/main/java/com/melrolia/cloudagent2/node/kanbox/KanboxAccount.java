package com.melrolia.cloudagent2.node.kanbox;

/**
 * One signed-in Kanbox user: tokens, names and the quota figures (decimal strings, bytes) that
 * KanboxAccessUtil.convertAccount stores in data1 and data2.
 */
public class KanboxAccount {
    public String email;
    public String phone;
    public String username;
    public String accessToken;
    public String refreshToken;
    /**
     * Kept as the strings read from the row, so a missing quota stays null rather than becoming
     * zero.
     */
    public String quota_all;
    public String quota_used;
}
