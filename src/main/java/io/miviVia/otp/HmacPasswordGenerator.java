package io.miviVia.otp;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;

/**
 * HMAC-based one time password generator as described in RFC 4226 (HOTP).
 */
public class HmacPasswordGenerator {
    private final Mac mac;
    private final int passwordLength;
    private final int modDivisor;

    /**
     * @param passwordLength the number of digits of the generated password
     * @param algorithm      the name of the HMAC algorithm, e.g. HmacSHA1
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     */
    public HmacPasswordGenerator(int passwordLength, String algorithm) throws NoSuchAlgorithmException {
        this.mac = Mac.getInstance(algorithm);
        this.passwordLength = passwordLength;
        int divisor = 1;
        for (int i = 0; i < passwordLength; i++) {
            divisor *= 10;
        }
        this.modDivisor = divisor;
    }

    /**
     * The HMAC of the 8-byte big-endian counter, dynamically truncated to 31 bits, modulo
     * 10^passwordLength.
     */
    public synchronized int generateOneTimePassword(Key key, long counter) throws InvalidKeyException {
        mac.init(key);
        byte[] hmac = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
        int offset = hmac[hmac.length - 1] & 0x0f;
        int binary = ((hmac[offset] & 0x7f) << 24)
                | ((hmac[offset + 1] & 0xff) << 16)
                | ((hmac[offset + 2] & 0xff) << 8)
                | (hmac[offset + 3] & 0xff);
        return binary % modDivisor;
    }

    /**
     * Zero-padded to the password length, e.g. 1234 with six digits gives "001234".
     */
    public String formatOneTimePassword(int oneTimePassword, Locale locale) {
        return String.format(locale, "%0" + passwordLength + "d", oneTimePassword);
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public String getAlgorithm() {
        return mac.getAlgorithm();
    }
}
