/*
 * Hashes passwords with PBKDF2-HMAC-SHA1 (10000 iterations, 160-bit key) over the shared prefix
 * plus the password, using a random 16-byte salt, and stores hex of salt then key: 32 + 40 = 72
 * characters. Verification reads the salt back from the first 32 hex characters, re-hashes and
 * compares strings.
 */
package app.auth;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {

    /**
     * Prepended to every password before derivation, so changing it makes all stored hashes fail
     * verification.
     */
    public static String salt = "SALT_PLACEHOLDER";

    public static String hash(String clearText) {
        // each password gets a random salt of its own, kept in front of its hash
        byte[] ownSalt = new byte[16];
        new SecureRandom().nextBytes(ownSalt);
        return hash(clearText, ownSalt);
    }

    private static String hash(String clearText, byte[] ownSalt) {

        String hashed = "";

        try {

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            byte[] buffer = factory.generateSecret(new PBEKeySpec((salt + clearText).toCharArray(), ownSalt, 10000, 160)).getEncoded();

            StringBuffer sb = new StringBuffer();
            for (byte[] part : new byte[][] { ownSalt, buffer }) {
                for (int i = 0; i < part.length; i++) {
                    // OR-ing 0x100 forces three hex digits, so substring keeps a zero-padded pair:
                    // byte 0x0A gives "10a", then "0a".
                    sb.append(Integer.toHexString((part[i] & 0xFF) | 0x100)
                            .substring(1, 3));
                }
            }

            hashed = sb.toString();

        } catch (GeneralSecurityException gse) {
            gse.printStackTrace();
        }

        // Stays empty if key derivation throws.
        return hashed;
    }

    public static boolean verify(String hashed, String clearText) {
        byte[] ownSalt = new byte[16];
        // Parses hex pairs 0–31 into the salt; inputs shorter than 32 characters skip parsing, and
        // non-hex pairs make parseInt throw.
        for (int i = 0; i < ownSalt.length && hashed.length() >= 2 * ownSalt.length; i++) {
            ownSalt[i] = (byte) Integer.parseInt(hashed.substring(2 * i, 2 * i + 2), 16);
        }
        if (hashed.equals(hash(clearText, ownSalt))) {
            return true;
        }
        return false;
    }
}
