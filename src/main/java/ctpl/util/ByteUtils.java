/*
 * Static byte helpers: two one-byte checksums, spaced uppercase hex formatting, fixed-size
 * chunking and concatenation, none of them holding state.
 */
package ctpl.util;

import androidx.annotation.Nullable;

import java.util.Arrays;

public class ByteUtils {
    /**
     * Adds signed bytes, so the running sum can go negative; Java's % keeps that sign, but the
     * final byte cast still yields the sum mod 256. For example, 0xFF then 0x02 gives -1, then 1,
     * and returns 0x01.
     */
    public static byte checksumSum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
            sum %= 256;
        }

        return (byte) sum;
    }

    /**
     * CRC-8 with polynomial 0x07, a zero initial value, MSB first and no final XOR.
     */
    public static byte checksumCrc8(byte[] data) {
        byte crc = 0;
        for (byte b : data) {
            crc ^= b;
            for (int i = 0; i < 8; ++i) {
                if ((crc & 0x80) == 0x80)
                    crc = (byte) (crc << 1 ^ 0x07);
                else
                    crc <<= 1;
            }
        }

        return crc;
    }

    public static String toHexString(byte[] buffer) {
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            if (i != 0) {
                tmp.append(" ");
            }
            // Masking with 0xFF turns a negative byte into 0–255, so -1 prints as FF rather than
            // as a sign-extended value.
            String str = Integer.toHexString(buffer[i] & 0xFF).toUpperCase();
            tmp.append(str.length() < 2 ? "0" + str : str);
        }
        return tmp.toString();
    }

    /**
     * Example with length 10 and size 4: indexes 0 and 1 give 4 bytes each, index 2 gives the last
     * 2 bytes, and index 3 gives null. An input shorter than size comes back as the same array for
     * index 0. An exact multiple yields an empty array at index length/size.
     */
    @Nullable
    public static byte[] chunk(byte[] binary, int index, int size) {
        int length = binary.length;
        int start = index * size;

        if (start > length) {
            return null;
        }

        int fullChunks;
        if ((fullChunks = length / size) == 0) {
            return binary;
        }

        byte[] chunk;
        if (index < fullChunks) {
            chunk = Arrays.copyOfRange(binary, start, start + size);
        } else if (index == fullChunks) {
            chunk = Arrays.copyOfRange(binary, start, start + (length - start));
        } else {
            chunk = null;
        }

        return chunk;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

}
