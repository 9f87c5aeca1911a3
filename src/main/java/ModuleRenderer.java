/*
 * Renders an XM module, parsed from a byte array, into a complete mono sound file held in
 * outputBytes: either 8-bit mu-law AU with the player at 8000 Hz, or 16-bit WAV with the player at
 * 16000 Hz. The constructor parses the module, sizes the file from songLength seconds, sets the
 * player rate and writes the header. render() is then called repeatedly; each call pulls up to 40
 * blocks from the player, mixes left and right into one channel and appends them, and returns true
 * once totalSamples is reached. If parsing fails, the constructor returns early and leaves player
 * and outputBytes null.
 */
import java.io.ByteArrayInputStream;

/**
 * An XM to AU/wav converter
 */
public class ModuleRenderer
{
	public XMModule module;
	public XMPlayer player;

	public float[] leftBuffer;
	public float[] rightBuffer;
	public int[] pcmInts;
	/**
	 * Target length in samples: songLength seconds times the sample rate.
	 */
	public int totalSamples;
	public int samplesWritten;
	public byte[] outputBytes;
	/**
	 * Next write position: a byte index for AU, a 16-bit sample index for WAV.
	 */
	public int writePos;
	public boolean auFormat;

	public ModuleRenderer(byte[] data, int songLength, boolean auFormat)
	{
		this.auFormat = auFormat;
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		try
		{
			module = new XMModule(is);
		}
		catch (Exception e)
		{
			System.out.println("XMModule creation error: " + e.toString());
			return;
		}
		try
		{
			is.close();
		}
		catch (Exception e)
		{
		}

		// Work buffers for player.render; the mix loops zero each entry after reading it, so every
		// block starts from zero.
		leftBuffer = new float[3600];
		rightBuffer = new float[3600];
		pcmInts = new int[3600];
		player = new XMPlayer(module);
		player.setInterpolation(2);
		if (auFormat)
		{
			player.sampleRate = 8000.0;
			// One byte per sample plus the 24-byte header; e.g. songLength 10 gives 80024 bytes.
			totalSamples = songLength * 8000;
			//create the header
			outputBytes = new byte[totalSamples + 24];
			writePos = 24;
		}
		else
		{
			player.sampleRate = 16000.0;
			// Two bytes per sample plus the 44-byte header; e.g. 10 seconds give 160000 samples
			// and 320044 bytes.
			totalSamples = songLength * 16000;
			//create the header
			outputBytes = new byte[(totalSamples * 2) + 44];
			// Counted in 16-bit samples: the 44-byte header takes 22
			writePos = 22;
		}
		// Runs last because the header length fields are taken from totalSamples and outputBytes.
		writeHeader();
	}

	public void dispose()
	{
		module = null;
		player = null;
		leftBuffer = null;
		rightBuffer = null;
		pcmInts = null;
		outputBytes = null;
	}

	private void writeHeader()
	{
		byte[] buf = outputBytes;
		int pos = 0;
		// AU fields are big-endian, most significant byte first; the WAV fields below are
		// little-endian.
		if (auFormat)
		{
			/* The magic word: .snd */
			buf[pos++] = (byte)'.';
			buf[pos++] = (byte)'s';
			buf[pos++] = (byte)'n';
			buf[pos++] = (byte)'d';
			/* The sun header offset */
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 24;
			/* sun data size */
			buf[pos++] = (byte)((totalSamples >> 24) & 0xff);
			buf[pos++] = (byte)((totalSamples >> 16) & 0xff);
			buf[pos++] = (byte)((totalSamples >> 8) & 0xff);
			buf[pos++] = (byte)(totalSamples & 0xff);
			/* encoding: 8-bit mu-law, see CCITT G.711 */
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 1;
			/* sample rate */
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 31;
			buf[pos++] = 64;
			/* channels */
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 1;
		}
		else
		{
			/* All WAV is little-endians, and begins with 'RIFF' header */
			buf[pos++] = (byte)'R';
			buf[pos++] = (byte)'I';
			buf[pos++] = (byte)'F';
			buf[pos++] = (byte)'F';
			/* The RIFF chunk len (-8), Int32: */
			int riffLen = (buf.length) - 8;
			buf[pos++] = (byte)(riffLen & 0xff);
			buf[pos++] = (byte)((riffLen >> 8) & 0xff);
			buf[pos++] = (byte)((riffLen >> 16) & 0xff);
			buf[pos++] = (byte)((riffLen >> 24) & 0xff);
			/* WAVE sub-chunk */
			buf[pos++] = (byte)'W';
			buf[pos++] = (byte)'A';
			buf[pos++] = (byte)'V';
			buf[pos++] = (byte)'E';
			/* format chunk */
			buf[pos++] = (byte)'f';
			buf[pos++] = (byte)'m';
			buf[pos++] = (byte)'t';
			buf[pos++] = (byte)' ';

			/* format chunk len: */
			buf[pos++] = 16;
			buf[pos++] = 0;
			buf[pos++] = 0;
			buf[pos++] = 0;

			/* format type: */
			buf[pos++] = 1;
			buf[pos++] = 0;

			/* number of channels: */
			buf[pos++] = 1;
			buf[pos++] = 0;

			/* sample rate: */
			buf[pos++] = (byte)(0x80);
			buf[pos++] = (byte)(0x3e);
			buf[pos++] = 0;
			buf[pos++] = 0;

			/* bytes / second: */
			buf[pos++] = 0;
			buf[pos++] = (byte)(0x7d);
			buf[pos++] = 0;
			buf[pos++] = 0;

			/* block align: */
			buf[pos++] = (byte)2;
			buf[pos++] = 0;

			/* bits per sample: */
			buf[pos++] = (byte)16;
			buf[pos++] = 0;

			/* sub-chunk data parameters */
			/* -Identifies "data" string */
			buf[pos++] = (byte)'d';
			buf[pos++] = (byte)'a';
			buf[pos++] = (byte)'t';
			buf[pos++] = (byte)'a';

			/* -Data size */
			int dataLen = buf.length - 44;
			buf[pos++] = (byte)(dataLen & 0xff);
			buf[pos++] = (byte)((dataLen >> 8) & 0xff);
			buf[pos++] = (byte)((dataLen >> 16) & 0xff);
			buf[pos++] = (byte)((dataLen >> 24) & 0xff);
		}
	}

	public boolean render()
	{
		if (auFormat)
			return renderAuChunk();
		return renderWavChunk();
	}

	private boolean renderAuChunk()
	{
		// At most 40 player blocks per call; once totalSamples is reached, the remaining
		// iterations do nothing.
		for (int i = 0; i < 40; i++)
		{
			if (samplesWritten < totalSamples)
			{
				int count = player.render(leftBuffer, rightBuffer);
				if (count > 0)
				{
					for (int t = 0; t < count; t++)
					{
						//Mix both channels down to one and clear the mix buffers
						float c0 = leftBuffer[t];
						float c1 = rightBuffer[t];
						rightBuffer[t] = 0;
						leftBuffer[t] = 0;

						// Both channels are summed and scaled to the 16-bit range before mu-law
						// encoding.
						pcmInts[t] = (int)((c0 + c1) * 32768f);
					}
					int writeCount;
					// writeCount is cut to the bytes left in the file, so the encoder is not asked
					// to write past its end.
					if (writePos + count >= outputBytes.length)
					{
						writeCount = outputBytes.length - writePos;
					}
					else
						writeCount = count;
					triangleULaw.encode(pcmInts, 0, outputBytes, writePos, writeCount, 256);

					writePos += count;
					samplesWritten += count;
				}
			}
		}
		return (samplesWritten >= totalSamples);
	}

	private boolean renderWavChunk()
	{
		for (int i = 0; i < 40; i++)
		{
			if (samplesWritten < totalSamples)
			{
				int count = player.render(leftBuffer, rightBuffer);
				if (count > 0)
				{
					for (int t = 0; t < count; t++)
					{
						float c0 = leftBuffer[t];
						float c1 = rightBuffer[t];
						rightBuffer[t] = 0;
						leftBuffer[t] = 0;
						// Summed channels are scaled by 32767 into the signed 16-bit range.
						pcmInts[t] = (int)((c0 + c1) * 32767f);
					}

					int writeCount;
					if ((writePos + count) * 2 >= outputBytes.length)
					{
						writeCount = ((outputBytes.length - (writePos * 2)) / 2);
					}
					else
						writeCount = count;

					for (int t = 0; t < writeCount; t++)
					{

						// Little-endian: the low byte goes at the even offset and the high byte
						// after it; e.g. -2 is written as 0xFE then 0xFF.
						outputBytes[(writePos + t) * 2 + 1] = (byte)((pcmInts[t] >> 8) & 0xff);
						outputBytes[(writePos + t) * 2 + 0] = (byte)(pcmInts[t] & 0xff);
					}

					writePos += count;
					samplesWritten += count;
				}
			}
		}
		return (samplesWritten >= totalSamples);
	}
}
