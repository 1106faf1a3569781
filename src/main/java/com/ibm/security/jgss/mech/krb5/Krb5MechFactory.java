/*
 * A static-only factory that cannot be instantiated. It holds the Kerberos mechanism Oid and one
 * Provider object for the package, and turns string or byte names into Krb5NameElement objects.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the elements of the Kerberos V5 mechanism.
 */
public final class Krb5MechFactory {

    /**
     * Built once when the class loads. A malformed string would surface as IllegalStateException
     * from GSSNameImpl.oid.
     */
    private static final Oid krb5MechOid = GSSNameImpl.oid("1.2.840.113554.1.2.2");

    /**
     * Provider's constructors are protected, so an anonymous subclass is needed to create an
     * instance.
     */
    private static final Provider krb5Provider =
        new Provider("Krb5", "1.0", "Kerberos V5 GSS-API mechanism") {
            // Provider is Serializable through Properties, hence the explicit version id.
            private static final long serialVersionUID = 1L;
        };

    private Krb5MechFactory() {
    }

    static Provider getKrb5Provider() {
        return krb5Provider;
    }

    /**
     * TokenProcessor.parseToken compares incoming tokens against the DER form of this Oid.
     */
    static Oid getKrb5MechOid() {
        return krb5MechOid;
    }

    /**
     * Creates a Kerberos name from a string name of the given type.
     * @param name the name.
     * @param nameType the name type, null for a user name.
     * @return the name element.
     * @throws GSSException if the name is not valid.
     */
    public static GSSNameSpi getNameElement(String name, Oid nameType)
        throws GSSException {
        // Each call makes a new element, so equal names are distinct objects; compare them with
        // equals(GSSNameSpi).
        return new Krb5NameElement(name, nameType);
    }

    /**
     * Creates a Kerberos name from a name in bytes of the given type,
     * an exported name when the type is NT_EXPORT_NAME.
     * @param name the name.
     * @param nameType the name type, null for a user name.
     * @return the name element.
     * @throws GSSException if the name is not valid.
     */
    public static GSSNameSpi getNameElement(byte[] name, Oid nameType)
        throws GSSException {
        return new Krb5NameElement(name, nameType);
    }
}
