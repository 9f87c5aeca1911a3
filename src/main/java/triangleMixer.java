/*
 * Keeps a list of playing voices ordered by priority and mixes them into bytes through one shared
 * triangleMixBuffer. addVoice builds a voice and inserts it. render fills the buffer from the
 * leading voices, removes voices that have reached their end, and then calls writeBytes. Every
 * change to the list and every render hold the list's lock.
 */
import java.util.Vector;

public class triangleMixer {
    public Vector voices;
    public triangleMixBuffer mixBuffer;

    public triangleMixer(triangleMixBuffer mixBuffer) {
        this.mixBuffer = mixBuffer;
        this.voices = new Vector();
    }

    // Voices are kept sorted by descending priority
    public Object addVoice(triangleSample sample, int volume, int loops, int priority) {
        Object result = null;
        triangleVoice voice;
        // Loops below 1 give the voice the largest int as its end. Otherwise end is loops times
        // the sample length, so 2 loops of a 4000-sample clip last 8000 samples.
        if (loops < 1) {
            voice = new triangleVoice(sample, Integer.MAX_VALUE, volume, priority);
        } else {
            voice = new triangleVoice(sample, loops * sample.samples.length, volume, priority);
        }

        synchronized(this.voices) {
            int size = this.voices.size();

            for(int i = 0; i < size; ++i) {
                // The new voice goes before the first voice of lower priority, so among equal
                // priorities it follows the older ones.
                if (((triangleVoice)this.voices.elementAt(i)).priority < priority) {
                    this.voices.insertElementAt(voice, i);
                    result = voice;
                    break;
                }
            }

            if (result == null) {
                this.voices.addElement(voice);
                result = voice;
            }

            return result;
        }
    }

    public void clearVoices() {
        synchronized(this.voices) {
            this.voices.removeAllElements();
        }
    }

    // Only the first mixedVoices voices are heard; the others just advance
    public synchronized void render(byte[] out, int offset, int count, int volume, int mixedVoices) {
        this.mixBuffer.initBuffer(count);
        synchronized(this.voices) {
            int size = this.voices.size();

            int i;
            for(i = 0; i < size; ++i) {
                triangleVoice voice = (triangleVoice)this.voices.elementAt(i);
                // Voices past mixedVoices are not mixed but still advance by count, so they keep
                // time and can expire.
                if (i >= mixedVoices) {
                    voice.position += count;
                } else {
                    this.mixBuffer.mixVoice(voice);
                }
            }

            for(i = 0; i < size; ++i) {
                triangleVoice voice = (triangleVoice)this.voices.elementAt(i);
                if (voice.position >= voice.end) {
                    // Stepping i back after a removal keeps the next voice from being skipped.
                    this.voices.removeElementAt(i);
                    --size;
                    --i;
                }
            }
        }

        this.mixBuffer.writeBytes(out, offset, count, volume);
    }
}
