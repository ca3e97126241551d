/*
 * Stand-in for the Agora engine's user info (see RtcEngine): the account a remote user joined with.
 */
package io.agora.rtc2;

public class UserInfo {
    public String userAccount;
}
