package com.gemius.mobilemeter.application;

import java.io.Serializable;

import unnamed.Preferences;

/** The registered panel user, kept under PreferencesField.CurrentUser. */
public final class AudienceUserManager {
    private static User currentUser;
    private static boolean loaded;

    // null until a user has been registered
    public static synchronized User getCurrentUser() {
        if (!loaded) {
            currentUser = (User) Preferences.load(PreferencesField.CurrentUser);
            loaded = true;
        }
        return currentUser;
    }

    public static synchronized void setUser(User user) {
        currentUser = user;
        loaded = true;
        Preferences.save(PreferencesField.CurrentUser, user);
    }

    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String identifier;
        private final String panelist;
        private final String prefix;
        private final String ticket;
        private final String rpc;
        private long loyalty;

        public User(String identifier, String panelist, String prefix, String ticket, String rpc) {
            this.identifier = identifier;
            this.panelist = panelist;
            this.prefix = prefix;
            this.ticket = ticket;
            this.rpc = rpc;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getPanelist() {
            return panelist;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getTicket() {
            return ticket;
        }

        public String getRpc() {
            return rpc;
        }

        public long getLoyalty() {
            return loyalty;
        }

        public void setLoyalty(long loyalty) {
            this.loyalty = loyalty;
        }

        @Override
        public String toString() {
            return "User{identifier=" + identifier + ", panelist=" + panelist + ", prefix=" + prefix
                    + ", ticket=" + ticket + ", rpc=" + rpc + ", loyalty=" + loyalty + "}";
        }
    }
}
