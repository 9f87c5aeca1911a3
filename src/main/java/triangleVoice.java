/**
 * A sample being played by the mixer: it is heard from position until position reaches end.
 */
public class triangleVoice {
    public triangleSample sample;
    public int position;
    public int end;
    public int volume;
    public int priority;

    public triangleVoice(triangleSample sample, int end, int volume, int priority) {
        this.sample = sample;
        this.end = end;
        this.volume = volume;
        this.priority = priority;
    }
}
