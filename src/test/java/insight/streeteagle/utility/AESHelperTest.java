/*
 * Plain JUnit tests of AESHelper. They cover encryption with a seed and a salt that differs per
 * call, decryption that rejects short or wrongly keyed input with GeneralSecurityException, and
 * the hex helpers the ciphertext text is built on.
 */
package insight.streeteagle.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class AESHelperTest {

    @Test
    public void encryptThenDecryptGivesTheTextBackWithAFreshSaltEachTime() throws Exception {
        String a = AESHelper.encrypt("seed", "driver ± 42");
        String b = AESHelper.encrypt("seed", "driver ± 42");
        // The same seed and text give different ciphertexts because each carries its own salt, yet
        // both decrypt back.
        assertNotEquals(a, b);
        assertEquals("driver ± 42", AESHelper.decrypt("seed", a));
        assertEquals("driver ± 42", AESHelper.decrypt("seed", b));
        // salt 16 + iv 16 + one padded block of 16, as hex
        assertEquals(96, AESHelper.encrypt("seed", "hello").length());
    }

    @Test
    public void decryptRefusesShortInputAndAWrongSeed() throws Exception {
        // Eight hex digits are 4 bytes, and 20 bytes are still shorter than salt, IV and one block
        // together, so both inputs are refused.
        assertThrows(GeneralSecurityException.class, () -> AESHelper.decrypt("seed", "00112233"));
        assertThrows(GeneralSecurityException.class, () -> AESHelper.decrypt("seed", AESHelper.toHex(new byte[20])));
        String enc = AESHelper.encrypt("seed", "secret text");
        // Decrypting under another seed throws rather than returning wrong text.
        assertThrows(GeneralSecurityException.class, () -> AESHelper.decrypt("other", enc));
    }

    @Test
    public void hexHelpersRoundTripAndMaskSignBits() {
        // Bytes above 0x7F are masked, so 0xA5 prints as A5 rather than a sign-extended value;
        // zero keeps its leading digit, and letters are uppercase.
        assertEquals("A5FF00", AESHelper.toHex(new byte[]{(byte) 0xA5, (byte) 0xFF, 0}));
        assertEquals("abc", AESHelper.fromHex(AESHelper.toHex("abc")));
        // An odd-length string gives length/2 bytes, so "a5f" yields one byte and the last digit
        // is dropped.
        assertEquals(1, AESHelper.toByte("a5f").length);
        assertEquals("", AESHelper.toHex((byte[]) null));
        assertThrows(NumberFormatException.class, () -> AESHelper.toByte("zz"));
    }
}
