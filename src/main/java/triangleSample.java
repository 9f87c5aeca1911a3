/**
 * A sound held as 16-bit linear values, decoded from 8-bit u-law bytes.
 */
public class triangleSample {
    public int[] samples;

    public triangleSample(byte[] ulaw, int offset, int length) {
        this.samples = new int[length];

        for (int i = 0; i < length; ++i) {
            this.samples[i] = triangleULaw.decode(ulaw[offset + i]);
        }
    }
}
