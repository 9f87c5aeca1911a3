/*
 * Plays mixed sample voices through the sun.audio player by serving as the stream that player
 * reads. The constructor builds the mixer and mix buffer, prepares the header bytes, wraps itself
 * in an AudioStream and starts the player. Each read hands out header bytes until position reaches
 * the header length. After that the mixer renders into the caller's buffer using the current
 * volume and mixedVoices. loadSample turns an AU file into a sample, play adds that sample as a
 * voice and returns the voice, and stop makes the mixer drop that voice on its next render.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 * Serves as the InputStream the sun.audio player pulls from: first the AU header, then u-law audio
 * mixed on demand. Once close has run, every read returns -1.
 */
public class triangleSunAudio extends InputStream implements SoundSystem {
    public int volume;
    public int mixedVoices;
    public triangleMixer mixer;
    public triangleMixBuffer mixBuffer;
    public AudioStream audioStream;
    /**
     * Stays true if either the stream or the player fails in the constructor.
     */
    public boolean playerUnavailable = true;
    public boolean stopped = false;
    /**
     * Scratch array for the single-byte read.
     */
    public byte[] singleByte;
    public byte[] header;
    /**
     * Counts header bytes already handed out; once it reaches header.length, every read gets mixed
     * audio.
     */
    public int position;
    // AU header: ".snd", data offset 24, unknown length, 8-bit u-law, 8000 Hz, 1 channel
    public static final byte[] HEADER;

    public triangleSunAudio(int mixedVoices, int volume) {
        this.singleByte = new byte[1];
        this.setVolume(volume);
        this.setMixedVoices(mixedVoices);
        this.mixBuffer = new triangleMixBuffer();
        this.mixer = new triangleMixer(this.mixBuffer);
        int length = HEADER.length;
        // On this VM the header is followed by 800 zero bytes
        if (triangleRuntime.isMicrosoftVm()) {
            length += 800;
        }
        this.header = new byte[length];
        System.arraycopy(HEADER, 0, this.header, 0, HEADER.length);
        if (triangleRuntime.isMicrosoftVm()) {
            for (int i = 0; i < 800; ++i) {
                this.header[i + HEADER.length] = 0;
            }
        }
        this.position = 0;
        try {
            this.audioStream = new AudioStream(this);
        } catch (Throwable e) {
            System.out.println("AudioLib initialization failed! Audio-stream couldn't be initialized!");
            System.out.println(e.toString());
            e.printStackTrace();
            return;
        }
        // Cleared only after the stream exists, and set again below if the player fails, so close
        // never stops a player that did not start.
        this.playerUnavailable = false;
        try {
            AudioPlayer.player.start(this.audioStream);
        } catch (Throwable e) {
            System.out.println("AudioLib initialization failed! Audio-player couldn't be started!");
            System.out.println(e.toString());
            e.printStackTrace();
            this.playerUnavailable = true;
        }

    }

    public void setVolume(int volume) {
        // Converts a percentage to a scale of 0 to 256: 50 gives 128, 150 is capped at 256, and
        // negative values give 0.
        this.volume = Math.max(0, Math.min(256, volume * 256 / 100));
    }

    public void setMixedVoices(int mixedVoices) {
        this.mixedVoices = Math.max(0, mixedVoices);
    }

    public void stopAll() {
        this.mixer.clearVoices();
    }

    // Parses an AU file and returns its raw sample data
    public Object loadSample(byte[] au) throws Exception {
        // Rejects input that is too short, or whose first big-endian word does not match the
        // expected value.
        if (au.length <= 24) {
            throw new Exception("AU requires at least 25 bytes!");
        } else if (this.readInt(au, 0) != 779316836) {
            throw new Exception("Not AU format!");
        } else {
            int dataOffset = this.readInt(au, 4);
            int dataSize = this.readInt(au, 8);
            int encoding = this.readInt(au, 12);
            int sampleRate = this.readInt(au, 16);
            int channels = this.readInt(au, 20);
            if (encoding != 1) {
                throw new Exception("Audio not in 8-bit ISDN u-law format!");
            } else if (sampleRate != 8000) {
                throw new Exception("Sample-rate is not 8000!");
            } else if (channels != 1) {
                throw new Exception("Not 1 channel!");
            } else {
                // A data size of 0 or less means the data runs to the end of the file. Example: a
                // 1024-byte file with offset 24 gives 1000 bytes.
                if (dataSize <= 0) {
                    dataSize = au.length - dataOffset;
                }

                if (dataSize <= 0) {
                    throw new Exception("Not any data!");
                } else if (dataSize + dataOffset > au.length) {
                    throw new Exception("Not enough data!");
                } else {
                    byte[] data = new byte[dataSize];
                    System.arraycopy(au, dataOffset, data, 0, dataSize);
                    return new triangleSample(data, 0, data.length);
                }
            }
        }
    }

    public void stop(Object sample) {
        if (sample instanceof triangleVoice) {
            triangleVoice voice = (triangleVoice)sample;
            // Zeroing end makes render remove the voice on its next pass; an argument that is not
            // a voice is ignored.
            voice.end = 0;
            voice.position = 0;
        }

    }

    public Object play(Object sample, int priority, int age, int loudness, int loops) {
        // Loudness is converted from percent to a scale of 0 to 256 but not clamped, so 200 gives
        // 512, which mixVoice treats as full gain.
        return sample instanceof triangleSample ? this.mixer.addVoice((triangleSample)sample, loudness * 256 / 100, loops, priority) : null;
    }

    // Reads a big-endian 32-bit integer
    private final int readInt(byte[] bytes, int offset) {
        // Masking each byte with 255 stops sign extension before it is shifted into place.
        return ((bytes[offset] & 255) << 24) + ((bytes[offset + 1] & 255) << 16) + ((bytes[offset + 2] & 255) << 8) + (bytes[offset + 3] & 255);
    }

    public void close() {
        if (!this.playerUnavailable) {
            try {
                AudioPlayer.player.stop(this.audioStream);
            } catch (Throwable e) {
            }
        }

        // Set even when stopping the player failed, so reads end either way.
        this.stopped = true;
    }

    public int available() {
        // Reports a fixed 1000 bytes while playing, because audio is produced on demand.
        return this.stopped ? -1 : 1000;
    }

    public void mark(int readLimit) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() {
        if (this.stopped) {
            return -1;
        } else if (this.position < this.header.length) {
            return this.header[this.position++];
        } else {
            // Renders one mixed byte into singleByte; the mask returns it in the range 0 to 255,
            // as InputStream requires.
            this.mixer.render(this.singleByte, 0, 1, this.volume, this.mixedVoices);
            return this.singleByte[0] & 255;
        }
    }

    public int read(byte[] buffer) {
        if (this.stopped) {
            return -1;
        } else {
            int count;
            if (this.position < this.header.length) {
                // A read that crosses the end of the header gets the remaining header bytes first
                // and mixed audio for the rest. Example: a 28-byte header, position 20 and a
                // 100-byte buffer give 8 header bytes, then 92 rendered bytes.
                count = Math.min(buffer.length, this.header.length - this.position);

                for(int i = 0; i < count; ++i) {
                    buffer[i] = this.header[this.position++];
                }

                if (count < buffer.length) {
                    this.mixer.render(buffer, count, buffer.length - count, this.volume, this.mixedVoices);
                }
            } else {
                this.mixer.render(buffer, 0, buffer.length, this.volume, this.mixedVoices);
            }

            // Reports the full buffer length, since the header copy and the render together cover
            // every byte.
            return buffer.length;
        }
    }

    public int read(byte[] buffer, int offset, int length) {
        if (this.stopped) {
            return -1;
        } else {
            int count;
            if (this.position < this.header.length) {
                count = Math.min(length, this.header.length - this.position);

                for(int i = 0; i < count; ++i) {
                    buffer[offset + i] = this.header[this.position++];
                }

                if (count < length) {
                    this.mixer.render(buffer, offset + count, length - count, this.volume, this.mixedVoices);
                }
            } else {
                this.mixer.render(buffer, offset, length, this.volume, this.mixedVoices);
            }

            return length;
        }
    }

    public void reset() {
    }

    public long skip(long n) {
        // Skipping is not supported: -1 is returned and nothing is consumed.
        return -1L;
    }

    static {
        HEADER = new byte[]{46, 115, 110, 100, 0, 0, 0, 24, 127, 127, 127, 127, 0, 0, 0, 1, 0, 0, 31, 64, 0, 0, 0, 1, 0, 0, 0, 0};
    }
}
