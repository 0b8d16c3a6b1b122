package com.quatator.utils.text;

import com.quatator.security.encryption.IEncryptionAgent;

import java.util.Base64;

/**
 * Turns binary data into text and back, as BASE64 or hexadecimal. For any byte array b,
 * {@code decode(encode(b))} equals b.
 */
public abstract class Encoder {

    private static final Encoder BASE64 = new Base64Encoder();

    private static final Encoder HEX = new HexEncoder();

    /**
     * Instances come from {@link #get(IEncryptionAgent.EncodingType)}.
     */
    private Encoder() {
    }

    /**
     * @param encodingType BASE64 or HEX
     * @return the encoder for that type
     * @throws IllegalArgumentException if the type is null or unknown
     */
    public static Encoder get(IEncryptionAgent.EncodingType encodingType) {
        if (encodingType == IEncryptionAgent.EncodingType.BASE64) {
            return BASE64;
        } else if (encodingType == IEncryptionAgent.EncodingType.HEX) {
            return HEX;
        }
        throw new IllegalArgumentException("Unsupported encoding type: " + encodingType);
    }

    /**
     * @param data the bytes to encode
     * @return the bytes as text
     */
    public abstract String encode(byte[] data);

    /**
     * @param text text produced by {@link #encode(byte[])}
     * @return the original bytes
     * @throws IllegalArgumentException if the text is not valid for this encoding
     */
    public abstract byte[] decode(String text);

    /**
     * Standard BASE64 (RFC 4648) without line breaks.
     */
    private static final class Base64Encoder extends Encoder {
        @Override
        public String encode(byte[] data) {
            return Base64.getEncoder().encodeToString(data);
        }

        @Override
        public byte[] decode(String text) {
            return Base64.getDecoder().decode(text);
        }
    }

    /**
     * Two lower-case hexadecimal digits per byte; decoding accepts either case.
     */
    private static final class HexEncoder extends Encoder {
        private static final char[] DIGITS = "0123456789abcdef".toCharArray();

        @Override
        public String encode(byte[] data) {
            char[] text = new char[data.length * 2];
            for (int ix = 0; ix < data.length; ix++) {
                text[2 * ix] = DIGITS[(data[ix] >> 4) & 0x0F];
                text[2 * ix + 1] = DIGITS[data[ix] & 0x0F];
            }
            return new String(text);
        }

        @Override
        public byte[] decode(String text) {
            if (text.length() % 2 != 0) {
                throw new IllegalArgumentException("Hexadecimal text must have an even length: " + text);
            }
            byte[] data = new byte[text.length() / 2];
            for (int ix = 0; ix < data.length; ix++) {
                data[ix] = (byte) ((digit(text, 2 * ix) << 4) | digit(text, 2 * ix + 1));
            }
            return data;
        }

        private static int digit(String text, int index) {
            int value = Character.digit(text.charAt(index), 16);
            if (value < 0) {
                throw new IllegalArgumentException("Not a hexadecimal digit at " + index + ": " + text);
            }
            return value;
        }
    }
}
