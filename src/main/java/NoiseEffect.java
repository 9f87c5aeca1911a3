/**
 * Shows random colour noise for three seconds. resetTimer records the start, then each isActive
 * call refills the whole screen buffer and returns false once more than 3000 ms have passed, so
 * resetTimer must come first.
 */
public class NoiseEffect implements Effect
{
	public ImageLoader loader;
	public Screen screen;
	public Renderer renderer;
	public long startTime;

	public NoiseEffect ()
	{
	}

	public void init (ImageLoader loader, Screen screen)
	{
		this.loader = loader;
		this.screen = screen;
		renderer = new Renderer(this.screen.bitmap);
	}

	public void resetTimer ()
	{
		startTime = System.currentTimeMillis();
	}

	public void stop ()
	{
	}

	public boolean isActive ()
	{
		fillNoise();

		if (System.currentTimeMillis() - startTime > 3000)
			return false;

		return true;
	}

	// fills the screen with runs of random colour and random length
	private void fillNoise ()
	{
		byte pixels[] = screen.pixels;
		int col = 0;

		while (col < pixels.length)
		{
			// Each run takes a colour from 0 to 15 and a length from 0 to 1151, clamped to the end
			// of the buffer.
			int colours = (int) (Math.random() * 16);
			int ran = (int) ((Math.random() * 384) * 3);
			int max = Math.min(pixels.length, col + ran);

			while (col < max)
				pixels[col++] = (byte) colours;
		}
	}
}
