/*
 * Checks the password cipher: a 32-byte output fixed by salt and password, how the salt's last
 * byte enters every output byte, and the limits on salt and password length.
 */
package com.obvivio.jdbc.sybase.tds;

import org.junit.jupiter.api.Test;

import static com.obvivio.jdbc.sybase.tds.SybasePasswordCipher.encryptPassword;
import static org.junit.jupiter.api.Assertions.*;

class SybasePasswordCipherTest {

    /**
     * The last byte, 200, is even; the second test depends on its low bit being clear.
     */
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, (byte) 200};

    @Test
    void encryptsTo32BytesThatDependOnTheSalt() throws Exception {
        byte[] cipher = encryptPassword(SALT, "secret".toCharArray());
        assertEquals(32, cipher.length);
        assertArrayEquals(cipher, encryptPassword(SALT.clone(), "secret".toCharArray()));
        assertFalse(java.util.Arrays.equals(cipher, encryptPassword(new byte[] {9, 2, 3, 4, 5, 6, 7, 8}, "secret".toCharArray())));
    }

    @Test
    void xorsTheLastSaltByteIntoEveryValueWhenItsLowBitIsClear() throws Exception {
        byte[] other = SALT.clone();
        // 202 is even too and differs from 200 only in bit 1, so each of the 32 output bytes must
        // differ by 200 ^ 202 = 2.
        other[7] = (byte) 202;
        byte[] a = encryptPassword(SALT, "secret".toCharArray()), b = encryptPassword(other, "secret".toCharArray());
        for (int i = 0; i < 32; i++)
            assertEquals(200 ^ 202, (a[i] ^ b[i]) & 255);
    }

    @Test
    void refusesASaltOtherThan8BytesAndCutsThePasswordTo30() throws Exception {
        assertEquals("Invalid Salt Length", assertThrows(Exception.class, () -> encryptPassword(new byte[7], "x".toCharArray())).getMessage());
        String thirty = "abcdefghijklmnopqrstuvwxyz0123";
        // A 33-character password gives the same cipher as its first 30 characters.
        assertArrayEquals(encryptPassword(SALT, thirty.toCharArray()), encryptPassword(SALT, (thirty + "456").toCharArray()));
    }
}
