/*
 * Computes the RFC 3961 n-fold, turning string input into UTF-8 bytes first. nfold assembles each
 * byte of the repeated, rotated input bit by bit, sums the bytes into output columns, then folds
 * the carries back in. stretch only delegates.
 */
package com.ibm.security.krb5.internal.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The n-fold of RFC 3961: stretches or shrinks bytes to a given size.
 */
public final class KeyStretcher {

    private final byte[] input;

    public KeyStretcher(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public KeyStretcher(byte[] input) {
        this.input = input;
    }

    /**
     * Copies of the input, each rotated 13 bits right of the one before,
     * fill the least common multiple of both sizes; its chunks of the
     * output size are added in ones' complement.
     * @param size the output size in bytes.
     * @return the n-fold of the input.
     */
    public byte[] nfold(int size) {
        int length = input.length;
        int bits = length * 8;
        // The least common multiple via the gcd, dividing first to keep the product small.
        // Example: size 8 and length 5 give gcd 1 and lcm 40, so 8 copies of the input are used.
        int lcm = size / BigInteger.valueOf(size).gcd(BigInteger.valueOf(length)).intValue() * length;
        int[] sum = new int[size];
        for (int i = 0; i < lcm; i++) {
            // Copy number i / length is rotated 13 more bits than the one before, modulo the
            // input's bit count.
            int rotation = 13 * (i / length) % bits;
            // The bit of the unrotated input where byte i of the rotated copy starts; adding bits
            // keeps the value non-negative.
            int start = ((i % length) * 8 - rotation + bits) % bits;
            int b = 0;
            for (int k = 0; k < 8; k++) {
                int bit = (start + k) % bits;
                b = (b << 1) | ((input[bit / 8] >> (7 - bit % 8)) & 1);
            }
            // Byte i lands in column i % size; sums stay in int and carry later.
            sum[i % size] += b;
        }
        byte[] out = new byte[size];
        int carry = 0;
        // The carry out of column 0 wraps back into the last column, which is ones' complement
        // addition. The loop repeats until a pass leaves no carry.
        do {
            for (int j = size - 1; j >= 0; j--) {
                carry += sum[j];
                sum[j] = carry & 0xFF;
                carry >>>= 8;
            }
        } while (carry != 0);
        for (int j = 0; j < size; j++) {
            out[j] = (byte) sum[j];
        }
        return out;
    }

    /**
     * The same as nfold.
     */
    public byte[] stretch(int size) {
        return nfold(size);
    }
}
