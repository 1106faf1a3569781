/*
 * Tests the parts of the DES3 and AES256 encryption types that run without asking for a cipher.
 * These are argument checks that throw IllegalArgumentException, UnsupportedOperationException for
 * a null initial vector, KeyStretcher's n-fold against fixed expected vectors, and truncated
 * HMAC-SHA1 under concurrent calls. DATA is 32 zero bytes, used only to get past the null check on
 * the data.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * What runs before the cipher is asked for: the argument checks and the n-fold.
 */
class EncryptionTypeTest {

    private static final byte[] DATA = new byte[32];

    private static void assertIllegal(Executable executable) {
        assertThrows(IllegalArgumentException.class, executable);
    }

    @Test
    void des3ArgumentsAreChecked() {
        Des3EType des3 = new Des3EType();
        byte[] key = new byte[Des3EType.KEY_SIZE];
        // Refused: null data, a null key, a 16-byte key, a 16-byte initial vector, 19 bytes of
        // ciphertext, an 8-byte key to derive from and a null derivation constant.
        assertIllegal(() -> des3.encrypt(null, key, 1));
        assertIllegal(() -> des3.encrypt(DATA, null, 1));
        assertIllegal(() -> des3.encrypt(DATA, new byte[16], 1));
        assertIllegal(() -> des3.encrypt(DATA, key, new byte[16], 1));
        assertIllegal(() -> des3.decrypt(new byte[19], key, 1));
        assertIllegal(() -> Des3EType.deriveKey(new byte[8], 1));
        assertIllegal(() -> Des3EType.deriveKey(key, (String) null));
        assertIllegal(() -> Des3EType.stringToKey(null));
        // A null array passed to the overload that takes an initial vector throws
        // UnsupportedOperationException instead of an argument error.
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(DATA, key, (byte[]) null));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(DATA, key, (byte[]) null));
    }

    @Test
    void aes256ArgumentsAreChecked() {
        Aes256CtsHmacSha1Etype aes = new Aes256CtsHmacSha1Etype();
        byte[] key = new byte[Aes256CtsHmacSha1Etype.KEY_SIZE_BYTES];
        assertIllegal(() -> aes.encrypt(null, key, 1));
        assertIllegal(() -> aes.encrypt(DATA, null, 1));
        // A 24-byte key, an 8-byte initial vector and 11 bytes of ciphertext are all refused by
        // AES256.
        assertIllegal(() -> aes.encrypt(DATA, new byte[24], 1));
        assertIllegal(() -> aes.encrypt(DATA, key, new byte[8], 1));
        assertIllegal(() -> aes.decrypt(new byte[11], key, 1));
        assertIllegal(() -> Aes256CtsHmacSha1Etype.stringToKeyDefault(null));
        // A password holding é and a salt ending in a newline are both refused before any key is
        // made.
        assertIllegal(() -> Aes256CtsHmacSha1Etype.stringToKeyDefault("pass\u00e9"));
        assertIllegal(() -> Aes256CtsHmacSha1Etype.stringToKeyWithSalt("password", "salt\n"));
        assertIllegal(() -> Aes256CtsHmacSha1Etype.stringToKeyBytes(key, null));
        assertThrows(UnsupportedOperationException.class, () -> aes.encrypt(DATA, key, (byte[]) null));
        assertThrows(UnsupportedOperationException.class, () -> aes.decrypt(DATA, key, (byte[]) null));
    }

    @Test
    void nfoldMatchesRfc3961() {
        // Each row gives the input, the output length in bytes and the expected hex. 8 bytes is 16
        // hex digits, 7 is 14 and 21 is 42, so nfold's argument counts bytes.
        String[][] vectors = {
            {"012345", "8", "be072631276b1955"},
            {"password", "7", "78a07b6caf85fa"},
            {"kerberos", "21", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4"},
        };
        for (String[] v : vectors) {
            KeyStretcher stretcher = new KeyStretcher(v[0]);
            assertEquals(v[2], HexFormat.of().formatHex(stretcher.nfold(Integer.parseInt(v[1]))), v[0]);
        }
    }

    @Test
    void hmacStaysRightWhenThreadsRunAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            Callable<Boolean> job = () -> {
                byte[] key = new byte[32];
                // Each thread fills its key from its own thread id, cast to a byte, and hashes its
                // own name, so a result mixed up with another thread's would not match.
                Arrays.fill(key, (byte) Thread.currentThread().getId());
                byte[] data = Thread.currentThread().getName().getBytes();
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key, "HmacSHA1"));
                // The reference is the JDK Mac result cut to MAC_TRUNCATED_SIZE, computed before
                // the loop with the same Mac that is then handed to hmacWith.
                byte[] expected = Arrays.copyOf(mac.doFinal(data), Aes256CtsHmacSha1Etype.MAC_TRUNCATED_SIZE);
                for (int i = 0; i < 5000; i++) {
                    if (!Arrays.equals(expected, Aes256CtsHmacSha1Etype.hmacWith(data, key, mac))) {
                        return false;
                    }
                }
                return true;
            };
            // Four copies run at once on four threads. get rethrows any exception a job hit, and
            // false means some call disagreed with its reference.
            for (Future<Boolean> result : pool.invokeAll(List.of(job, job, job, job))) {
                assertTrue(result.get());
            }
        } finally {
            pool.shutdown();
        }
    }
}
