// Stand-in for the device's SIP stack (android.net.sip is not in Robolectric's android-all),
// written for this project. Only the members the app uses are present.
package android.net.sip;

import java.text.ParseException;

/**
 * A SIP account: a user name at a domain, addressed as "sip:user@domain". The domain may carry a
 * port ("host:5060"); getSipDomain() returns the host alone.
 */
public class SipProfile {
    private final String userName;
    private final String domain;
    // Held as given; the stand-in's SIP server accepts any password.
    private final String password;
    private final String displayName;
    private final String profileName;

    private SipProfile(Builder b) {
        userName = b.userName;
        domain = b.domain;
        password = b.password;
        displayName = b.displayName;
        profileName = b.profileName;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getSipDomain() {
        int colon = domain.indexOf(':');
        return colon < 0 ? domain : domain.substring(0, colon);
    }

    public String getUserName() {
        return userName;
    }

    /** Parses "sip:user@domain" or "user@domain". Used by the stand-in's SipManager for peers. */
    static SipProfile fromUri(String uri) throws ParseException {
        String s = uri == null ? "" : uri.trim();
        if (s.startsWith("sip:")) s = s.substring(4);
        int at = s.lastIndexOf('@');
        if (at < 0) throw new ParseException("Not a SIP URI: " + uri, 0);
        return new Builder(s.substring(0, at), s.substring(at + 1)).build();
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private String password;
        private String displayName;
        private String profileName;

        /** Throws ParseException when the user name or the domain is empty or malformed. */
        public Builder(String username, String serverDomain) throws ParseException {
            if (!isValidPart(username)) {
                throw new ParseException("Invalid SIP user name: " + username, 0);
            }
            if (!isValidPart(serverDomain) || !hasValidPort(serverDomain)) {
                throw new ParseException("Invalid SIP domain: " + serverDomain, 0);
            }
            userName = username;
            domain = serverDomain;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setProfileName(String name) {
            this.profileName = name;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }

        private static boolean isValidPart(String s) {
            if (s == null || s.isEmpty()) return false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c) || c == '@' || c == '<' || c == '>' || c == '"') {
                    return false;
                }
            }
            return true;
        }

        /** A domain is "host" or "host:port" with a numeric port. */
        private static boolean hasValidPort(String domain) {
            int colon = domain.indexOf(':');
            if (colon < 0) return true;
            if (colon == 0) return false;
            String port = domain.substring(colon + 1);
            if (port.isEmpty() || port.length() > 5) return false;
            for (int i = 0; i < port.length(); i++) {
                if (port.charAt(i) < '0' || port.charAt(i) > '9') return false;
            }
            return true;
        }
    }
}
