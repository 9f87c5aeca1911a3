import java.util.Arrays;

import de.quippy.javamod.multimedia.mod.mixer.BasicModMixer;

/**
 * Stand-in for the XM player the demo was built with: mixes through javamod at sampleRate, set
 * after construction. At the song's end it plays on from the start, as a tracker does, so any
 * length can be rendered.
 */
public class XMPlayer
{
	// javamod mixes into 24-bit values
	private static final float FULL_SCALE = 8388608f;

	public XMModule module;
	public double sampleRate;
	public int interpolation;
	public BasicModMixer mixer;
	public int[] mixLeft;
	public int[] mixRight;

	public XMPlayer(XMModule module)
	{
		this.module = module;
	}

	public void setInterpolation(int interpolation)
	{
		this.interpolation = interpolation;
	}

	// Fills both buffers with values within -1..1 and returns how many samples it filled
	public int render(float[] left, float[] right)
	{
		if (mixLeft == null)
		{
			mixLeft = new int[left.length];
			mixRight = new int[left.length];
		}
		int count = mixer == null ? 0 : mix(left.length);
		if (count <= 0)
		{
			// The song is over: it plays on from the start
			mixer = module.module.getModMixer((int) sampleRate, interpolation, 0);
			count = mix(left.length);
		}
		for (int i = 0; i < count; i++)
		{
			left[i] = Math.max(-1f, Math.min(1f, mixLeft[i] / FULL_SCALE));
			right[i] = Math.max(-1f, Math.min(1f, mixRight[i] / FULL_SCALE));
		}
		return Math.max(count, 0);
	}

	private int mix(int count)
	{
		Arrays.fill(mixLeft, 0);
		Arrays.fill(mixRight, 0);
		return mixer.mixIntoBuffer(mixLeft, mixRight, count);
	}
}
