/*
 * Encrypts and decrypts strings with AES-CBC under a key that PBKDF2 derives from a
 * caller-supplied seed, and converts bytes to and from uppercase hex. The public encrypt adds a
 * random salt and the private one adds a random IV, giving hex of salt, IV and ciphertext in that
 * order. decrypt removes them in the same order, so both calls need the same seed.
 */
package insight.streeteagle.utility;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    final private static String HEX = "0123456789ABCDEF";
    final private static int SALT_LENGTH = 16;
    final private static int IV_LENGTH = 16;
    final private static int KDF_ITERATIONS = 10000;
    final private static int KEY_BITS = 128;
    public static String mySeed = "SEED_PLACEHOLDER";

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        byte[] rawKey = getRawKey(seed, salt);
        // getBytes here and new String in decrypt both use the platform default charset, so
        // non-ASCII text round-trips only when both ends share that charset.
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        byte[] out = new byte[salt.length + result.length];
        System.arraycopy(salt, 0, out, 0, salt.length);
        System.arraycopy(result, 0, out, salt.length, result.length);
        // Example: 5 bytes of text pad to one 16-byte block, so out is 16 + 16 + 16 = 48 bytes, or
        // 96 hex characters. A 16-byte text gains a full padding block and yields 64 bytes.
        return toHex(out);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] enc = toByte(encrypted);
        // 32 bytes is the salt plus the IV. toByte has already dropped any trailing odd hex digit
        // and throws NumberFormatException on non-hex characters.
        if (enc.length < SALT_LENGTH + IV_LENGTH)
            throw new GeneralSecurityException("Encrypted data too short");
        byte[] salt = Arrays.copyOfRange(enc, 0, SALT_LENGTH);
        byte[] rawKey = getRawKey(seed, salt);
        byte[] result = decrypt(rawKey, Arrays.copyOfRange(enc, SALT_LENGTH, enc.length));
        return new String(result);
    }

    // Derives a 128-bit AES key from the seed and salt with PBKDF2
    private static byte[] getRawKey(String seed, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), salt, KDF_ITERATIONS, KEY_BITS);
        byte[] raw = factory.generateSecret(spec).getEncoded();
        spec.clearPassword();
        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(clear);
        byte[] encrypted = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, encrypted, 0, iv.length);
        System.arraycopy(body, 0, encrypted, iv.length, body.length);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        if (encrypted.length < IV_LENGTH)
            throw new GeneralSecurityException("Encrypted data too short");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(encrypted, 0, IV_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        // A wrong seed typically surfaces here as a padding exception, because PKCS5 padding is
        // checked on the last decrypted block.
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The shift sign-extends a negative byte, so the mask is required. For -1 (0xFF), -1 >> 4
        // is -1, and & 0x0f gives 15, which is 'F'; without the mask, charAt(-1) would throw.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
