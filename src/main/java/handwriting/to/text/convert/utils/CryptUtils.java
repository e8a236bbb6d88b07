/*
 * Produces lowercase hex MD5 digests of strings, plus a salted variant that hashes the content and
 * then hashes the salt prepended to that digest.
 */
package handwriting.to.text.convert.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptUtils {
    public static String DEFAULT_SALT = "SALT_PLACEHOLDER";

    public static String md5(String original) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which decides the bytes hashed for
            // non-ASCII text.
            digest.update(original.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                String tmp;
                // pad each byte to two hex digits
                for (tmp = Integer.toHexString(0xFF & aByte); tmp.length() < 2; ) {
                    tmp = "0" + tmp;
                }

                sb.append(tmp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String salt_md5(String content, String salt) {
        if (salt.equals("")) {
            salt = DEFAULT_SALT;
        }
        // For example, content "a" with salt "s" yields md5("s" + md5("a")); an empty salt is
        // replaced by DEFAULT_SALT first.
        return md5(salt + md5(content));
    }
}
