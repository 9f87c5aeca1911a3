package sun.audio;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for sun.audio.AudioPlayer, which the JDK dropped in Java 9: plays each started
 * AudioStream through a javax.sound.sampled line, pulling from it until it ends or is stopped.
 */
public class AudioPlayer
{
	public static final AudioPlayer player = new AudioPlayer();

	public Vector<InputStream> playing = new Vector<>();

	public void start(InputStream stream)
	{
		playing.addElement(stream);
		Thread thread = new Thread(() -> play((AudioStream) stream));
		thread.setDaemon(true);
		thread.start();
	}

	public void stop(InputStream stream)
	{
		playing.removeElement(stream);
	}

	private void play(AudioStream stream)
	{
		try
		{
			SourceDataLine line = AudioSystem.getSourceDataLine(stream.format);
			line.open(stream.format);
			line.start();
			byte[] buffer = new byte[1024];
			int read = 0;
			while (read >= 0 && playing.contains(stream))
			{
				read = stream.read(buffer);
				if (read > 0)
					line.write(buffer, 0, read);
			}
			line.close();
		}
		catch (Exception e)
		{
			System.out.println("AudioPlayer: " + e);
		}
		playing.removeElement(stream);
	}
}
