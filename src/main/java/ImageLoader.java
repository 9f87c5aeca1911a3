/**
 * Hands the demo parts their images by name. ClassicTriangle implements this.
 */
public interface ImageLoader
{
	Bitmap loadBitmap(String sIdentifier);
}
