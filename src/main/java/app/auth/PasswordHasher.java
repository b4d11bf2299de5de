/*
 * Hashes a password as MD5 of the static salt followed by the clear text, giving 32 lowercase hex
 * characters; verification rehashes the clear text and compares the strings.
 */
package app.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHasher {

    public static String salt = "SALT_PLACEHOLDER";

    public static String hash(String clearText) {

        String hashed = "";

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            md.reset();
            byte[] buffer = md.digest((salt + clearText).getBytes());

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < buffer.length; i++) {
                // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps two digits with a
                // leading zero; byte 0x0A gives 10a, then 0a.
                sb.append(Integer.toHexString((buffer[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }

            hashed = sb.toString();

        } catch (NoSuchAlgorithmException nsae) {
            // If MD5 is unavailable, the empty string is returned.
            nsae.printStackTrace();
        }

        return hashed;
    }

    public static boolean verify(String hashed, String clearText) {
        if (hashed.equals(hash(clearText))) {
            return true;
        }
        return false;
    }
}
