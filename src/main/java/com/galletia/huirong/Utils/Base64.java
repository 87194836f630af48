/*
 * Encodes bytes to standard Base64 (A–Z, a–z, 0–9, '+', '/', with '=' padding) and decodes it
 * back, with optional output wrapped at 76 characters. decode is lenient: it first strips every
 * byte outside the alphabet and sizes its output from the trailing pads. decodeStrict returns null
 * for input whose length after whitespace removal is not a multiple of four, or whose unused
 * padding bits are not zero. The lookup tables are filled once in the static block and then only
 * read. decodeDoubleBase64 chains two decodes with a 40-character prefix dropped between them.
 */
package com.galletia.huirong.Utils;

import java.io.UnsupportedEncodingException;

public class Base64 {

    final static int BITS_PER_BYTE = 8;
    final static int ENCODED_UNIT_SIZE = 4;
    final static int SHIFT_16 = 16;
    final static int SHIFT_24 = 24;
    final static int MAX_LINE_LENGTH = 76;
    final static byte PAD = (byte) '=';
    final static byte[] LINE_SEPARATOR = "\r\n".getBytes();
    static final int ENCODE_TABLE_LENGTH = 64;
    static final int BYTE_MASK = 0xFF;
    /**
     * DECODE_TABLE maps a character code to its 6-bit value, with -1 for anything outside the
     * alphabet. ENCODE_TABLE is the reverse, mapping 0..63 to a character.
     */
    private static byte[] DECODE_TABLE = new byte[BYTE_MASK];
    private static byte[] ENCODE_TABLE = new byte[ENCODE_TABLE_LENGTH];
    static final int SIGN_BIT = -128;

    static {
        int i;
        // Every entry starts as -1, so any code not set below counts as outside the alphabet.
        for (i = 0; i < BYTE_MASK; ++i) {
            DECODE_TABLE[i] = (byte) -1;
        }
        // 'A'..'Z' become 0..25, 'a'..'z' become 26..51 and '0'..'9' become 52..61, then '+' is
        // set to 62 and '/' to 63.
        for (i = 'Z'; i >= 'A'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (i = 'z'; i >= 'a'; --i) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (i = '9'; i >= '0'; --i) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // Built as the exact inverse of the decode table, so ENCODE_TABLE[DECODE_TABLE[c]] == c
        // for every alphabet character.
        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (byte) ('A' + i);
        }
        int j = 0;
        for (i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (byte) ('a' + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (byte) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }


    /**
     * '=' counts as a Base64 byte here even though its table entry is -1.
     */
    private static boolean isBase64Byte(byte octet) {
        return (octet == PAD || DECODE_TABLE[octet] != -1);
    }

    /**
     * Whitespace is removed first, so an empty array or one of only spaces and line breaks counts
     * as valid. '=' is accepted at any position, not only at the end.
     */
    public static boolean isBase64(byte[] arrayOctet) {
        arrayOctet = discardWhitespace(arrayOctet);

        int length = arrayOctet.length;
        if (length == 0) {
            return true;
        }
        for (int i = 0; i < length; i++) {
            if (!isBase64Byte(arrayOctet[i])) {
                return false;
            }
        }
        return true;
    }

    public static byte[] encodeBase64(byte[] binaryData) {
        return encode(binaryData, false);
    }

    public static byte[] encodeBase64Chunked(byte[] binaryData) {
        return encode(binaryData, true);
    }

    public static byte[] decodeBase64(byte[] base64Data) {
        return decode(base64Data);
    }

    /**
     * Output is four characters per full 3-byte group, plus four more for a trailing partial
     * group; fewBits is the leftover bit count, 0, 8 or 16. Example: 5 bytes are 40 bits, giving
     * one triplet and fewBits 16, so 8 output bytes. With chunking, one CRLF is added per started
     * 76-character line: 60 bytes give 80 characters, 2 chunks and 84 bytes. A null array throws
     * NullPointerException.
     */
    public static byte[] encode(byte[] binaryData, boolean useChunking) {

        final int lengthDataBits = binaryData.length * BITS_PER_BYTE;
        final int fewBits = lengthDataBits % SHIFT_24;
        final int numberTriplets = lengthDataBits / SHIFT_24;
        byte encodedData[] = null;
        int encodedDataLength = 0;

        if (fewBits != 0) {
            encodedDataLength = (numberTriplets + 1) * 4;
        } else {
            encodedDataLength = numberTriplets * 4;
        }

        int nbrChunks = 0;
        if (useChunking) {
            if (LINE_SEPARATOR.length == 0) {
                nbrChunks = 0;
            } else {
                nbrChunks = (int) Math.ceil((float) encodedDataLength / MAX_LINE_LENGTH);
            }

            encodedDataLength += nbrChunks * LINE_SEPARATOR.length;
        }

        encodedData = new byte[encodedDataLength];
        byte k, l, b1, b2, b3;
        int encodedIndex = 0;
        int dataIndex = 0;
        int i = 0;
        int nextSeparatorIndex = MAX_LINE_LENGTH;
        int chunksSoFar = 0;


        for (i = 0; i < numberTriplets; i++) {
            dataIndex = i * 3;
            b1 = binaryData[dataIndex];
            b2 = binaryData[dataIndex + 1];
            b3 = binaryData[dataIndex + 2];

            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            // Java's >> on a byte sign-extends, so a negative byte shifts in ones. The XOR clears
            // exactly the bits that sign extension set, leaving a value from 0 to 63: 0xF0 gives
            // 60 for val1. The same holds with 0xf0 after a shift of 4 and 0xfc after a shift of
            // 6.
            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN_BIT) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
            byte val3 = ((b3 & SIGN_BIT) == 0) ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xfc);

            // The four characters take bits 7..2 of b1; then b1's low two bits with b2's high
            // four; then b2's low four with b3's high two; then b3's low six. Example: "Man" (0x4D
            // 0x61 0x6E) gives 19, 22, 5 and 46, which is "TWFu".
            encodedData[encodedIndex] = ENCODE_TABLE[val1];
            k = (byte) (k << 4);
            encodedData[encodedIndex + 1] = ENCODE_TABLE[k | val2];
            l = (byte) (l << 2);
            encodedData[encodedIndex + 2] = ENCODE_TABLE[l | val3];
            encodedData[encodedIndex + 3] = ENCODE_TABLE[b3 & 0x3f];

            encodedIndex += 4;

            if (useChunking) {
                // 76 is a multiple of four, so encodedIndex lands exactly on each boundary.
                // nextSeparatorIndex counts the CRLFs already written, so the second one goes at
                // 76*2+2 = 154.
                if (encodedIndex == nextSeparatorIndex) {
                    System.arraycopy(LINE_SEPARATOR, 0, encodedData, encodedIndex, LINE_SEPARATOR.length);
                    chunksSoFar++;
                    nextSeparatorIndex = (MAX_LINE_LENGTH * (chunksSoFar + 1)) + (chunksSoFar * LINE_SEPARATOR.length);
                    encodedIndex += LINE_SEPARATOR.length;
                }
            }
        }

        // After the loop i equals numberTriplets, so dataIndex points at the one or two leftover
        // bytes.
        dataIndex = i * 3;

        // One leftover byte gives two characters and two pads: its top six bits, then its low two
        // bits moved to the top of a 6-bit value. Example: 0x4D yields "TQ==".
        if (fewBits == 8) {
            b1 = binaryData[dataIndex];
            k = (byte) (b1 & 0x03);
            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            encodedData[encodedIndex] = ENCODE_TABLE[val1];
            k = (byte) (k << 4);
            encodedData[encodedIndex + 1] = ENCODE_TABLE[k];
            encodedData[encodedIndex + 2] = PAD;
            encodedData[encodedIndex + 3] = PAD;
        } else if (fewBits == 16) {
            b1 = binaryData[dataIndex];
            b2 = binaryData[dataIndex + 1];
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);

            byte val1 = ((b1 & SIGN_BIT) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
            byte val2 = ((b2 & SIGN_BIT) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);

            encodedData[encodedIndex] = ENCODE_TABLE[val1];
            k = (byte) (k << 4);
            encodedData[encodedIndex + 1] = ENCODE_TABLE[k | val2];
            l = (byte) (l << 2);
            encodedData[encodedIndex + 2] = ENCODE_TABLE[l];
            encodedData[encodedIndex + 3] = PAD;
        }

        // The loop writes a separator only where a full 76-character line ends. When the last line
        // is shorter, chunksSoFar < nbrChunks and the closing CRLF fills the last two bytes, so
        // non-empty chunked output always ends with one.
        if (useChunking) {
            if (chunksSoFar < nbrChunks) {

                System.arraycopy(LINE_SEPARATOR, 0, encodedData, encodedDataLength - LINE_SEPARATOR.length, LINE_SEPARATOR.length);
            }
        }

        return encodedData;
    }

    /**
     * Drops non-alphabet bytes first, so wrapped output decodes directly. Output length is the
     * count of characters before the trailing pads minus the number of 4-character groups. "TWE="
     * has 3 such characters and 1 group, giving 2 bytes; "TWFu" gives 4-1 = 3.
     */
    public static byte[] decode(byte[] base64Data) {
        byte[] data = discardNonBase64(base64Data);

        if (data.length == 0) {
            return new byte[0];
        }

        int numberQuadruple = (data.length / 4);
        byte decodedData[] = null;
        byte b1 = 0, b2 = 0, b3 = 0, b4 = 0;
        int encodedIndex = 0;
        int dataIndex = 0;
        {
            int lastData = data.length;
            // Input made only of '=' returns an empty array here instead of stepping past the
            // start of the data.
            while (data[lastData - 1] == PAD) {
                if (--lastData == 0) {
                    return new byte[0];
                }
            }
            decodedData = new byte[lastData - numberQuadruple];
        }

        for (int i = 0; i < numberQuadruple; i++) {
            dataIndex = i * 4;
            // The third and fourth characters are kept raw so a pad can be seen before table
            // lookup; the first two are looked up at once.
            b1 = data[dataIndex + 2];
            b2 = data[dataIndex + 3];
            b3 = DECODE_TABLE[data[dataIndex]];
            b4 = DECODE_TABLE[data[dataIndex + 1]];

            // '=' as the third character means the group holds one byte, and '=' only as the
            // fourth means two.
            if (b1 == PAD || b2 == PAD) {
                if (b1 == PAD) {
                    byte val = (byte) (b3 << 2 | b4 >> 4);
                    decodedData[encodedIndex] = val;

                } else if (b2 == PAD) {
                    b1 = DECODE_TABLE[b1];
                    byte val = (byte) (b3 << 2 | b4 >> 4);
                    decodedData[encodedIndex] = val;
                    val = (byte) (((b4 & 0xf) << 4) | ((b1 >> 2) & 0xf));
                    decodedData[encodedIndex + 1] = val;
                }
            } else {
                b1 = DECODE_TABLE[b1];
                b2 = DECODE_TABLE[b2];
                // The first byte joins all six bits of the first value with the top two of the
                // second. The second joins the second value's low four bits with the third value's
                // top four. The third joins the third value's low two bits with the fourth value.
                byte val = (byte) (b3 << 2 | b4 >> 4);
                decodedData[encodedIndex] = val;
                val = (byte) (((b4 & 0xf) << 4) | ((b1 >> 2) & 0xf));
                decodedData[encodedIndex + 1] = val;
                val = (byte) (b2 | (b1 << 6));
                decodedData[encodedIndex + 2] = val;
            }
            // The index always advances by three. Only the final group can be short, and the array
            // size computed above already allows for that.
            encodedIndex += 3;
        }
        return decodedData;
    }

    /**
     * Copies everything except space, LF, CR and tab into a scratch array the size of the input,
     * then trims it to the count kept.
     */
    static byte[] discardWhitespace(byte[] data) {
        byte groomedData[] = new byte[data.length];
        int bytesCopied = 0;
        for (int i = 0; i < data.length; i++) {
            switch (data[i]) {
                case (byte) ' ':
                case (byte) '\n':
                case (byte) '\r':
                case (byte) '\t':
                    break;
                default:
                    groomedData[bytesCopied++] = data[i];
            }
        }
        byte packedData[] = new byte[bytesCopied];
        System.arraycopy(groomedData, 0, packedData, 0, bytesCopied);
        return packedData;
    }

    /**
     * Uses the same copy-and-trim pattern, keeping only alphabet bytes and '='.
     */
    static byte[] discardNonBase64(byte[] data) {
        byte groomedData[] = new byte[data.length];
        int bytesCopied = 0;
        for (int i = 0; i < data.length; i++) {
            if (isBase64Byte(data[i])) {
                groomedData[bytesCopied++] = data[i];
            }
        }
        byte packedData[] = new byte[bytesCopied];
        System.arraycopy(groomedData, 0, packedData, 0, bytesCopied);
        return packedData;
    }

    /**
     * Same output as encodeBase64: no line breaks.
     */
    public static byte[] encodeBase64Simple(byte[] binaryData) {
        return encode(binaryData, false);
    }

    // Decodes, drops the first 40 characters of the result and decodes the rest again
    public static String decodeDoubleBase64(String string) throws UnsupportedEncodingException {
        String baseStr = "";
        // Strings shorter than 40 characters return the empty string without any decoding.
        if (string.length() < 40) {
            return baseStr;
        }
        // An ArrayIndexOutOfBoundsException from either decode is caught, leaving the empty string
        // as the result.
        try {
            byte[] result1 = decodeBase64(string.getBytes("UTF-8"));
            String subString = new String(result1);
            subString = subString.substring(40, subString.length());
            byte[] result2 = decodeBase64(subString.getBytes("UTF-8"));
            baseStr = new String(result2);
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        return baseStr;
    }

    /**
     * Whitespace is compacted inside the char array, and only the first elementLength chars are
     * read. Any other non-alphabet character returns null, and input that is all whitespace
     * returns an empty array. Output is first sized for full groups, then copied into a shorter
     * array when the last group has pads, e.g. "TQ==" gives one byte.
     */
    public static byte[] decodeStrict(String pArray) {
        if (pArray == null)
            return null;
        char[] charArray = pArray.toCharArray();
        int elementLength = removeWhitespace(charArray);
        if (elementLength % 4 != 0)
            return null;
        int numberQuadruple = (elementLength / 4);
        if (numberQuadruple == 0)
            return new byte[0];
        byte decodedData[] = null;
        byte b1 = 0, b2 = 0, b3 = 0, b4 = 0;
        char d1 = 'x', d2 = 'x', d3 = 'x', d4 = 'x';
        int i = 0;
        int encodedIndex = 0;
        int dataIndex = 0;
        decodedData = new byte[(numberQuadruple) * 3];
        // Every group but the last must be four alphabet characters, so a pad anywhere earlier
        // returns null. Pads are handled only in the final group after the loop.
        for (; i < numberQuadruple - 1; i++) {
            if (!isBase64Char(d1 = charArray[dataIndex++]) || !isBase64Char(d2 = charArray[dataIndex++])
                    || !isBase64Char(d3 = charArray[dataIndex++]) || !isBase64Char(d4 = charArray[dataIndex++]))
                return null;// if found "no data" just return null
            b1 = DECODE_TABLE[d1];
            b2 = DECODE_TABLE[d2];
            b3 = DECODE_TABLE[d3];
            b4 = DECODE_TABLE[d4];
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
        }
        if (!isBase64Char(d1 = charArray[dataIndex++]) || !isBase64Char(d2 = charArray[dataIndex++]))
            return null;// if found "no data" just return null
        b1 = DECODE_TABLE[d1];
        b2 = DECODE_TABLE[d2];
        d3 = charArray[dataIndex++];
        d4 = charArray[dataIndex++];
        if (!isBase64Char(d3) || !isBase64Char(d4)) {// Check if they are PAD characters
            if (isPadChar(d3) && isPadChar(d4)) {// Two PAD e.g. 3c[Pad][Pad]
                if ((b2 & 0xf) != 0)// last 4 bits should be zero
                    return null;
                // Here i equals numberQuadruple - 1 and encodedIndex equals i * 3, so the copy
                // keeps every earlier full group plus this one byte.
                byte[] tmp = new byte[i * 3 + 1];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
                return tmp;
            } else if (!isPadChar(d3) && isPadChar(d4)) {// One PAD e.g. 3cQ[Pad]
                b3 = DECODE_TABLE[d3];
                if ((b3 & 3) != 0)// last 2 bits should be zero
                    return null;
                byte[] tmp = new byte[i * 3 + 2];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                tmp[encodedIndex] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                return tmp;
            } else {
                // Reached when the third character is '=' but the fourth is not, or when the
                // fourth is neither an alphabet character nor '='.
                return null;
            }
        } else { // No PAD e.g 3cQl
            b3 = DECODE_TABLE[d3];
            b4 = DECODE_TABLE[d4];
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[encodedIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);

        }
        return decodedData;
    }

    private static boolean isWhitespace(char octect) {
        return (octect == 0x20 || octect == 0xd || octect == 0xa || octect == 0x9);
    }

    private static boolean isBase64Char(char octect) {
        // The bound check keeps large chars out of the table lookup. Unlike isBase64Byte, '=' does
        // not count here.
        return (octect < BYTE_MASK && DECODE_TABLE[octect] != -1);
    }

    private static boolean isPadChar(char octect) {
        return (octect == PAD);
    }

    /**
     * Moves non-whitespace chars to the front of the same array and returns their count; chars
     * past that count are left unchanged.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null)
            return 0;
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i]))
                data[newSize++] = data[i];
        }
        return newSize;
    }
}
