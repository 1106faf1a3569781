/*
 * Implements a triple-DES Kerberos encryption type whose every key is derived from a 24-byte base
 * key and an integer usage. encrypt prepends a random 8-byte confounder, zero-pads to whole
 * blocks, encrypts under one derived key, and appends a 20-byte keyed MAC of the padded plaintext
 * made under a second derived key. decrypt reverses this and stores the result in the decrypted
 * field, which decryptedData returns afterwards. deriveKey repeatedly encrypts a folded usage
 * constant under the base key and spreads the 21 gathered bytes into 24 with makeKey. stringToKey
 * feeds a password through the same path. Messages and algorithm names come from lookupStrings by
 * index.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformEncoding;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {

    /**
     * Named usage values. The usage int given to encrypt or decrypt goes big-endian into the first
     * four bytes of the five-byte derivation constant.
     */
    private static final int KD_USAGE_MIN = 1;
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    private static final int KD_USAGE_MAX = 24;

    /**
     * Candidate fifth bytes of the derivation constant. KD_ENCRYPTION gives the cipher key ke and
     * KD_INTEGRITY the MAC key ki, so one usage yields two different keys.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;
    /**
     * 24 bytes are three 8-byte DES blocks. NFOLD_SIZE is the 3 × 7 bytes of raw material that
     * makeKey widens to 24. BLOCK_SIZE is the cipher block, confounder and IV length.
     */
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;

    /**
     * Length of the appended MAC. hmacSha1 rejects any other output length, and decrypt splits
     * this many bytes off the end.
     */
    public static final int SHA1_DIGEST_SIZE = 20;        
    /**
     * Eight bytes, so deriveKey uses it as the plaintext block directly rather than n-folding it.
     */
    private static final byte[] KERBEROS = {'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'};
    /**
     * Substituted whenever an IV is null, both here and in des3encrypt.
     */
    private static final byte[] ZERO_IV = new byte[]{0,0,0,0,0,0,0,0};

    /**
     * Instance state written only by a successful decrypt and read by decryptedData. Each decrypt
     * overwrites it, so read it before the next decrypt on the same object.
     */
    private byte[] decrypted = null;
    
    /**
     * Prefix for every debug line in this class, restored at class initialisation by the same
     * two-step routine as lookupStrings.
     */
    private static String DES3 = decodeString(decodeChars(""));
    

    /**
     * Get the Encryption Type.
     * @return the encryption type
     */
    @Override
    public int eType() {
        // Returns the same value as keyType.
        return 16;
    }

    /**
     * Get the decrypted data.
     * @return the decrypted data. null if the initialization is not from decryption.
     */
    @Override
    public final byte[] decryptedData(byte[] iv) {
        // The iv argument plays no part. The result is null until a decrypt on this instance
        // completes without error.
        return decrypted;
    }

    /*
     * Get the confounder size.
     * @return 8, the confounder size.
     */
    @Override
    public int confounderSize() {
        // encrypt prepends exactly one block of random bytes, and decrypt strips the same 8 bytes.
        return BLOCK_SIZE;
    }

    /*
     *  Get the padding minimum size.
     *  @return The minimum size of the padding.
     */
    @Override
    public int minimumPadSize() {
        // encrypt pads with 0 to 7 zero bytes, so input already a multiple of 8 gets no padding.
        return 0;
    }

    /*
     * Get the block size.
     * @return the block size.
     */
    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Checksums are not calculated by this encryption type.
     *
     * @param baseKey is not used.
     * @param usage is not used.
     * @return null.
     */
    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage)
        throws KrbCryptoException {
        // No checksum is produced here. Integrity comes from the MAC that encrypt appends.
        return null;
    }
    
    /*
     * Get the checksum size.
     * @return -1.
     */
    @Override
    public int checksumSize() {
        // Returns -1, in line with calculateChecksum producing nothing. checksumType does the
        // same.
        return -1;
    }

    /*
     * Get the checksum type.
     * @return -1.
     */
    @Override
    public int checksumType() {
        return -1;
    }

    /*
     * Get the key type.
     * @return the key type.
     */
    @Override
    public int keyType() {
        return 16;
    }

    /*
     * Get the key size.
     * @return the key size.
     */
    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * Overloads without a usage number are refused through I18NException with message key
     * lookupStrings[6]. Only the usage-taking overloads derive keys.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
        throws KrbCryptoException {

        I18NException.throwUnsupportedOperationException(lookupStrings[6]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] iv)
        throws KrbApErrException, KrbCryptoException {

        I18NException.throwUnsupportedOperationException(lookupStrings[6]);
    }
     
    @Override
    public final byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException {

        I18NException.throwUnsupportedOperationException(lookupStrings[6]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException {

        I18NException.throwUnsupportedOperationException(lookupStrings[6]);
    }
                
    /**
     * Decrypts the cipher text using key bytes and
     * a zero initialization vector using the specified usage.
     * The plain text is then available from decryptedData().
     * @param cipher is the cipher text with the checksum appended.
     * @param key is key to use in bytes.
     * @param usage the int indicates which key to use.
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException {
        // A null IV here becomes ZERO_IV in the four-argument overload.
        decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key,
                              byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException {

        // Logs the usage number with the thread name when crypto debugging is on.
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug( 
                              lookupStrings[3] + 
                              Thread.currentThread().getName() +
                              lookupStrings[5]).out(
                              Krb5Debug.CRYPTO, DES3 + lookupStrings[17] + usage);
                                          
        // Rejects null data or key, a key that is not 24 bytes, and an IV that is not 8 bytes.
        checkInputs(cipher, key, iv, usage);

        // The input must at least hold the 20-byte MAC. A 20-byte input leaves an empty ciphertext
        // part.
        if (cipher.length < SHA1_DIGEST_SIZE) 
            I18NException.throwIllegalArgumentException(lookupStrings[20]);                                         

        if (iv == null)
            iv = ZERO_IV;

        byte[] ke = null, ki = null;
        try {
            // Five bytes: four big-endian usage bytes plus a selector byte set below. For example,
            // usage 3 gives 00 00 00 03 AA for encryption. That is not 8 bytes long, so deriveKey
            // n-folds it.
            byte[] us = new byte[5];
            intToBytesMSBF(usage, us); 
            // Everything before the trailing MAC is ciphertext. For a 44-byte input this is 24
            // bytes.
            int plength = cipher.length - SHA1_DIGEST_SIZE;
            byte[] tmpcipher = new byte[plength];
            System.arraycopy(cipher, 0, tmpcipher, 0, plength);

            us[4] = KD_ENCRYPTION;
            ke = deriveKey(key, us);
            // The result still holds the confounder and any zero padding, which is exactly what
            // encrypt fed to the MAC.
            byte[] plain = des3encrypt(tmpcipher, iv, ke, Cipher.DECRYPT_MODE);
            plength = SHA1_DIGEST_SIZE;
            byte[] receivedChecksum = new byte[plength];
            System.arraycopy(cipher, cipher.length - plength, receivedChecksum, 0,
                             plength);
            // Only the selector byte changes, so ki is derived from the same usage bytes with
            // KD_INTEGRITY.
            us[4] = KD_INTEGRITY;
            ki = deriveKey(key, us);
            // The MAC is recomputed over the decrypted plaintext, not the ciphertext, matching how
            // encrypt computed it.
            byte[] checksum = hmacSha1(plain, ki);
            // On mismatch the received MAC is hex-dumped to the debug log and a KrbApErrException
            // is raised. decrypted keeps its earlier value.
            if (!Arrays.equals(checksum, receivedChecksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug krb5debug =
                                  new Krb5Debug(
                                  lookupStrings[3] + 
                                  Thread.currentThread().getName() +
                                  lookupStrings[5]);									  
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[18]);
                    krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[15] + 
                                      new HexDumpEncoder().encodeBuffer(receivedChecksum));                    
                }
                throw new KrbApErrException(31);

            }
            // A valid plaintext must hold at least the 8-byte confounder.
            if (plain.length < BLOCK_SIZE) {
                throw new KrbApErrException(31,
                                            lookupStrings[19], null);           
            }

            // Drops the confounder. Trailing zero padding stays in the stored result: 13 bytes of
            // data come back as 16, the last 3 zero.
            byte[] newplain = new byte[plain.length - BLOCK_SIZE];
            System.arraycopy(plain, BLOCK_SIZE, newplain, 0,
                             newplain.length);
            decrypted = newplain;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(
                                  lookupStrings[3] + 
                                  Thread.currentThread().getName() +
                                  lookupStrings[5]);									  
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[16]);
            }
        } catch (KrbCryptoException kcExc) {
            // Crypto errors pass through unchanged. Any exception that is not already a
            // KrbCryptoException is rewrapped as message text.
            throw kcExc;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Derived keys are zeroed on every exit. The null checks cover a failure before either
            // key was assigned.
            if (ke != null) {
                Arrays.fill(ke, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    /**
     * Encrypts the plain text data using the key bytes and specified usage.
     * @param data is the array of plain text data.
     * @param key is key bytes to use.
     * @param usage the int indicates which key to use.
     * @return The array of encrypted cipher text bytes.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException {
        // A null IV becomes ZERO_IV in the four-argument overload.
        return encrypt(data, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, 
                                byte[] iv, int usage)
        throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(lookupStrings[3] + 
                                  Thread.currentThread().getName() +
                                  lookupStrings[5]).out(Krb5Debug.CRYPTO, 
                                  DES3 + lookupStrings[4] + usage);
        }

        checkInputs(data, key, iv, usage);

        if (iv == null)
            iv = ZERO_IV;

        byte[] ke = null, ki = null;

        try {

            byte[] us = new byte[5];
            intToBytesMSBF(usage, us); 

            us[4] = KD_ENCRYPTION;
            ke = deriveKey(key, us);

            us[4] = KD_INTEGRITY;
            ki = deriveKey(key, us);

            // Bytes needed to reach a block boundary. 13 bytes gives 13 % 8 = 5, so 3. 16 bytes
            // gives 0.
            int plength = (data.length % BLOCK_SIZE == 0)
                ? 0 : (BLOCK_SIZE - (data.length % BLOCK_SIZE));
            byte[] confounder = Confounder.generate(BLOCK_SIZE);

            // Layout is confounder, data, padding. For 13 data bytes that is 8 + 13 + 3 = 24, and
            // the result is 24 + 20 = 44 bytes. Empty data still gives 8 + 20 = 28.
            byte[] tmpdata = new byte[data.length + confounder.length + plength];

            System.arraycopy(confounder, 0, tmpdata, 0, confounder.length);

            System.arraycopy(data, 0, tmpdata, confounder.length, data.length);

            if (plength != 0) {
                // Fills the padding region with zero bytes, the value decrypt leaves in place.
                Arrays.fill(tmpdata, confounder.length + data.length, 
                            tmpdata.length, (byte) 0);
            }
            byte[] cipher = des3encrypt(tmpdata, iv, ke, Cipher.ENCRYPT_MODE);
            // The MAC covers the plaintext block, including confounder and padding, so decrypt can
            // check it only after decrypting.
            byte[] myHash = hmacSha1(tmpdata, ki);
            byte[] result = new byte[cipher.length + myHash.length];

            System.arraycopy(cipher, 0, result, 0, cipher.length);

            System.arraycopy(myHash, 0, result, cipher.length, myHash.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug                     = new Krb5Debug(
                                                          lookupStrings[3] +
                                                          Thread.currentThread().getName() +
                                                          lookupStrings[5]);															  
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[2]);
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + result);
            }
            return result;
        } catch (KrbCryptoException kcExc) {
            throw kcExc;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true); 
        } finally {
            // Both derived keys are wiped whether encryption succeeded or threw.
            if (ke != null) {
                Arrays.fill(ke, (byte) 0);
            }
            if (ki != null) {
                Arrays.fill(ki, (byte) 0);
            }
        }
    }

    /**
     * Validates lengths only. The usage value is accepted as given, and a null IV is allowed
     * because callers substitute ZERO_IV.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {

        if (data == null)            
            I18NException.throwIllegalArgumentException(
                              lookupStrings[24]);

        if (key == null)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[8]);

        if (key.length != KEY_SIZE)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[10],
                              new Integer[]{ new Integer(KEY_SIZE), 
                                    new Integer(key.length)});

        if (iv != null) {
            if (iv.length != BLOCK_SIZE)
                I18NException.throwIllegalArgumentException(
                                  lookupStrings[23],
                                  new Integer[]{ new Integer(BLOCK_SIZE), 
                                        new Integer(iv.length)});                                                                    
        }
    }

    /**
     * One routine serves both directions: mode selects encryption or decryption. Cipher and key
     * algorithm names come from lookupStrings[27] and lookupStrings[26], and a null IV means all
     * zeros. doFinal processes the whole array at once. Any failure, including an unknown
     * algorithm or a bad key, surfaces as a KrbCryptoException with the cause's text.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] iv, 
                                     byte[] key, int mode) 
        throws KrbCryptoException {

        try {
            Cipher cipher = Cipher.getInstance(lookupStrings[27]);
            SecretKeySpec secKey = new SecretKeySpec(key, lookupStrings[26]);

            if (iv == null)
                iv = ZERO_IV;

            cipher.init(mode, secKey, new IvParameterSpec(iv),
                        new SecureRandom());

            byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug krb5debug = new Krb5Debug(
                                                          lookupStrings[3] + 
                                                          Thread.currentThread().getName() +
                                                          lookupStrings[5]);                      
                krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[28]);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a keyed MAC with the algorithm named by lookupStrings[13] over the whole data
     * array. Output that is not exactly 20 bytes is refused, because decrypt and encrypt both
     * assume that length when splitting and appending.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key) 
        throws KrbCryptoException {

        byte[] result = null;

        try {
            Mac sha1 = Mac.getInstance(lookupStrings[13]);
            SecretKeySpec secKey = new SecretKeySpec(key, lookupStrings[11]);

            sha1.init(secKey);
            sha1.update(data);
            result = sha1.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        // Reached only if the Mac call succeeded, since the catch above always throws, so result
        // is non-null here.
        if (result.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException( 
                              lookupStrings[14], 
                              new Integer[]{ new Integer(result.length), 
                                    new Integer(SHA1_DIGEST_SIZE)});
        } 
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(
                                              lookupStrings[3] + 
                                              Thread.currentThread().getName() +
                                              lookupStrings[5]);              
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[12]);
            krb5debug.out(Krb5Debug.CRYPTO, result);
        }

        return result;
    }

    /**
     * Writes the int big-endian into bytes 0 to 3 and leaves any further bytes alone. The caller
     * owns the array and sets byte 4 separately. For example, 258 becomes 00 00 01 02.
     */
    static final void intToBytesMSBF(int i, byte[] bytes) {
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>> 8);
        bytes[3] = (byte) i;
    }

    /**
     * Allocating variant used by deriveKey(byte[], int). Its 4-byte result is not 8 long, so it is
     * always n-folded.
     */
    private static final byte[] intToBytesMSBF(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) i;
        return result;
    }

    /**
     * Folds the password to 21 bytes, widens them to a 24-byte key with makeKey, then derives the
     * final key from that with the 8-byte KERBEROS constant.
     */
    public static final byte[] stringToKey(String string) 
        throws KrbCryptoException {

        if (string == null)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[25]);

        KeyStretcher ks = new KeyStretcher(string);                       
        byte[] nfoldpwd = ks.nfold(NFOLD_SIZE);
        byte[] tkey = makeKey(nfoldpwd);
        return deriveKey(tkey, KERBEROS);
    }

    /**
     * The salt is simply appended to the password. A null salt yields the same key as the unsalted
     * call.
     */
    public static final byte[] stringToKey(String string, String salt)
        throws KrbCryptoException {

        if (salt != null) {
            return stringToKey(string + salt);
        } else {
            return stringToKey(string);
        }
    }

    /**
     * Turns the usage text into bytes with the charset named by lookupStrings[22] or
     * lookupStrings[21], depending on PlatformEncoding. If that lookup throws, it falls back to
     * the platform default encoding.
     */
    public static final byte[] deriveKey(byte[] key, String usage) 
        throws KrbCryptoException {

        if (usage == null) {
            I18NException.throwIllegalArgumentException(
                              lookupStrings[7]);
        }
        
        byte[] tempbyte=null;
        try {
            if(PlatformEncoding.useAlternateEncoding())
                tempbyte = usage.getBytes(lookupStrings[22]);
            else
                tempbyte = usage.getBytes(lookupStrings[21]);
        }
        catch(Exception e) {
            tempbyte = usage.getBytes();
        }            
        return deriveKey(key, tempbyte);
    }

    public static final byte[] deriveKey(byte[] key, int usage) 
        throws KrbCryptoException {

        return deriveKey(key, intToBytesMSBF(usage));
    }

    /**
     * Requires a 24-byte key and a non-null usage. The usage becomes an 8-byte block, which is
     * encrypted under the key with a zero IV repeatedly, each output being the next input, until
     * 21 bytes are collected.
     */
    public static final byte[] deriveKey(byte[] key, byte[] usage) 
        throws KrbCryptoException {

        if (key == null)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[8]);

        if (usage == null) {
            I18NException.throwIllegalArgumentException(
                              lookupStrings[7]);

        }

        if (key.length != KEY_SIZE)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[10],
                              new Integer[]{ new Integer(KEY_SIZE), 
                                    new Integer(key.length)});

        byte[] plain = null;
        byte[] cipher = null;
        byte[] folded = new byte[NFOLD_SIZE];

    // An 8-byte usage is copied as is. Any other length, including empty, is n-folded to 8 bytes.
    if (usage.length == BLOCK_SIZE) {
            plain = new byte[BLOCK_SIZE];
            System.arraycopy(usage, 0, plain, 0, BLOCK_SIZE);
        } else {
            KeyStretcher ks = new KeyStretcher(usage);
            plain = ks.nfold(BLOCK_SIZE);
        }

        // Trace: the first pass copies 8 bytes (left 21 → 13, counter 8), and the second copies 8
        // more (left 5, counter 16). The third finds left ≤ 8 and copies 21 − 16 = 5 bytes, then
        // stops.
        int left = NFOLD_SIZE;
        int counter = 0;
        while (counter < NFOLD_SIZE) {
            cipher = des3encrypt(plain, null, key, Cipher.ENCRYPT_MODE);
            if (left <= BLOCK_SIZE) {
                System.arraycopy(cipher, 0, folded, counter,
                                 NFOLD_SIZE - counter);
                break;
            }
            System.arraycopy(cipher, 0, folded, counter, BLOCK_SIZE);
            System.arraycopy(cipher, 0, plain, 0, BLOCK_SIZE);
            left -= BLOCK_SIZE;
            counter += BLOCK_SIZE;
        }

        // Intermediate blocks are cleared before the folded bytes are widened into the returned
        // key.
        Arrays.fill(plain,  (byte)0);
        Arrays.fill(cipher,  (byte)0);
        byte[] output = makeKey(folded);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug krb5debug = new Krb5Debug(
                                              lookupStrings[3] + 
                                              Thread.currentThread().getName() +
                                              lookupStrings[5]);              
            krb5debug.out(Krb5Debug.CRYPTO, DES3 + lookupStrings[9]);
        }

        return output;
    }

    /**
     * Requires exactly 21 bytes and builds three 8-byte blocks. Each block takes 7 consecutive
     * input bytes plus an eighth byte assembled from their low bits.
     */
    private static final byte[] makeKey(byte[] data) {

        if (data == null)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[0]);

        if (data.length != NFOLD_SIZE)
                        I18NException.throwIllegalArgumentException(
                              lookupStrings[1],
                              new Integer[]{ new Integer(data.length), 
                                    new Integer(NFOLD_SIZE)});

        byte[] result = new byte[KEY_SIZE];

        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 7; k++)
                result[8 * i + k] = data[i * 7 + k];
            // The low bit of block byte k goes to bit k+1 of the eighth byte. If only bytes 0 and
            // 6 have their low bit set, the eighth byte is (1<<1) | (1<<7) = 0x82.
            result[8 * i + 7] = 
                (byte) (((result[8 * i] & 0xFF & 0x01) << 1) |
                        ((result[8 * i + 1] & 0xFF & 0x01) << 2) |
                        ((result[8 * i + 2] & 0xFF & 0x01) << 3) |
                        ((result[8 * i + 3] & 0xFF & 0x01) << 4) |
                        ((result[8 * i + 4] & 0xFF & 0x01) << 5) |
                        ((result[8 * i + 5] & 0xFF & 0x01) << 6) |
                        ((result[8 * i + 6] & 0xFF & 0x01) << 7));
                // Each finished 8-byte block at offset 8*i is handed to DesKeyParity.fixParity
                // before the next block is built.
                DesKeyParity.fixParity(result, 8 * i);
        }

        return result;
    }
    
    

    /**
     * Message keys and algorithm names referred to by fixed index throughout the class. Reordering
     * or removing entries changes what every index refers to. All are restored once at class
     * initialisation.
     */
    private static String[] lookupStrings = new String[]{
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),    
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
                                decodeString(decodeChars("")),
    };


    /*
     * First step of restoring an encoded string literal: a single
     * character string has its character flipped, longer ones are
     * returned unchanged.
     */
    private static char[] decodeChars(String obfusString){        
        // A string of any length other than one is returned as its characters unchanged, an empty
        // one as an empty array. Only a single character is xored with 33.
        char[] ex = obfusString.toCharArray();                                
        int length;

        // Every length except 1 returns at the first check, so the body runs once.
        do {
            length = ex.length;
            if (length != 1) {
                return ex;
            }
        } while (length == 0);
        ex[0] ^= 33;        
        return ex;            
    }
    
    /*
     * Second step of restoring an encoded string literal: every
     * character is xored with a five value repeating key.
     */
    private static String decodeString(char[] ac){
        // Xors each character in place with a key chosen by position modulo 5: 108, 35, 23, 34,
        // 33. Index 6 uses 35 because 6 % 5 = 1. The interned result lets equal entries share one
        // String instance.
        int length = ac.length;
        int i = 0;
        while (i < length) {
            char mChar;

            switch(i%5){
                case 0:
                    mChar = 108;
                    break;
                case 1:
                    mChar = 35;
                    break;
                case 2:
                    mChar = 23;
                    break;
                case 3:
                    mChar = 34;
                    break;
                default:
                    mChar = 33;
                    break;
            }

            ac[i] = (char) (ac[i] ^ mChar); 

            i = i+1;            
        }

        return new String(ac).intern();
    }    

}
