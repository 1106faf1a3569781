package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption type 18 with a 32 byte key and a truncated HMAC.
 */
public final class Aes256CtsHmacSha1Etype extends EncryptionType {
	// private constants.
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

	public static final byte CHECKSUM_KEY_TAG = (byte) 0x99;

	public static final byte ENCRYPTION_KEY_TAG = (byte) 0xAA;

	public static final byte INTEGRITY_KEY_TAG = (byte) 0x55;

	public static final int KEY_SIZE_BYTES = 32;

	public static final int RANDOM_KEY_SEED_SIZE = 30;

	public static final int CONFOUNDER_SIZE = 16;

	public static final int CHECKSUM_SIZE = 12;

	public static final int MAC_TRUNCATED_SIZE = 12;

	public static final int DEFAULT_ITERATIONS = 4096;

	public static final int ITERATION_THRESHOLD = 1000000;

	public static final ThreadLocal<Mac> hmacInstance = new ThreadLocal<Mac>();

	private static final byte[] EMPTY_SALT = new byte[] {};

	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	private byte[] decryptedPlaintext = null;

	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private static String debugPrefix = decodeStringTable(decodeCharsXor(""));

	private static String strings[] = { decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")),
			decodeStringTable(decodeCharsXor("")) };

	@Override
	public int eType() {
		return 18;
	}

	@Override
	public final byte[] decryptedData(byte[] cipherText) {
		return decryptedPlaintext;
	}

	@Override
	public int confounderSize() {
		return CONFOUNDER_SIZE;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return 16;
	}

	@Override
	public byte[] calculateChecksum(byte[] baseKey, int keyUsage)
			throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 18;
	}

	@Override
	public int keySize() {
		return KEY_SIZE_BYTES;
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv)
			throws KrbCryptoException {

		I18NException.throwUnsupportedOperationException(strings[9]);
		return null;
	}

	@Override
	public final void decrypt(byte[] key, byte[] cipher, byte[] iv)
			throws KrbApErrException, KrbCryptoException {

		I18NException.throwUnsupportedOperationException(strings[9]);
	}

	@Override
	public final byte[] encrypt(byte[] key, byte[] cipher)
			throws KrbCryptoException {

		I18NException.throwUnsupportedOperationException(strings[9]);
		return null;
	}

	@Override
	public final void decrypt(byte[] key, byte[] cipher)
			throws KrbApErrException, KrbCryptoException {

		I18NException.throwUnsupportedOperationException(strings[9]);
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key, int keyUsage)
			throws KrbApErrException, KrbCryptoException {
		decrypt(cipherText, key, null, keyUsage);
	}

	@Override
	public final byte[] encrypt(byte[] plainText, byte[] key, int keyUsage)
			throws KrbCryptoException {
		return encrypt(plainText, key, null, keyUsage);
	}

	@Override
	public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] iv,
			int keyUsage) throws KrbCryptoException {

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug theDebug = new Krb5Debug(strings[7]
					+ Thread.currentThread().getName() + strings[3]);

			theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[22]
					+ keyUsage);
		}

		// Check the input parameters
		checkArguments(plaintext, key, iv, keyUsage);

		// if the iv is null iv = ZERO_IV;
		if (iv == null) {
			iv = ZERO_IV;
		}

		// encrypted confounder, plaintext and padding
		byte[] encryptedOutput = null;

		// truncated HMAC of the confounder, plaintext and padding
		byte[] checkSum = null;

		byte[] keyApostrophe = null;

		byte[] keyApostropheApostrophe = null;

		try {
			// derive the cipher key from the key usage number
			byte[] usageBuf = new byte[5];

			putIntBigEndian(keyUsage, usageBuf); // usageBuf gets modified
			usageBuf[4] = ENCRYPTION_KEY_TAG;

			keyApostrophe = deriveKeyDk(key, usageBuf);

			// derive the HMAC key
			usageBuf[4] = INTEGRITY_KEY_TAG;

			keyApostropheApostrophe = deriveKeyDk(key, usageBuf);

			int paddingLength = 0;
			int lastBlockLength = plaintext.length % blockSize();
			if (lastBlockLength != 0) {
				paddingLength = blockSize() - lastBlockLength;
			}

			// Generate the confounder of size blockSize()
			byte[] confounder = Confounder.generate(blockSize());

			byte[] paddedData = new byte[confounder.length + plaintext.length
					+ paddingLength];

			// confounder followed by the plaintext and zero padding
			System.arraycopy(confounder, 0, paddedData, 0, confounder.length);
			System.arraycopy(plaintext, 0, paddedData, confounder.length,
					plaintext.length);
			if (paddingLength != 0) {
				Arrays.fill(paddedData, confounder.length + plaintext.length,
						paddedData.length, (byte) 0);
			}

			// encrypt the confounder, plaintext and padding
			encryptedOutput = applyCipher(paddedData, iv, keyApostrophe,
					Cipher.ENCRYPT_MODE);

			// Instantiate the HMAC and get the checksum
			hmacInstance.set(Mac.getInstance(strings[0]));

			// generate HMAC on the Confounder and plaintext

			checkSum = truncatedHmac(paddedData, keyApostropheApostrophe);

			// Combine the encrypted data and the checksum together
			byte[] encryptedData = new byte[encryptedOutput.length
					+ checkSum.length];

			// encrypted data followed by the checksum
			System.arraycopy(encryptedOutput, 0, encryptedData, 0,
					encryptedOutput.length);

			System.arraycopy(checkSum, 0, encryptedData,
					encryptedOutput.length, checkSum.length);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug theDebug = new Krb5Debug(strings[7]
						+ Thread.currentThread().getName() + strings[3]);
				theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[21]
						+ hexEncoder.encodeBuffer(encryptedData));
			}
			return encryptedData;
		} catch (KrbCryptoException krbCryptoException) {
			throw krbCryptoException;
		} catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		} finally {
			if (keyApostrophe != null) {
				Arrays.fill(keyApostrophe, (byte) 0);
			}
			if (keyApostropheApostrophe != null) {
				Arrays.fill(keyApostropheApostrophe, (byte) 0);
			}
		}
	}

	private void checkArguments(byte[] plainText, byte[] key, byte[] iv,
			int usage) {
		// Check the input parameters
		if (plainText == null) {
			// throw an IllegalArgumentException
			I18NException.throwIllegalArgumentException(strings[19]);
		}

		if (key == null) {
			// throw an IllegalArgumentException
			I18NException.throwIllegalArgumentException(strings[17]);
		}

		if (key.length != KEY_SIZE_BYTES) {
			// throw an IllegalArgumentException
			I18NException.throwIllegalArgumentException(strings[20],
					new Integer[] { new Integer(KEY_SIZE_BYTES),
							new Integer(key.length) });
		}

		if (iv != null) {
			if (iv.length != blockSize()) {
				// throw an IllegalArgumentException
				I18NException
						.throwIllegalArgumentException(
								strings[18],
								new Integer[] { new Integer(blockSize()),
										new Integer(iv.length) });
			}
		}
	}

	public static final byte[] applyCipher(byte[] input, byte[] iv,
			byte[] keyApostrophe, int encryptOrDecryptFlag)
			throws KrbCryptoException {
		try {
			// create the Cipher
			Cipher cipher = Cipher.getInstance(strings[27]);

			// setup the keyspec
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyApostrophe,
					strings[27]);

			// setup the initialization vector
			if (iv == null) {
				iv = ZERO_IV;
			}

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			SecureRandom secureRandom = new SecureRandom();
			cipher.init(encryptOrDecryptFlag, secretKeySpec, ivSpec,
					secureRandom);

			byte[] output = cipher.doFinal(input);

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug theDebug = new Krb5Debug(strings[7]
						+ Thread.currentThread().getName() + strings[3]);

				theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[26]
						+ hexEncoder.encodeBuffer(output));
			}

			return output;
		} catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key,
			byte[] iv, int keyUsage) throws KrbApErrException, KrbCryptoException {

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug theDebug = new Krb5Debug(strings[7]
					+ Thread.currentThread().getName() + strings[3]);

			theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[8]
					+ keyUsage);
		}

		// check arguments
		checkArguments(cipherText, key, iv, keyUsage);

		// the ciphertext must at least hold the truncated HMAC
		if (cipherText.length < MAC_TRUNCATED_SIZE) {
			I18NException.throwIllegalArgumentException(strings[4]);
		}

		if (iv == null) {
			iv = ZERO_IV;
		}

		byte[] keyApostrophe = null;

		byte[] keyApostropheApostrophe = null;

		byte[] hmacData = null;

		try {
			byte[] usageBuf = new byte[5];

			putIntBigEndian(keyUsage, usageBuf);

			usageBuf[4] = ENCRYPTION_KEY_TAG;

			// generate K'
			keyApostrophe = deriveKeyDk(key, usageBuf);

			// decrypt the ciphertext
			int start = 0;
			int end = cipherText.length - CHECKSUM_SIZE;

			byte[] toBeDecrypted = new byte[end - start];
			System.arraycopy(cipherText, start, toBeDecrypted, 0,
					toBeDecrypted.length);

			hmacData = applyCipher(toBeDecrypted, iv, keyApostrophe,
					Cipher.DECRYPT_MODE);

			// the received HMAC follows the encrypted data
			start = end;

			byte[] receivedHmac = new byte[MAC_TRUNCATED_SIZE];
			System.arraycopy(cipherText, start, receivedHmac, 0,
					receivedHmac.length);

			// generate K''
			usageBuf[4] = INTEGRITY_KEY_TAG;

			keyApostropheApostrophe = deriveKeyDk(key, usageBuf);

			hmacInstance.set(Mac.getInstance(strings[0]));

			// generate the HMAC of the data
			if (!MessageDigest.isEqual(truncatedHmac(hmacData, keyApostropheApostrophe),
					receivedHmac)) {

				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					Krb5Debug theDebug = new Krb5Debug(strings[7]
							+ Thread.currentThread().getName() + strings[3]);

					theDebug.out(Krb5Debug.CRYPTO, debugPrefix
							+ strings[5]);

					theDebug.out(Krb5Debug.CRYPTO, debugPrefix
							+ strings[1]
							+ new HexDumpEncoder().encodeBuffer(receivedHmac));
				}

				throw new KrbApErrException(31);
			}

			// remove the confounder blockSize()
			if (hmacData.length < blockSize()) {
				throw new KrbApErrException(31,
						strings[6], null);
			}

			byte[] plaintext = new byte[hmacData.length - blockSize()];
			System.arraycopy(hmacData, blockSize(), plaintext, 0,
					plaintext.length);

			decryptedPlaintext = plaintext;

			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				Krb5Debug theDebug = new Krb5Debug(strings[7]
						+ Thread.currentThread().getName() + strings[3]);

				theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[2]
						+ hexEncoder.encodeBuffer(decryptedPlaintext));
			}

		} catch (KrbCryptoException krbCryptoException) {
			throw krbCryptoException;
		} catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		} finally {
			if (keyApostrophe != null) {
				Arrays.fill(keyApostrophe, (byte) 0);
			}
			if (keyApostropheApostrophe != null) {
				Arrays.fill(keyApostropheApostrophe, (byte) 0);
			}
		}
	}

	/**
	 * Computes the truncated HMAC with the given Mac instance, which stays set as
	 * this thread's instance.
	 */
	static final byte[] hmacWith(byte[] data, byte[] key, Mac mac)
			throws KrbCryptoException {
		hmacInstance.set(mac);
		return truncatedHmac(data, key);
	}

	static final byte[] truncatedHmac(byte[] data, byte[] keyApostropheApostrophe)
			throws KrbCryptoException {
		byte[] hmac;
		try {
			// get a key from the byte
			final SecretKeySpec keySpec = new SecretKeySpec(
					keyApostropheApostrophe, strings[10]);

			// init the HMAC
			hmacInstance.get().init(keySpec);
			hmacInstance.get().update(data);
			// calculate the digest and retrieve the bytes
			hmac = hmacInstance.get().doFinal();
		} catch (Exception exception) {
			throw new KrbCryptoException(exception.toString(), true);
		}

		// now truncate
		byte[] trunBytes = new byte[MAC_TRUNCATED_SIZE];
		System.arraycopy(hmac, 0, trunBytes, 0, trunBytes.length);
		Arrays.fill(hmac, (byte) 0x00);

		// verify the mac size.
		if (trunBytes.length != MAC_TRUNCATED_SIZE) {
			throw new KrbCryptoException(strings[11],
					new Integer[] { new Integer(trunBytes.length),
							new Integer(MAC_TRUNCATED_SIZE) });
		}
		return trunBytes;
	}

	static final void putIntBigEndian(int value, byte[] buffer) {
		buffer[0] = (byte) (value >>> 24);
		buffer[1] = (byte) (value >>> 16);
		buffer[2] = (byte) (value >>> 8);
		buffer[3] = (byte) value;
	}

	private static final byte[] intToBytes(int value) {
		byte[] buffer = new byte[4];
		putIntBigEndian(value, buffer);
		return buffer;
	}

	// public methods to the class.
	public static final byte[] pbkdf2Iterations(String pbkdf2Password, String pbkdf2Salt,
			int iterationCount) throws KrbCryptoException {

		if (pbkdf2Password == null) {
			I18NException.throwIllegalArgumentException(strings[16]);
		}

		char[] passwordChars = pbkdf2Password.toCharArray();
		char[] saltChars = null;

		if (pbkdf2Salt != null) {
			saltChars = pbkdf2Salt.toCharArray();
		}

		// check requested iterations
		if (iterationCount >= ITERATION_THRESHOLD) {
			iterationCount = DEFAULT_ITERATIONS;
		}

		// derive the key from the password based bytes
		return deriveKeyDk(
				pbkdf2Core(passwordChars, saltChars, iterationCount, KEY_SIZE_BYTES),
				EMPTY_SALT);
	}

	public static final byte[] stringToKeyDefault(String password)
			throws KrbCryptoException {
		return pbkdf2Iterations(password, null, DEFAULT_ITERATIONS);
	}

	public static final byte[] stringToKeyWithSalt(String password, String salt)
			throws KrbCryptoException {
		return pbkdf2Iterations(password, salt, DEFAULT_ITERATIONS);
	}

	public static final byte[] stringToKeyBytes(byte[] password, String salt)
			throws KrbCryptoException {

		if (salt == null) {
			I18NException.throwIllegalArgumentException(strings[15]);
		}

		byte[] saltBytes = null;
		try {
			saltBytes = salt.getBytes(strings[14]);
		} catch (Exception exception) {
			saltBytes = salt.getBytes();
		}

		return deriveKeyDk(password, saltBytes);
	}

	/**
	 * Derives a key from the base key and the big-endian key usage number.
	 * 
	 * @param baseKey
	 * @param keyUsage
	 *            number
	 */
	public static final byte[] deriveKeyFromUsage(byte[] baseKey, int keyUsage)
			throws KrbCryptoException {
		return deriveKeyDk(baseKey, intToBytes(keyUsage));
	}

	/**
	 * Derives a key from the base key and the given constant: the constant is
	 * brought to one block, encrypted repeatedly to fill the seed, and the seed is
	 * turned into a key.
	 */
	public static final byte[] deriveKeyDk(byte[] baseKey,
			byte[] usageConstant) throws KrbCryptoException {

		// check for null bytes
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(strings[17]);
		}

		// check for a null constant
		if (usageConstant == null) {
			I18NException.throwIllegalArgumentException(strings[15]);
		}

		// check specified key length
		if (baseKey.length != KEY_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(strings[20],
					new Integer[] { new Integer(KEY_SIZE_BYTES),
							new Integer(baseKey.length) });
		}

		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug theDebug = new Krb5Debug(strings[7]
					+ Thread.currentThread().getName() + strings[3]);
			// only the length of the key is logged
			theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[24]
					+ baseKey.length);
			theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[23]
					+ hexEncoder.encodeBuffer(usageConstant));
		}

		byte[] cipherBlock = null;
		byte[] randomBlock = new byte[RANDOM_KEY_SEED_SIZE];

		// bring the constant to the size of one block
		byte[] constant = null;
		if (usageConstant.length == 16) {
			constant = new byte[16];
			System.arraycopy(usageConstant, 0, constant, 0, 16);
		} else {
			constant = new KeyStretcher(usageConstant).stretch(16);
		}

		// For each block
		for (int i = 0; i < randomBlock.length; i += 16) {
			// encrypt(key = K, data = constant IV = 0)
			cipherBlock = applyCipher(constant, null, baseKey, Cipher.ENCRYPT_MODE);

			// calculate the new block size, resize if necessary
			int blockBytes = randomBlock.length - i;
			if (blockBytes <= 16) {
				// adjust the blocksize and append to randomBlock
				System.arraycopy(cipherBlock, 0, randomBlock, i, randomBlock.length - i);
				break;
			} else {
				System.arraycopy(cipherBlock, 0, randomBlock, i, 16);
			}

			// update the new constant.
			System.arraycopy(cipherBlock, 0, constant, 0, 16);
		}

		// zero all the cipher block and constant
		Arrays.fill(constant, (byte) 0x00); // clear

		Arrays.fill(cipherBlock, (byte) 0x00); // clear

		// Conversion of the random block to the key
		byte[] key = randomToKey(randomBlock); // random block MUST be
		// RANDOM_KEY_SEED_SIZE
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			Krb5Debug theDebug = new Krb5Debug(strings[7]
					+ Thread.currentThread().getName() + strings[3]);
			theDebug.out(Krb5Debug.CRYPTO, debugPrefix + strings[25]
					+ key.length);
		}
		return key;
	}

	/**
	 * Derives dkLen bytes from the password and salt with two interleaved HMAC
	 * chains.
	 * 
	 * @param password
	 *            printable ASCII characters, cleared afterwards
	 * @param salt
	 *            printable ASCII characters or null, cleared afterwards
	 * @return the derived bytes
	 * @throws KrbCryptoException
	 *             if the HMAC fails
	 */
	private static byte[] pbkdf2Core(final char[] password, final char[] salt,
			final int iterationCount, int dkLen) throws KrbCryptoException {
		byte[] saltBytes = null;
		byte[] passwordBytes = null;
		for (int i = 0; i < password.length; i++) {
			if (password[i] < 0x20 || password[i] > 0x7e) {
				I18NException.throwIllegalArgumentException(strings[12]);
			}
		}

		passwordBytes = new byte[password.length];

		for (int i = 0; i < password.length; i++) {
			passwordBytes[i] = (byte) (password[i] & 0x007f);
		}

		Arrays.fill(password, (char) 0x20); // clear

		if (salt != null) {
			for (int i = 0; i < salt.length; i++) {
				if (salt[i] < 0x20 || salt[i] > 0x7e) {
					I18NException.throwIllegalArgumentException(strings[13]);
				}
			}

			saltBytes = new byte[salt.length];

			for (int i = 0; i < salt.length; i++) {
				saltBytes[i] = (byte) (salt[i] & 0x007f);
			}
			Arrays.fill(salt, (char) 0x20); // clear
		}

		// should result in dkLen bytes
		byte[] data = new byte[dkLen];
		int n = (data.length + MAC_TRUNCATED_SIZE - 1) / MAC_TRUNCATED_SIZE; // number
		// of HMAC blocks needed

		int r = (data.length - (n - 1) * MAC_TRUNCATED_SIZE); // bytes in the last
		// block

		byte[] nextDigest = null;
		byte[] firstPBKDF2Bytes = new byte[] { 0, 0, 0, 1 }; // 0x1
		byte[] secondPBKDF2Bytes = new byte[] { 0, 0, 0, 2 }; // 0x2

		byte[] firstBlockSalt = null;
		byte[] secondBlockSalt = null;

		// check for not null
		if (saltBytes != null) {
			firstBlockSalt = new byte[firstPBKDF2Bytes.length + saltBytes.length];
			secondBlockSalt = new byte[secondPBKDF2Bytes.length + saltBytes.length];
			System.arraycopy(saltBytes, 0, firstBlockSalt, 0, saltBytes.length);
			System.arraycopy(firstPBKDF2Bytes, 0, firstBlockSalt, saltBytes.length,
					firstPBKDF2Bytes.length);

			System.arraycopy(saltBytes, 0, secondBlockSalt, 0, saltBytes.length);
			System.arraycopy(secondPBKDF2Bytes, 0, secondBlockSalt, saltBytes.length,
					secondPBKDF2Bytes.length);

		} else {
			firstBlockSalt = new byte[firstPBKDF2Bytes.length];
			secondBlockSalt = new byte[secondPBKDF2Bytes.length];
			System.arraycopy(firstPBKDF2Bytes, 0, firstBlockSalt, 0,
					firstPBKDF2Bytes.length);
			System.arraycopy(secondPBKDF2Bytes, 0, secondBlockSalt, 0,
					secondPBKDF2Bytes.length);
		}

		try {
			hmacInstance.set(Mac.getInstance(strings[0]));
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// first chain, block index 1
		byte[] prevDigest = truncatedHmac(firstBlockSalt, passwordBytes);

		byte[] firstBlock = new byte[prevDigest.length];

		System.arraycopy(prevDigest, 0, firstBlock, 0, firstBlock.length);

		for (int firstLoops = 2; firstLoops <= iterationCount; firstLoops++) {
			// next HMAC in the chain
			nextDigest = truncatedHmac(prevDigest, passwordBytes);

			// accumulate with XOR
			for (int i = 0; i < firstBlock.length; i++) {
				firstBlock[i] = (byte) (firstBlock[i] ^ nextDigest[i]);
			}
			// reset the previous digest
			System.arraycopy(nextDigest, 0, prevDigest, 0,
					prevDigest.length);
		}

		// second chain, block index 2
		prevDigest = truncatedHmac(secondBlockSalt, passwordBytes);

		byte[] secondBlock = new byte[prevDigest.length];

		System.arraycopy(prevDigest, 0, secondBlock, 0, secondBlock.length);

		for (int secondLoops = 2; secondLoops <= iterationCount; secondLoops++) {
			// next HMAC in the chain
			nextDigest = truncatedHmac(prevDigest, passwordBytes);

			// accumulate with XOR
			for (int i = 0; i < secondBlock.length; i++) {
				secondBlock[i] = (byte) (secondBlock[i] ^ nextDigest[i]);
			}

			// reset the previous digest
			System.arraycopy(nextDigest, 0, prevDigest, 0,
					prevDigest.length);
		}

		byte[] randomKeyBits = new byte[r * MAC_TRUNCATED_SIZE * 2];

		// combine interleave the hmac bits together, 8 bytes apart.
		for (int i = 0; i < r; i++) {
			System.arraycopy(firstBlock, 0, randomKeyBits, (i + i) * 8,
					firstBlock.length);

			System.arraycopy(secondBlock, 0, randomKeyBits, (i + i + 1) * 8,
					firstBlock.length);
		}

		System.arraycopy(randomKeyBits, 0, data, 0, data.length);

		if (nextDigest != null) {
			Arrays.fill(nextDigest, (byte) 0x00); // clear
		}

		Arrays.fill(prevDigest, (byte) 0x00); // clear

		return data;

	}

	/**
	 * Expands the 30 seed bytes to a 32 byte key: each 7 seed bytes are followed
	 * by a byte built from their low bits, then the parity of the 8 bytes is fixed.
	 */
	private static final byte[] randomToKey(byte[] seedBytes) {

		if (seedBytes == null) {
			I18NException.throwIllegalArgumentException(strings[28]);
		}

		// verify the seed bytes
		if (seedBytes.length != RANDOM_KEY_SEED_SIZE) {
			I18NException.throwIllegalArgumentException(strings[29],
					new Integer[] { new Integer(seedBytes.length),
							new Integer(RANDOM_KEY_SEED_SIZE) });
		}

		// create a new key corresponding to this key
		byte[] key = new byte[KEY_SIZE_BYTES];

		int keyIndex = 0;
		for (int i = 0; i < 4; i++) {
			System.arraycopy(seedBytes, i * 7, key, i * 8, 7);
			key[(i * 8) + 7] = (byte) ((((key[i * 8] & 0xFF) & 1) << 1)
					| (((key[(i * 8) + 1] & 0xFF) & 1) << 2)
					| (((key[(i * 8) + 2] & 0xFF) & 1) << 3)
					| (((key[(i * 8) + 3] & 0xFF) & 1) << 4)
					| (((key[(i * 8) + 4] & 0xFF) & 1) << 5)
					| (((key[(i * 8) + 5] & 0xFF) & 1) << 6) | (((key[(i * 8) + 6] & 0xFF) & 1) << 7));

			DesKeyParity.fixParity(key, keyIndex);
			keyIndex += 8;
		}

		return key;
	}

	private static char[] decodeCharsXor(String encoded) {
		char[] chars = encoded.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] = (char) (chars[0] ^ 0x3e);
		return chars;
	}

	private static String decodeStringTable(char[] chars) {
		char mask;
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				mask = 44;
				break;
			case 1:
				mask = 90;
				break;
			case 2:
				mask = 80;
				break;
			case 3:
				mask = 125;
				break;
			default:
				mask = 62;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
