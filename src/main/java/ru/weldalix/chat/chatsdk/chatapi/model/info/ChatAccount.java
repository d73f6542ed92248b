/*
 * Read-only account data with no setters; its only declared constructor copies another account.
 * equals and hashCode cover all five fields, so a copy equals its source until some field differs,
 * such as a renamed operator or a new avatar. avatarUrl is stored as the server sends it and is
 * not joined to a host here.
 */
package ru.weldalix.chat.chatsdk.chatapi.model.info;

import java.util.Objects;

/**
 * The operator or bot account that writes to the visitor. avatarUrl is a path on the API host.
 */
public class ChatAccount {
    private long accountId;
    private String showName;
    private String avatarUrl;
    private boolean robot;
    private ChatAccountRole role;

    /**
     * Copies each field. The role enum constant is shared rather than copied, and a null argument
     * throws NullPointerException.
     */
    public ChatAccount(ChatAccount other) {
        this.accountId = other.accountId;
        this.showName = other.showName;
        this.avatarUrl = other.avatarUrl;
        this.robot = other.robot;
        this.role = other.role;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getShowName() {
        return showName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isRobot() {
        return robot;
    }

    public ChatAccountRole getRole() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatAccount)) {
            return false;
        }
        ChatAccount that = (ChatAccount) o;
        // Every field counts, so two accounts with the same accountId but different names are
        // unequal.
        return accountId == that.accountId && robot == that.robot
                && Objects.equals(showName, that.showName)
                && Objects.equals(avatarUrl, that.avatarUrl) && role == that.role;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal accounts always hash alike.
        return Objects.hash(accountId, showName, avatarUrl, robot, role);
    }
}
