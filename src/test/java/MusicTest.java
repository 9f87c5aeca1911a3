/*
 * Builds a small XM module in memory, renders it with ModuleRenderer to 16 kHz 16-bit WAV and to 8
 * kHz u-law AU, and checks the headers, lengths and loudness. The output is then fed to
 * triangleSunAudio and JavaSoundSystem, including input they must refuse. Other tests cover the
 * u-law codec, VersionCheck with a changed java.version, and how triangleMixer orders and ends its
 * voices. Each test runs on its own thread with a 30 second limit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.Clip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Module rendering to WAV and AU, and the sound systems that play it.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MusicTest
{
	// An XM module of 1.92 seconds: one 16-row pattern with C-4 on its first row, played by one
	// instrument whose sample is a looping square wave
	static byte[] moduleWithNotes()
	{
		// XM fields are little-endian; the buffer is cut to the bytes written.
		ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		b.put(Arrays.copyOf("Extended Module: notes".getBytes(), 37)).put((byte) 0x1a).put(new byte[20]);
		for (int value : new int[] { 0x104, 276, 0, 1, 0, 2, 1, 1, 1, 6, 125 })
			b.putShort((short) value);
		b.put(new byte[256]);
		byte[] cells = new byte[34];
		// 0x80 is a packed cell with nothing following; in the first cell 0x83 says a note (49)
		// and an instrument (1) follow.
		Arrays.fill(cells, (byte) 0x80);
		cells[0] = (byte) 0x83;
		cells[1] = 49;
		cells[2] = 1;
		b.putInt(9).put((byte) 0).putShort((short) 16).putShort((short) cells.length).put(cells);
		int instrument = b.position();
		// The instrument header opens with its declared size, 263.
		b.putInt(263).put(new byte[22]).put((byte) 0).putShort((short) 1).putInt(40);
		// The sample header begins at the instrument start plus that size, and the skipped bytes
		// stay zero from allocate.
		b.position(instrument + 263);
		b.putInt(32).putInt(0).putInt(32).put((byte) 64).put((byte) 0).put((byte) 1).put((byte) 128).put(new byte[24]);
		// 8-bit samples stored as deltas: 16 at 64, then 16 at -64
		byte[] wave = new byte[32];
		wave[0] = 64;
		wave[16] = -128;
		b.put(wave);
		return Arrays.copyOf(b.array(), b.position());
	}

	static byte[] render(int seconds, boolean auFormat)
	{
		ModuleRenderer renderer = new ModuleRenderer(moduleWithNotes(), seconds, auFormat);
		// Each call renders at most 40 player chunks, so this loops until the whole song length
		// has been written.
		while (!renderer.render())
			;
		return renderer.outputBytes;
	}

	static int intAt(byte[] bytes, int offset, ByteOrder order)
	{
		return ByteBuffer.wrap(bytes, offset, 4).order(order).getInt();
	}

	static int loudest(byte[] wav, int from, int to)
	{
		int max = 0;
		for (int i = from; i < to; i += 2)
			max = Math.max(max, Math.abs((short) ((wav[i] & 255) | wav[i + 1] << 8)));
		return max;
	}

	@Test
	public void aModuleRendersToWavOfTheSongLengthPlayingOnPastItsEnd()
	{
		byte[] wav = render(3, false);
		// 44 header bytes plus 3 s × 16000 samples × 2 bytes make 96044.
		assertEquals(44 + 3 * 16000 * 2, wav.length);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, intAt(wav, 4, ByteOrder.LITTLE_ENDIAN));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(16000, intAt(wav, 24, ByteOrder.LITTLE_ENDIAN));
		assertEquals(wav.length - 44, intAt(wav, 40, ByteOrder.LITTLE_ENDIAN));
		// Bytes 1000 to 32000 lie within the first second, where the note plays.
		assertTrue(loudest(wav, 1000, 32000) > 1000);
		// The song ends after 1.92 s; the last half second comes from its start again
		assertTrue(loudest(wav, wav.length - 16000, wav.length) > 1000);
	}

	@Test
	public void anOlderVmGetsULawAuMixedForTheSunAudioPlayer() throws Exception
	{
		byte[] au = render(2, true);
		// 24 header bytes plus 2 s × 8000 one-byte samples make 16024.
		assertEquals(24 + 2 * 8000, au.length);
		triangleSunAudio sound = new triangleSunAudio(4, 100);
		try
		{
			Object sample = sound.loadSample(au);
			// Both voices loop until stopped; stopping the second leaves the first at the head of
			// the mixer's list.
			Object voice = sound.play(sample, 10, 0, 255, -1);
			sound.stop(sound.play(sample, 5, 0, 255, -1));
			assertSame(voice, sound.mixer.voices.firstElement());
			byte[] stream = new byte[4000];
			assertEquals(stream.length, sound.read(stream));
			int loudest = 0;
			for (int i = 0; i < stream.length; i++)
				loudest = Math.max(loudest, Math.abs(triangleULaw.decode(stream[i])));
			assertTrue(loudest > 1000);
			assertEquals(1, sound.mixer.voices.size(), "the stopped voice is dropped");
			// A WAV has no AU header, so loadSample refuses it.
			Exception refused = assertThrows(Exception.class, () -> sound.loadSample(render(1, false)));
			assertEquals("Not AU format!", refused.getMessage());
		}
		finally
		{
			sound.close();
		}
		// After close, read reports the end of the stream with -1.
		assertEquals(-1, sound.read(new byte[10]));
	}

	@Test
	public void badAuInputIsRefusedWithItsReason() throws Exception
	{
		byte[] au = render(1, true);
		String[] reasons = { "AU requires at least 25 bytes!", "Audio not in 8-bit ISDN u-law format!",
			"Sample-rate is not 8000!", "Not 1 channel!", "Not enough data!" };
		byte[][] inputs = new byte[5][];
		// 24 bytes is one short of the 25 that the first reason requires.
		inputs[0] = Arrays.copyOf(au, 24);
		// encoding, sample rate and channels each one more than allowed
		for (int i = 1; i < 4; i++)
		{
			inputs[i] = au.clone();
			// The header fields are 4-byte big-endian words from offset 12, so this bumps the last
			// byte of the encoding, the sample rate and the channel count in turn.
			inputs[i][8 + 4 * i + 3]++;
		}
		// The header still declares 8000 data bytes, but only 76 follow.
		inputs[4] = Arrays.copyOf(au, 100);
		triangleSunAudio sound = new triangleSunAudio(1, 100);
		try
		{
			for (int i = 0; i < 5; i++)
			{
				byte[] input = inputs[i];
				assertEquals(reasons[i], assertThrows(Exception.class, () -> sound.loadSample(input)).getMessage());
			}
			// A data size of 0 means the data runs to the end
			Arrays.fill(au, 8, 12, (byte) 0);
			// With a data size of 0, all 8000 bytes after the 24-byte header become samples.
			assertEquals(8000, ((triangleSample) sound.loadSample(au)).samples.length);
		}
		finally
		{
			sound.close();
		}
	}

	@Test
	public void uLawKeepsTheLevelAndClampsLoudValues()
	{
		int[] values = { 0, 1000, -1000, 12345, -30000, 40000, -40000 };
		byte[] coded = new byte[values.length];
		triangleULaw.encode(values, 0, coded, 0, values.length, 256);
		for (int i = 0; i < 5; i++)
			assertEquals(values[i], triangleULaw.decode(coded[i]), Math.abs(values[i]) / 16 + 8);
		// 40000 is clamped first, and the largest magnitude decode can give is (15 × 8 + 132) ×
		// 128 − 132 = 32124.
		assertEquals(32124, triangleULaw.decode(coded[5]));
		assertEquals(-32124, triangleULaw.decode(coded[6]));
		// volume 128 halves the level
		triangleULaw.encode(values, 1, coded, 0, 1, 128);
		assertEquals(500, triangleULaw.decode(coded[0]), 40);
	}

	@Test
	public void versionCheckComparesTheRunningVersion()
	{
		String version = System.getProperty("java.version");
		try
		{
			// VersionCheck reads this property at each call, and the finally block restores it for
			// the other tests.
			System.setProperty("java.version", "1.1.4");
			assertFalse(VersionCheck.isAtLeast(1, 3, -1));
			// When every part is equal, isAtLeast returns true.
			assertTrue(VersionCheck.isAtLeast(1, 1, 4));
			assertFalse(VersionCheck.isAtLeast(1, 1, 5));
			System.setProperty("java.version", "1.8.0_292");
			assertTrue(VersionCheck.isAtLeast(1, 3, -1));
			System.setProperty("java.version", "17.0.15");
			assertTrue(VersionCheck.isAtLeast(1, 3, -1));
			assertTrue(SoundSystemFactory.create() instanceof JavaSoundSystem);
		}
		finally
		{
			System.setProperty("java.version", version);
		}
	}

	@Test
	public void theMixerHearsTheHighestPrioritiesAndEndsCountedLoops()
	{
		triangleMixer mixer = new triangleMixer(new triangleMixBuffer());
		byte[] ulaw = new byte[100];
		triangleULaw.encode(new int[] { 20000 }, 0, ulaw, 0, 1, 256);
		Arrays.fill(ulaw, ulaw[0]);
		triangleSample sample = new triangleSample(ulaw, 0, 100);
		triangleVoice low = (triangleVoice) mixer.addVoice(sample, 256, -1, 1);
		triangleVoice once = (triangleVoice) mixer.addVoice(sample, 256, 1, 5);
		triangleVoice twice = (triangleVoice) mixer.addVoice(sample, 256, 2, 5);
		// Voices are kept with the highest last argument first, and equal ones stay in the order
		// they were added.
		assertEquals(Arrays.asList(once, twice, low), mixer.voices);
		byte[] out = new byte[150];
		mixer.render(out, 0, 150, 256, 2);
		// two voices are summed and clamped; the third only advances
		assertEquals(32124, triangleULaw.decode(out[0]));
		assertEquals(150, low.position);
		// After 150 samples, the voice that plays once through 100 samples has ended; the one that
		// plays twice ends 50 samples later.
		assertEquals(Arrays.asList(twice, low), mixer.voices);
		mixer.render(out, 0, 50, 256, 2);
		assertEquals(Arrays.asList(low), mixer.voices);
		// a silent voice still runs to its end
		mixer.addVoice(sample, 0, 1, 9);
		mixer.render(out, 0, 100, 256, 2);
		assertEquals(Arrays.asList(low), mixer.voices);
	}

	@Test
	public void javaSoundLoopsTheWavUntilStoppedAndRefusesWhatIsNotSound() throws Exception
	{
		JavaSoundSystem sound = new JavaSoundSystem();
		try
		{
			Clip clip = (Clip) sound.loadSample(render(1, false));
			assertSame(clip, sound.play(clip, 10, 0, 255, -1));
			Thread.sleep(1500);
			// The WAV lasts one second, so a clip still running after 1.5 seconds shows that it
			// loops.
			assertTrue(clip.isRunning(), "a one-second WAV still plays");
			sound.stop(clip);
			assertFalse(clip.isRunning());
			// 100 zero bytes are no audio format that Java Sound can read, so loading them throws.
			assertThrows(Exception.class, () -> sound.loadSample(new byte[100]));
			assertNull(sound.play("not a clip", 10, 0, 255, -1));
		}
		finally
		{
			sound.close();
		}
	}
}
