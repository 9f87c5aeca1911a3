/**
 * 8-bit u-law coding of 16-bit linear samples (CCITT G.711).
 */
public class triangleULaw {
    // Encodes count values scaled by volume/256 and clamped to 16 bits
    public static void encode(int[] src, int srcOff, byte[] dst, int dstOff, int count, int volume) {
        for (int i = 0; i < count; ++i) {
            int value = src[srcOff + i] * volume >> 8;
            dst[dstOff + i] = encode(Math.max(-32768, Math.min(32767, value)));
        }
    }

    private static byte encode(int value) {
        int sign = 0;
        if (value < 0) {
            value = -value;
            sign = 128;
        }

        // Biased by 132, the magnitude's highest bit gives the segment and the next four bits
        // the step within it.
        value = Math.min(value, 32635) + 132;
        int segment = 7;
        while (segment > 0 && (value & 128 << segment) == 0) {
            --segment;
        }

        return (byte)~(sign | segment << 4 | value >> segment + 3 & 15);
    }

    public static int decode(byte ulaw) {
        int code = ~ulaw & 255;
        int value = ((code & 15) << 3) + 132 << (code >> 4 & 7);
        return (code & 128) != 0 ? 132 - value : value - 132;
    }
}
