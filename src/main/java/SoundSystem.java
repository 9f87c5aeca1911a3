/**
 * Loads sounds and plays them. play returns a handle for stop; fewer than one loop means
 * repeat until stopped.
 */
public interface SoundSystem
{
	Object loadSample(byte[] data) throws Exception;

	Object play(Object sample, int priority, int age, int loudness, int loops);

	void stop(Object playing);

	void stopAll();

	void close();
}
