package sun.audio;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for sun.audio.AudioStream, which the JDK dropped in Java 9: reads the AU header of
 * the stream it wraps and hands the audio on to AudioPlayer as 16-bit linear PCM.
 */
public class AudioStream extends FilterInputStream
{
	public AudioFormat format;

	public AudioStream(InputStream in) throws IOException, UnsupportedAudioFileException
	{
		super(null);
		AudioInputStream au = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
		this.in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, au);
		format = ((AudioInputStream) this.in).getFormat();
	}
}
