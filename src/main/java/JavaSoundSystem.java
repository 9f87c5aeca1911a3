import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Plays WAV sounds through Java Sound, one Clip for each loaded sound.
 */
public class JavaSoundSystem implements SoundSystem
{
	public Vector<Clip> clips = new Vector<>();

	public Object loadSample (byte[] data) throws Exception
	{
		Clip clip = AudioSystem.getClip();

		clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
		clips.addElement(clip);
		return clip;
	}

	// Returns the clip as the handle for stop, or null for anything that is not a loaded clip
	public Object play (Object sample, int priority, int age, int loudness, int loops)
	{
		if (!(sample instanceof Clip))
			return null;

		Clip clip = (Clip) sample;

		clip.setFramePosition(0);
		clip.loop(loops < 1 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
		return clip;
	}

	public void stop (Object playing)
	{
		if (playing instanceof Clip)
			((Clip) playing).stop();
	}

	public void stopAll ()
	{
		for (int i = 0; i < clips.size(); i++)
			clips.elementAt(i).stop();
	}

	// Closing a clip also stops it
	public void close ()
	{
		for (int i = 0; i < clips.size(); i++)
			clips.elementAt(i).close();

		clips.removeAllElements();
	}
}
