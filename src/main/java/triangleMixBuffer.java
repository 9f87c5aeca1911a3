/**
 * Holds one render pass as ints so several voices can be summed before they are clamped and
 * encoded.
 */
public class triangleMixBuffer {
    public int[] buffer;
    public int length;
    public int voiceCount;

    /**
     * The array grows only when it is too small. A reused array is zeroed in full, and length
     * marks the span used in this pass.
     */
    public void initBuffer(int size) {
        this.length = size;
        if (this.buffer == null || this.buffer.length < size) {
            this.buffer = new int[size];
        } else {
            for(int i = 0; i < this.buffer.length; ++i) {
                this.buffer[i] = 0;
            }
        }

        this.voiceCount = 0;
    }

    // The first voice overwrites the buffer, later voices are added to it
    public void mixVoice(triangleVoice voice) {
        // A volume of 255 or more counts as full gain. Below that each sample is scaled by
        // volume/256, so 1000 at 128 becomes 500. A volume of 0 or less leaves both the buffer and
        // voiceCount untouched and only advances the voice. A stopped voice mixes nothing.
        int volume = voice.volume;
        if (volume > 0) {
            int offset = 0;

            while(offset < this.length && voice.position < voice.end) {
                // Wraps so a looping voice restarts its sample. count never crosses the end of the
                // sample.
                int samplePos = voice.position % voice.sample.samples.length;
                int count = Math.min(this.length - offset, voice.sample.samples.length - samplePos);
                int i;
                if (this.voiceCount == 0) {
                    if (volume >= 255) {
                        for(i = 0; i < count; ++i) {
                            this.buffer[offset++] = voice.sample.samples[samplePos++];
                        }
                    } else {
                        for(i = 0; i < count; ++i) {
                            this.buffer[offset++] = voice.sample.samples[samplePos++] * volume >> 8;
                        }
                    }
                } else if (volume >= 255) {
                    for(i = 0; i < count; ++i) {
                        this.buffer[offset++] += voice.sample.samples[samplePos++];
                    }
                } else {
                    for(i = 0; i < count; ++i) {
                        this.buffer[offset++] += voice.sample.samples[samplePos++] * volume >> 8;
                    }
                }

                voice.position += count;
            }

            ++this.voiceCount;
        } else {
            voice.position += this.length;
        }
    }

    public void writeBytes(byte[] out, int offset, int count, int volume) {
        int i;
        // Only sums of two or more voices are clamped to the signed 16-bit range.
        if (this.voiceCount > 1) {
            for(i = 0; i < this.buffer.length; ++i) {
                int value = this.buffer[i];
                if (value > 32767) {
                    this.buffer[i] = 32767;
                } else if (value < -32768) {
                    this.buffer[i] = -32768;
                }
            }
        }

        triangleULaw.encode(this.buffer, 0, out, offset, count, volume);
    }
}
