/*
 * Runs in order: a name round trip, then a KDC exchange. The user name is exported to bytes and
 * parsed back as NT_EXPORT_NAME. The request object is then sent and afterwards asked for its
 * reply. Any exception ends main, which declares throws Exception.
 */
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbKdcRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSName;

/**
 * Makes Kerberos names, then sends an encoded AS-REQ, read in hex from the
 * file given as the argument, to the KDC of the default realm of krb5.conf.
 */
public class KdcExample {

    public static void main(String[] args) throws Exception {
        GSSNameSpi user = Krb5MechFactory.getNameElement("alice@TEST.REALM", GSSName.NT_USER_NAME);
        GSSNameSpi service = Krb5MechFactory.getNameElement("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE);
        // Goes through the byte[] overload of getNameElement, with the exported form of the user
        // name as input.
        GSSNameSpi imported = Krb5MechFactory.getNameElement(user.export(), GSSName.NT_EXPORT_NAME);
        System.out.println("user: " + user + ", service: " + service);
        // Both operands are declared GSSNameSpi, so the most specific overload,
        // equals(GSSNameSpi), is called and not Object.equals.
        System.out.println("exported and imported: " + imported + ", equal: " + imported.equals(user));

        // trim drops the file's trailing newline. parseHex throws IllegalArgumentException on an
        // odd digit count or a non-hex character.
        byte[] asReq = HexFormat.of().parseHex(Files.readString(Path.of(args[0])).trim());
        KrbKdcRequest request = new KrbKdcRequest(asReq);
        String kdc = request.sendToRealm(null);
        byte[] reply = request.getResponse();
        // Arrays.copyOf pads with zero bytes, so a 5-byte reply still prints 8 bytes, the last
        // three 00.
        System.out.println("KDC " + kdc + " replied " + reply.length + " bytes: "
            + HexFormat.of().formatHex(Arrays.copyOf(reply, 8)) + "...");
    }
}
