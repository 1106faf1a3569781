/*
 * Represents a Kerberos V5 principal as a GSS-API name element. A name can arrive as a string, as
 * raw bytes, or as a ready PrincipalName. Raw bytes may be an exported token: a 4-byte big-endian
 * length followed by the principal text. String names go through initName, which checks the name
 * type and calls resolveName; that method builds the full principal, adding a host and realm for
 * host-based services and a default realm for bare user names. export and parseExportedName use
 * the same charset choice so exported names read back the same way. Message texts and the
 * principal-type Oid come from a static table built at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/** 
 * Kerberos V5 specific implementation of the 
 * {@link org.ietf.jgss.GSSName GSSName} interface.
 */
class Krb5NameElement implements GSSNameSpi
{
    /**
     * Holds the resolved principal. Every constructor either sets it or throws, and the methods
     * below still answer a null value with an empty array or null instead of failing.
     */
    private PrincipalName principalName =  null;
    private byte[] tokenId = {(byte)0x04,(byte)0x01};
    private Debug debug = new Debug();
    /**
     * Set only by initName, so it stays null for names built from a PrincipalName or from exported
     * bytes; such names are never treated as anonymous.
     */
    private Oid nameType = null;

    /**
     * Filled in by the static block below; if building the Oid fails, the error is only logged and
     * this stays null.
     */
    private static Oid krb5PrincipalOid;

    /**
     * Built at class load by running each entry through toXorChars and then decodeString. The
     * entries are used by index as message keys, charset names, config keys, a default service
     * name and the principal Oid text.
     */
    private static String[] messages = {
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars("")), 
            decodeString(toXorChars(""))
        };
                           
    static {
        try {
            // Static initializers run in textual order, so this block must stay above
            // supportedNameTypes for that array to capture the assigned Oid.
            krb5PrincipalOid = new Oid(messages[33]);
        } catch (Exception e) {
            // A local Debug is needed because the instance field is not reachable from a static
            // context.
            Debug debug = new Debug();
            debug.out(Debug.CONFIG, decodeString(toXorChars("")) + e);
        }
    }

    /**
     * Checked by initName through containedIn, so only these Oids are accepted for string names.
     */
    private static final Oid[] supportedNameTypes = { 
                                   GSSName.NT_HOSTBASED_SERVICE,
                                   GSSName.NT_USER_NAME,
                                   GSSName.NT_MACHINE_UID_NAME,
                                   GSSName.NT_STRING_UID_NAME,
                                   GSSName.NT_EXPORT_NAME,
                                   GSSName.NT_ANONYMOUS,
                                   GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
                                   krb5PrincipalOid
                                   };

    /**
     * Returns the provider which instantiated this object.
     *
     * @return The provider which instantiated this object.
     */
    public Provider getProvider(){
        // The provider is not stored here; it is fetched from Krb5MechFactory on every call.
        return Krb5MechFactory.getKrb5Provider();
    }

    /** 
     * Compares this GSSNameSpi to another GSSNameSpi.
     * @param another A GSSNameSpi.
     * @return true If the supplied GSSNameSpi is the same as this one.
     * @throws GSSException
     */
    public boolean equals(GSSNameSpi another) throws GSSException {
        // An anonymous name compares unequal to everything, including itself, because this test
        // comes before any principal comparison.
        if (another == null || !(another instanceof Krb5NameElement) || 
                                            isAnonymousName()     ||
                                            another.isAnonymousName()) { 
            return false;
        } else {
            Krb5NameElement krb5another = (Krb5NameElement) another;

            // Two elements that both lack a principal are unequal rather than equal.
            if (principalName != null && krb5another.principalName != null) {
                return principalName.equals(krb5another.principalName);
            } else {
                return false;
            }
        }
    }
      
    /** 
     * Returns a flat name representation for this object 
     * @return The exported name.
     * @throws GSSException
     */
    public byte[] export() throws GSSException {
        // A missing principal yields a zero-length array instead of an exception.
        if (principalName == null) {
            return new byte[0];
        }
        try {
            String fullPrincipalName = principalName.toString();
            byte[] principalBytes = null;
            
            try {
                // The charset chosen here must match the one parseExportedName uses, otherwise
                // non-ASCII principals would not read back the same way.
                if (com.ibm.security.krb5.internal.util.EncodingOption.isEnabled()) {
                    principalBytes = fullPrincipalName.getBytes(messages[11]);
                } else {
                    principalBytes = fullPrincipalName.getBytes(messages[14]);
                }
            } catch (Exception e) {
                // If the named charset cannot be used, the platform default charset is used
                // instead.
                principalBytes = fullPrincipalName.getBytes();
            }

            // For example, a 300-byte principal gives length 0x0000012C, so the header bytes
            // written are 00 00 01 2C, followed by the 300 principal bytes.
            int length = principalBytes.length;
            ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        
            // The length field is 4 bytes (32 bits) long in big endian
            outBuffer.write((length >>> 24) & 0xFF);
            outBuffer.write((length >>> 16) & 0xFF);
            outBuffer.write((length >>> 8 ) & 0xFF);
            outBuffer.write((length >>> 0 ) & 0xFF);

            outBuffer.write(principalBytes, 0, length);

            return outBuffer.toByteArray();

        } catch (Exception e) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[32],
                                                new String[]{e.toString()});
            // never returns!
            return null;
        }
    }

    /**  
     * Accessor method to return the type of mechanism 
     * @return The mechanism's Oid.
     */  
    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5MechOid();
    }

    /** 
     * Returns the name in string form.  
     * @return The name in string form.
     */  
    @Override
    public String toString() {
        if (principalName != null) {
            return principalName.toString();
        } else {
            return null;
        }
    }

    // A name is anonymous when its nameType is GSSName.NT_ANONYMOUS
    public boolean isAnonymousName () {
      if (nameType != null && nameType.equals(GSSName.NT_ANONYMOUS)) {
        return true;
      } else {
        return false;
      }
    }

    /** 
     * Returns all name types this implementation supports.
     * @return All name types this implementation supports.
     */  
    static Oid[] getNameTypes() {
        return supportedNameTypes;
    }

    /** 
     * Parses an exported name: a 4-byte big-endian length followed
     * by the principal name bytes.
     * @param input The exported name.
     * @return The parsed PrincipalName.
     */
    private PrincipalName parseExportedName(byte[] input)
        throws GSSException {
        // For example, input 00 00 00 03 followed by three bytes gives length 3 and copies exactly
        // those bytes. Input under 4 bytes, or a declared length longer than the remaining bytes,
        // is rejected with BAD_NAME. Bytes after the declared length are ignored.
        int index = 0;

        // check preconditions
        if (input.length < (index + 4)) { 
            // need at least 4 bytes for the length
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[15],
                              new Integer[]{new Integer(input.length)});
        }

        // parse input[0..3], ASN Length number
        // assumed to be 32 bits long in big-endian byte order
        int length = (((input[index] & 0xFF) << 24) +
            ((input[index+1] & 0xFF) << 16) +
            ((input[index+2] & 0xFF) << 8) +
            ((input[index+3] & 0xFF) << 0));
        // The masks with 0xFF stop sign extension of each byte. A first byte of 0x80 or more still
        // produces a negative int, which the check below rejects.
        index += 4;  // now at the start of "value" field

        // check that principal component is long enough
        if (length < 0 || input.length - index < length) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[15],
                              new Integer[]{new Integer(input.length)});
        }

        byte[] data = new byte[length];
        System.arraycopy(input, index, data, 0, data.length);

        String unparsedName = null;
        
        try {
            if (com.ibm.security.krb5.internal.util.EncodingOption.isEnabled()) {
                // Same charset rule as export, so an exported name round-trips.
                unparsedName = new String(data, messages[11]);
            } else {
                unparsedName = new String(data, messages[14]);
            }
        } catch (Exception e) {
             unparsedName = new String(data);
        }

        debug.out(Debug.CONFIG, messages[12] + unparsedName);

        try {
            // The single-argument constructor is used, so no name type code is passed, unlike in
            // resolveName.
            return new PrincipalName(unparsedName);
        } catch (KrbException e) {
            // The Kerberos return code is kept as the minor status of the GSSException.
            I18NException.throwGSSException (GSSException.BAD_NAME,
                                             e.returnCode(),
                                             messages[16],
                                             new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[13],
                                                new String[]{e.toString()});
        }

        // never happens ...
        return null;
    }

    /**
     * Checks the name and nameType passed in and sets properties.
     */
    private void initName(String name, Oid nameType) throws GSSException {
        if (name == null) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[17]);
           }
        if (nameType == null) {
            // A missing type defaults to a user name, so resolveName will add the default realm to
            // a name without '@'.
            nameType = GSSName.NT_USER_NAME;
        } else if (!nameType.containedIn(getNameTypes())) {
            I18NException.throwGSSException (GSSException.BAD_NAMETYPE, 0,
                                                messages[18],
                                                new String[]{nameType.toString()});
        }
        this.nameType = nameType;
        // resolveName needs a non-null type, which the defaulting above ensures.
        resolveName(name, nameType);
     }

    /** 
     * Creates a new GSSNameSpi instance from primary string name.
     * @param name Primary string name.
     * @param nameType The name type Oid.
     * @throws GSSException
     */
    Krb5NameElement(String name, Oid nameType) throws GSSException {
        initName(name, nameType);
    }

    /** 
     * Creates a new Krb5NameElement instance from a byte array name.
     * If the nameType is NT_EXPORT_NAME it parses the name byte array 
     * as an exported name.
     * @param name The byte array for the name being constructed.
     * @param nameType The Oid for the type of name being passed in.
     * @throws GSSException
     */
    Krb5NameElement(byte[] name, Oid nameType) throws GSSException {
        if (name == null ) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[17]);
        }
        // Only NT_EXPORT_NAME takes the length-prefixed parse path. That path never calls
        // initName, so the name type stays null.
        if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
            // name is treated as "exported"
            principalName = parseExportedName(name);
        } else {
            String unparsedName;
            try {
                if (com.ibm.security.krb5.internal.util.EncodingOption.isEnabled()) {
                    unparsedName = new String(name, messages[11]);
                } else {
                    unparsedName = new String(name, messages[14]);
                }
            } catch (UnsupportedEncodingException ex) {unparsedName =
                  new String(name);
            }
            initName(unparsedName, nameType);
        }
    }

    /**
     * Constructor for Krb5NameElement. This constructor is package private
     * and may be used for just the name.
     * @param principal A PrincipalName object.
     * @throws GSSException
     */
    Krb5NameElement(PrincipalName principal) throws GSSException {
    	if (principal == null) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                 messages[17]);
    	}
        // The principal is used as given, with no name type and no realm resolution.
        principalName = principal;
    }

    /**
     * Given a Stringname in principle or host based service name format,
     * supply the realm and create Kerberos Principal Name.
     * @param name The name being passed in.
     * @param nameType The name type of the name being passed in.
     * @throws GSSException
     */
    private void resolveName(String name, Oid nameType)
        throws GSSException {
        
        if(nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || 
                      nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            String normalizedName = canonicalizeHost(name);
            debug.out(Debug.CONFIG, messages[19] + normalizedName);

            int atLoc = normalizedName.indexOf('@');
            if (atLoc == -1) {
                String at = messages[31];
                I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                    messages[29], 
                                                    new String[]{at, normalizedName});
            }
            // canonicalizeHost allows at most one '@', so exactly one separator is replaced. The
            // length does not change, so atLoc still marks where the host starts in krbName.
            String krbName = normalizedName.replace('@', '/');

            String host = krbName.substring(atLoc + 1);
            // A trailing ":port" is cut from the host used for realm lookup only; krbName keeps
            // it. A colon at position 0 is not treated as a port separator.
            int portLoc = host.lastIndexOf(':');
            if (portLoc > 0)
                host = host.substring(0, portLoc);

            debug.out(Debug.CONFIG, messages[28] + host);

            Config cfg = null;
            try {
                cfg = Config.getInstance();
            } catch (KrbException e) {
                I18NException.throwGSSException (GSSException.FAILURE, 0,
                                                    messages[27],
                                                    new String[]{e.toString()});
            }

            // Realm lookup order is: the NameRealmAction result, then a config entry for the host,
            // then a config entry for the domain suffix, then the uppercased domain, and finally
            // the configured default realm when the host has no dot.
            String realm = AccessController.doPrivileged
                (new NameRealmAction(this));
            if (realm == null) {
                realm = cfg.getDefault(host, messages[26]);
            }

            if (realm == null) {
                String domain = null;
                debug.out(Debug.CONFIG, messages[25]);
                int dotLoc = host.indexOf('.');
                if (dotLoc != -1) {
                    // The domain suffix keeps its leading dot: "box.dept.test" gives ".dept.test".
                    domain = host.substring(dotLoc);
                }

                if (domain != null) {
                    debug.out(Debug.CONFIG, messages[24] + domain);
                    realm = cfg.getDefault(domain, messages[26]);
                    if (realm == null) {
                        debug.out(Debug.CONFIG, messages[23]);
                        // If the config has no entry, the realm is taken from the domain itself:
                        // ".dept.test" becomes "DEPT.TEST".
                        realm = domain.substring(1).toUpperCase();
                    }
                } else {
                    debug.out(Debug.CONFIG, messages[22]);
                    // This config key pair also gives the default realm for user names and for
                    // getDefaultRealm.
                    realm = cfg.getDefault(messages[1], 
                                  messages[0]);
                }
            }

            if (realm == null) {
                I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                    messages[21],
                                                    new String[]{krbName});
            }
            debug.out(Debug.CONFIG, messages[20] + realm);

            name = krbName + "@" + realm;
        }  else if (nameType.equals(GSSName.NT_USER_NAME)) {
            Config cfg = null;
            try {
                cfg = Config.getInstance();
            } catch (Exception e) {
                I18NException.throwGSSException (GSSException.FAILURE, 0,
                                                    messages[27],
                                                    new String[]{e.toString()});
            }

            // A user name that already contains '@' keeps its own realm; otherwise the configured
            // default realm is added.
            int atLoc = name.indexOf('@');
            if (atLoc == -1) {
                String realm = cfg.getDefault(messages[1], 
                                     messages[0]);
                name = name + "@" + realm;
            }
        }

        // Types other than user, principal and host-based service map to code 0.
        int pName = nameTypeCode(nameType);

        try {
            principalName = new PrincipalName(name, pName);
        } catch (KrbException e) {
            I18NException.throwGSSException (GSSException.BAD_NAME,
                                             e.returnCode(),
                                             messages[16],
                                             new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                messages[13],
                                                new String[]{e.toString()});
        }
 
        // Reached only after the PrincipalName was built; each failure above raises a GSSException
        // first.
        debug.out(Debug.CONFIG, messages[30] + principalName.toString());
    }

    /** 
     * Returns the name type (Oid) for this name.
     * @return The name type (Oid) for this name.
     */  
    public Oid getStringNameType() {
        if (principalName == null) {
            return null;
        } else {
            try {
                // Any failure, including a code that nameTypeFromCode refuses, makes this method
                // return null instead of throwing.
                int nameTypeCode = principalName.getNameType();
                debug.out(Debug.CONFIG, messages[2] + nameTypeCode);
                return nameTypeFromCode(nameTypeCode);
            } catch (Exception e) {
                return null;
            }
        }
    }


    // Maps a Kerberos name type code to the matching GSS name type
    private static Oid nameTypeFromCode(int code) throws GSSException {
        Oid nameType = null;

        // Codes 0 and 1 both give NT_USER_NAME, so a name created with krb5PrincipalOid reports
        // NT_USER_NAME rather than that Oid.
        switch (code) {
            case 0:
            case 1:
                nameType = GSSName.NT_USER_NAME;
                break;
            case 3:
                nameType = GSSName.NT_HOSTBASED_SERVICE;
                break;
            default:
                I18NException.throwGSSException (GSSException.BAD_NAMETYPE, 0,
                                                    messages[3],
                                                    new Integer[]{new Integer(code)});
                break;

        }
        return nameType;
    }

    // Maps a GSS name type to the matching Kerberos name type code
    private static int nameTypeCode(Oid nameType) throws GSSException {
        // Starts at 0, which the other supported types, such as machine and string UID, keep.
        int code = 0;
        if (nameType.equals(GSSName.NT_USER_NAME) ||
                            nameType.equals(krb5PrincipalOid)) {
            code = 1;
        } else if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) || 
                    nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            code = 3;
        }   
        return code;
    }

    /**
     * Splits "service@host", or takes a bare service and uses the local host name, after refusing
     * malformed '@' use. The host is then resolved to an address and that address back to a name.
     * The result is "service@host" with the host in lower case, falling back to the given host if
     * lookup fails.
     */
    private String canonicalizeHost(String in) throws GSSException {
        try {
            String atStr = "@";
            int atLoc = in.indexOf('@');
            String host = null;
            String service = null;

            if (atLoc == -1) {
                // No host is specified; use the local host
                host = InetAddress.getLocalHost().getHostName();
                service = in;
            } else {
                if (in.startsWith(atStr) || in.endsWith(atStr)) {
                    //If there is no service, or no host, its bad
                    I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                        messages[8],
                                                        new String[]{in, atStr});
                }

                // The leading-'@' check above ensures atLoc is at least 1, so atLoc - 1 is a valid
                // index.
                if (in.charAt(atLoc - 1) == '\\') {
                    // The @ is escaped
                    I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                        messages[5],
                                                        new String[]{in, atStr});
                }

                if (in.indexOf('@', atLoc + 1) != -1) {
                    // More than one @
                    I18NException.throwGSSException (GSSException.BAD_NAME, 0,
                                                        messages[9],
                                                        new String[]{in, atStr});
                }

                host = in.substring(atLoc + 1);
                service = in.substring(0, atLoc);
            }

            String fullHost = null;

            try {
                // The lookup goes from name to address and back to name, so the reverse-lookup
                // host name replaces the given host name when both lookups succeed.
                String hostAddress = InetAddress.getByName(host).getHostAddress();
                fullHost = InetAddress.getByName(hostAddress).getHostName();
                debug.out(Debug.CONFIG,
                                 messages[6] + fullHost);
            } catch (Exception e) {
                // Lookup failed; keep using the original host name.
                debug.out(Debug.CONFIG,
                                 messages[10]);
                fullHost = null;
            }
            if (fullHost != null) {
                host = fullHost;
            }
            return service + atStr + host.toLowerCase();
        } catch (GSSException e) {
            // A GSSException is rethrown as is, so the BAD_NAME errors above are not rewrapped as
            // FAILURE by the next catch.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException (GSSException.FAILURE, 0,
                                                messages[7],
                                                new String[]{e.toString()});
            //Should never be called;
            return null;
        }
    }

    /**
     * Uses the principal's own realm when there is one, otherwise the default realm; the result
     * may still be null.
     */
    String getRealm() {

       String realm = null;

       if (principalName != null) { 
           realm = principalName.getRealmString();
       }

       if (realm == null) {
          realm = getDefaultRealm();
       }

       return realm;
    }

    PrincipalName getPrincipal() {
        return principalName;
    }

    /**
     * Builds the same host-based service principal as getServicePrincipal and returns it as text.
     */
    static String getPrincipalString(String service) throws GSSException {
        return getServicePrincipal(service).toString();
    }

    /**
     * A null service falls back to a fixed default service name. Each call builds a full
     * host-based name, so DNS lookups and realm resolution run every time.
     */
    static PrincipalName getServicePrincipal(String service)
        throws GSSException {

        String principal;

        if (service != null) {
            principal = service;
        } else {
            principal = messages[4];
        }

        Krb5NameElement host = new Krb5NameElement(principal, 
                                    GSSName.NT_HOSTBASED_SERVICE);
        return host.getPrincipal();
    }

    /**
     * Returns null when the Kerberos config cannot be loaded. Otherwise the privileged
     * DefaultRealmAction result comes first, then the configured default.
     */
    static String getDefaultRealm() {

        String realm;
        Config cfg = null;
        try {
           cfg = Config.getInstance(); 
        } catch (KrbException e) {
           return null;
        }

        realm = AccessController.doPrivileged
                   (new DefaultRealmAction());

        if (realm == null) {
           realm = cfg.getDefault(messages[1], messages[0]);
        }

        return realm;
    }

    // Flips the first char of a one-char string
    private static char[] toXorChars(String s)
    {
        // The loop body runs once. Any length other than one returns the array unchanged. A length
        // of one leaves the loop because its condition is false, and only then is the single char
        // XORed.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x35;
        return chars;
    }

    // XORs every char with a repeating 5-value key
    private static String decodeString(char[] chars)
    {
        // The key depends on the position modulo 5, so positions 0, 5, 10 and so on share a key.
        // XOR with the same key reverses itself. The interned result is the pooled copy of equal
        // strings.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    
}
