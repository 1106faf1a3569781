/*
 * Checks how Krb5MechFactory turns strings and exported bytes into Kerberos name elements. User
 * names keep their realm, and host-based service names become service/host@realm, with the realm
 * taken from the java.security.krb5.realm property or else from the host's domain. Export followed
 * by import must round-trip to an equal name. Malformed input of either kind must fail with
 * GSSException.BAD_NAME. One test sets a JVM-wide system property and clears it again before other
 * tests run.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class Krb5NameElementTest {

    private static final String REALM_PROPERTY = "java.security.krb5.realm";

    @Test
    void userNameKeepsItsRealm() throws GSSException {
        // A null name type is expected to parse as a user name, as the type assertion below shows.
        GSSNameSpi name = Krb5MechFactory.getNameElement("alice@TEST.REALM", null);
        assertEquals("alice@TEST.REALM", name.toString());
        assertEquals("TEST.REALM", ((Krb5NameElement) name).getRealm());
        assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
        assertEquals(Krb5MechFactory.getKrb5MechOid(), name.getMechanism());
    }

    @Test
    void hostBasedServiceTakesTheRealmProperty() throws GSSException {
        // The property is global to the JVM; the finally block clears it so later tests fall back
        // to realms taken from the domain.
        System.setProperty(REALM_PROPERTY, "PROP.REALM");
        try {
            GSSNameSpi name = Krb5MechFactory.getNameElement("HTTP@localhost",
                GSSName.NT_HOSTBASED_SERVICE);
            assertEquals("HTTP/localhost@PROP.REALM", name.toString());
            assertEquals(GSSName.NT_HOSTBASED_SERVICE, name.getStringNameType());
            // The address form is expected to come out with the host name localhost, matching the
            // named form above.
            assertEquals("HTTP/localhost@PROP.REALM",
                Krb5NameElement.getServicePrincipal("HTTP@127.0.0.1").toString());
            assertEquals("PROP.REALM", Krb5NameElement.getDefaultRealm());
        } finally {
            System.clearProperty(REALM_PROPERTY);
        }
    }

    @Test
    void hostBasedServiceTakesTheRealmOfItsDomain() throws GSSException {
        // Without the realm property, the host is lower-cased and the realm is the domain after
        // the first label, upper-cased: KDC.Example.Invalid gives kdc.example.invalid and
        // EXAMPLE.INVALID.
        GSSNameSpi name = Krb5MechFactory.getNameElement("ldap@KDC.Example.Invalid",
            new Oid("1.3.6.1.5.6.2"));
        assertEquals("ldap/kdc.example.invalid@EXAMPLE.INVALID", name.toString());
    }

    @Test
    void exportedNameImportsAsAnEqualName() throws GSSException {
        GSSNameSpi name = Krb5MechFactory.getNameElement("bob/admin@TEST.REALM",
            GSSName.NT_USER_NAME);
        byte[] exported = name.export();
        assertEquals(4 + 20, exported.length);
        assertEquals(20, exported[3]);
        GSSNameSpi imported = Krb5MechFactory.getNameElement(exported,
            GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(name));
        // Dropping the instance component gives a different principal, so equality compares the
        // whole name.
        assertFalse(imported.equals(Krb5MechFactory.getNameElement("bob@TEST.REALM", null)));
    }

    @Test
    void anonymousNamesAreNeverEqual() throws GSSException {
        GSSNameSpi name = Krb5MechFactory.getNameElement("anon@TEST.REALM",
            GSSName.NT_ANONYMOUS);
        assertTrue(name.isAnonymousName());
        // An anonymous name is unequal even to itself.
        assertFalse(name.equals(name));
    }

    @Test
    void badNamesAreRefused() {
        assertBadName(() -> Krb5MechFactory.getNameElement((String) null, null));
        assertBadName(() -> Krb5MechFactory.getNameElement((byte[]) null, null));
        // Each is refused as a host-based service: empty service, empty host, an escaped @ inside
        // the service, and a second @.
        for (String name : new String[] {"@localhost", "HTTP@", "HT\\@TP@localhost",
                                         "HTTP@localhost@localhost"}) {
            assertBadName(() -> Krb5MechFactory.getNameElement(name,
                GSSName.NT_HOSTBASED_SERVICE));
        }
        // Three bytes are too short for the four-byte length; the next array claims 9 name bytes
        // but carries one.
        assertBadName(() -> Krb5MechFactory.getNameElement(new byte[] {0, 0, 0},
            GSSName.NT_EXPORT_NAME));
        assertBadName(() -> Krb5MechFactory.getNameElement(new byte[] {0, 0, 0, 9, 'a'},
            GSSName.NT_EXPORT_NAME));
    }

    interface NameAction {
        GSSNameSpi run() throws GSSException;
    }

    /**
     * Checks the major code of the thrown GSSException, so a failure of another kind does not
     * pass.
     */
    private static void assertBadName(NameAction action) {
        assertEquals(GSSException.BAD_NAME,
            assertThrows(GSSException.class, action::run).getMajor());
    }
}
