package io.miviVia.otp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import io.miviVia.MiviVia;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONObject;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * TOTP is HOTP applied to the count of time steps since the epoch. The shared key lives in a
 * secure file. A newly generated key stays pending in memory until commitKey stores it.
 */
public class OneTimePasswordGenerator {
    private static final String SHARED_SECRETE_FILE_NAME = "io.miviVia.miviViaFiles.sharedSecrete";
    private static final String BASE_32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HmacPasswordGenerator hotp;
    private final Duration timeStep;
    private final MiviVia ws = MiviVia.getInstance();


    /*
     * This code uses:
     *
     *    HMAC-SHA-1 for the 160-bit key
     *    HMAC-SHA-256 for the 256-bit key
     *    HMAC-SHA-512 for the 512-bit key
     */
    final static Duration DEFAULT_TIME_STEP = Duration.ofSeconds(30);
    final static String TOTP_ALGORITHM_HMAC_SHA1 = "HmacSHA1";
    final static String TOTP_ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    final static String TOTP_ALGORITHM_HMAC_SHA512 = "HmacSHA512";

    private Key pendingKey;

    /*
     * Generate the Singleton class in a thread safe way
     */
    private static class SingletonHelper {
        /**
         * The JVM initializes this holder once, on the first getInstance call, under its
         * class-init lock. If the algorithm is unavailable, initialization fails and every
         * getInstance call throws.
         */
        private static final OneTimePasswordGenerator INSTANCE;
        static {
            try {
                INSTANCE = new OneTimePasswordGenerator();
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Get the OneTimePassword generator instance
     *
     * @return generator instance
     */
    public static OneTimePasswordGenerator getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /* Create a TOTP value generator that uses the default settings:
     *
     *  - an interval time of 30 seconds to compute the moving factor
     *  - a password length of 6 digits
     *  - HOTP as the underlying OTP algorithm.
     */
    private OneTimePasswordGenerator() throws NoSuchAlgorithmException {
        this(DEFAULT_TIME_STEP);
    }

    /**
     * Create a TOTP value generator that uses a specified time step value,
     * 6 digits and HMAC-SHA1 as the underlying TOTP algorithm.
     *
     * @param timeStep         the time step used when generating TOTP values.
     * @throws NoSuchAlgorithmException
     */
    OneTimePasswordGenerator(Duration timeStep) throws NoSuchAlgorithmException {
        this(timeStep, 6);
    }

    /**
     * Create a TOTP value generator that uses a specified time step value,
     * number of digits and HMAC-SHA1 as the underlying TOTP algorithm.
     *
     * @param timeStep         the time step used when generating TOTP values.
     * @param passwordLength   the number of digits of the generated TOTP value.
     * @throws NoSuchAlgorithmException
     */
    OneTimePasswordGenerator(Duration timeStep, int passwordLength) throws NoSuchAlgorithmException {
        this(timeStep, passwordLength, TOTP_ALGORITHM_HMAC_SHA1);
    }

    /**
     * Create a TOTP value generator that uses a specified time step value,
     * number of digits and HMAC algorithm as the underlying TOTP algorithm.
     *
     * @param timeStep         the time step used when generating TOTP values.
     * @param passwordLength   the number of digits of the generated TOTP value.
     * @param algorithm        the name of the HMAC hash algorithm to use.
     * @throws NoSuchAlgorithmException
     */
    OneTimePasswordGenerator(Duration timeStep, int passwordLength, String algorithm) throws NoSuchAlgorithmException {
        this.hotp = new HmacPasswordGenerator(passwordLength, algorithm);
        this.timeStep = timeStep;
    }

    /**
     * Returns true if the MiviVia Shell is initialized with a one time password key,
     * false otherwise
     *
     * @return true if initialized, false otherwise
     */
    public boolean isInitialized() {
        return ws.isSecureFileExists(SHARED_SECRETE_FILE_NAME);
    }

    /**
     * This method uses the <code>generateOneTimePassword</code> method from
     * HmacPasswordGenerator to generate the value of the TOTP.
     *
     * @param key             the shared secret key.
     * @param timestamp       a value that reflects a time.
     * @return a numeric TOTP value
     */
    int generateOneTimePassword(Key key, Instant timestamp)
    throws InvalidKeyException {
        // The moving factor is whole steps since the epoch, e.g. 95,000 ms / 30,000 ms = 3. Every
        // instant in the same 30-second window gives the same password.
        return hotp.generateOneTimePassword(key, timestamp.toEpochMilli() / this.timeStep.toMillis());
    }

    /**
     * Generate the string encoding of the current TOTP value, using the stored
     * key and the default locale.
     *
     * @return the string encoding of the OTP value
     */
    public String generatePasswordString() throws InvalidKeyException {
        Instant timeStamp = Instant.now();
        // When no key is stored, this uses the pending key, so the password comes from a key not
        // yet committed.
        Key key = getKey();

        return generatePasswordString(key, timeStamp, Locale.getDefault());
    }

    /**
     * This method uses the <code>formatOneTimePassword</code> method from
     * HmacPasswordGenerator to format the value of the TOTP.
     *
     * @param key             the hmac secrete key
     * @param timestamp       a value that reflects a time.
     * @param locale          the string format used for the OTP password
     * @return the string encoding of the OTP value
     */
    private String generatePasswordString(Key key, Instant timestamp, Locale locale)
    throws InvalidKeyException {
        return hotp.formatOneTimePassword(generateOneTimePassword(key, timestamp), locale);
    }

    /**
     * @return the time step used by this TOTP value generator.
     */
    private Duration getTimeStep() {
        return this.timeStep;
    }

    /**
     * @return the password length used by this OTP value generator.  this
     *         is the number of digits that the generated OTP values will
     *         contain.
     */
    private int getPasswordLength() {
        return this.hotp.getPasswordLength();
    }

    /**
     * @return the name of the HMAC algorithm used by this OTP value
     *         generator.
     */
    private String getAlgorithm() {
        return this.hotp.getAlgorithm();
    }

    /**
     * Method for creating a key conforming to the size of the output of
     * the pseudo-random function used.
     *
     * @return the newly generated key
     */
    private Key generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(hotp.getAlgorithm());
            // The key length matches the MAC output. HmacSHA1 gives 20 bytes, so the key is 160
            // bits.
            int macLengthInBytes = Mac.getInstance(getAlgorithm()).getMacLength();
            keyGenerator.init(macLengthInBytes * 8);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the hmac key to be used with the one time password
     *
     * @return key to be used with the one time password algorithm
     */
    public Key getKey() {
        SecureFile secureFile = ws.getSecureFile(SHARED_SECRETE_FILE_NAME);

        // While the file is empty, every call returns the same pending key, the one that the QR
        // code shows and that commitKey stores.
        if (secureFile.isEmpty()) {
            // If the secureFile is empty, we haven't yet created a hmac key.
            // Create one, and return the newly generated key, without yet storing it,
            // in case the user abandons the process of setting up one time passwords.
            if (pendingKey == null) {
                pendingKey = generateKey();
            }
            return pendingKey;
        }

        JSONObject map = secureFile.getJSONObject();
        // Key bytes are read from "x", the same entry commitKey writes.
        byte[] encoded = map.getByteArray("x");
        return new SecretKeySpec(encoded, getAlgorithm());
    }

    public void commitKey() {
        // Does nothing when no key is pending, for example when the key was loaded from the file.
        if (pendingKey != null) {
            SecureFile secureFile = ws.getSecureFile(SHARED_SECRETE_FILE_NAME);

            JSONObject map = new JSONObject();
            map.put("x", pendingKey.getEncoded());
            // The pending key is cleared before saving, so a second commitKey call does nothing.
            pendingKey = null;
            
            secureFile.putJSON(map);
            secureFile.save();
        }
    }

    /**
     * Delete the one time password key
     *
     */
    public void deleteKey() {
        // The secure file is touched only when it exists. With no stored key this does nothing.
        if(ws.isSecureFileExists(SHARED_SECRETE_FILE_NAME)) {
            ws.getSecureFile(SHARED_SECRETE_FILE_NAME).delete();
        }
    }

    /**
     * Get the QR Image for the hmacKey
     *
     * @param width - width of the resulting image
     * @param height - height of the resulting image
     *
     * @return buffered image of the QR code
     */
    public BufferedImage getQRImage(int width, int height) {
        // Any exception while building the key, the URI or the QR matrix yields null instead of
        // propagating, so callers must check for null.
        try {
            Key key = getKey();
            String keyString = base32Encode(key.getEncoded());

            String emailAddress = ws.getSignedEmailAddress().emailAddress;

            // URLEncoder uses form encoding, which turns spaces into "+". The URI uses "%20"
            // instead, e.g. "MiviVia Shell:" becomes "MiviVia%20Shell%3A".
            String urlString =
              "otpauth://totp/" +
              URLEncoder.encode("MiviVia Shell:" + emailAddress, StandardCharsets.UTF_8).replace("+", "%20") +
              "?secret=" + URLEncoder.encode(keyString, StandardCharsets.UTF_8).replace("+", "%20") +
              "&issuer=" + URLEncoder.encode("MiviVia Shell", StandardCharsets.UTF_8).replace("+", "%20");

            BitMatrix matrix = new MultiFormatWriter().encode(urlString, BarcodeFormat.QR_CODE, width, height);

            return MatrixToImageWriter.toBufferedImage(matrix);


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base 32 encode the given byteArray
     *
     * @param byteArray - byte array to be encoded
     *
     * @return base 32 string encoding of byteArray
     */
    private String base32Encode(byte[] byteArray) {
        int i = 0, index = 0, digit;
        // The capacity overestimates the output. For 20 bytes it is (27*8)/5 = 43, while the
        // output is 160/5 = 32 digits.
        StringBuilder stringBuilder = new StringBuilder((byteArray.length + 7) * 8 / 5);

        while (i < byteArray.length) {
            // Java bytes are signed. Adding 256 maps -1..-128 to 255..128.
            int currentByte = (byteArray[i] >= 0) ? byteArray[i] : (byteArray[i] + 256); // unsign

            // Is the current digit going to span a byte boundary?
            int nextByte;
            // index is the bit offset into currentByte. Above 3, fewer than 5 bits remain, so the
            // digit also takes bits from the next byte.
            if (index > 3) {
                // Past the last byte the missing bits are zero, so the final digit is zero-filled
                // on the right. No '=' padding is appended.
                nextByte = (i + 1 < byteArray.length) ?
                    ((byteArray[i + 1] >= 0) ? byteArray[i + 1] : (byteArray[i + 1] + 256)) :
                    0;

                // E.g. at index 6, keep the low 2 bits. index becomes 3, so shift left by 3 and
                // fill with the top 3 bits of the next byte.
                digit = currentByte & (0xFF >> index);
                index = (index + 5) % 8;
                digit <<= index;
                digit |= nextByte >> (8 - index);

                i++;
            } else {
                // The digit lies inside this byte. E.g. index 0 takes bits 7..3, and index 3 takes
                // bits 4..0 and then moves to the next byte.
                digit = (currentByte >> (8 - (index + 5))) & 0x1F;
                index = (index + 5) % 8;
                if (index == 0) {
                    i++;
                }
            }
            stringBuilder.append(BASE_32_CHARS.charAt(digit));
        }

        return stringBuilder.toString();
    }

}
