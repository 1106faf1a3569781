/*
 * Parses in one pass. A scan finds the last '@' not preceded by a backslash, the text before it
 * becomes the components and the text after it the realm. The name type is stored as given, 0 by
 * default.
 */
package com.ibm.security.krb5;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name, comp/comp@REALM: the realm follows the last
 * unescaped '@', the components are split at each unescaped '/'.
 */
public class PrincipalName {

    private final String[] components;
    private final String realm;
    private final int nameType;

    public PrincipalName(String name) throws KrbException {
        this(name, 0);
    }

    public PrincipalName(String name, int nameType) throws KrbException {
        int at = -1;
        for (int i = 0; i < name.length(); i++) {
            // A backslash skips the next character, so "a\@b@R" splits at the second '@'. A
            // trailing backslash just ends the loop.
            if (name.charAt(i) == '\\') {
                i++;
            } else if (name.charAt(i) == '@') {
                at = i;
            }
        }
        String names = at < 0 ? name : name.substring(0, at);
        if (names.isEmpty()) {
            // An empty name part, as in "" or "@R", fails with code 60.
            throw new KrbException(60, "empty principal name", false);
        }
        // Limit -1 keeps trailing empty parts, e.g. "host/" gives ["host", ""]. Backslashes stay
        // in the components, so "a\/b" is the single component a\/b.
        this.components = names.split("(?<!\\\\)/", -1);
        // No '@', or an '@' as the last character as in "alice@", leaves the realm null.
        this.realm = at < 0 || at == name.length() - 1 ? null : name.substring(at + 1);
        this.nameType = nameType;
    }

    public int getNameType() {
        return nameType;
    }

    public String getRealmString() {
        return realm;
    }

    /**
     * @return true if the other name has the same components, whatever
     * its realm.
     */
    public boolean matches(PrincipalName other) {
        return other != null && Arrays.equals(components, other.components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && matches((PrincipalName) o)
            && Objects.equals(realm, ((PrincipalName) o).realm);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal names hash alike.
        return Arrays.hashCode(components) * 31 + Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        // Escapes kept in the components reappear. "alice@" comes back as "alice".
        return String.join("/", components) + (realm == null ? "" : "@" + realm);
    }
}
