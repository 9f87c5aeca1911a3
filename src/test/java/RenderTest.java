/*
 * Tests the drawing path: a GIF resource is loaded into a bitmap, cropped, drawn as a clipped,
 * partly transparent sprite and shown on the screen image. A separate test checks rectangle
 * intersection. Each test builds its own objects, so they share no state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Images, drawing and the screen.
 */
public class RenderTest
{
	@Test
	public void aGifDrawsInItsC64ColoursAndShowsTheBackgroundWhereTransparent() throws Exception
	{
		// C64 red, light green, and a transparent colour
		IndexColorModel colours = new IndexColorModel(8, 3, new byte[] { 0x68, (byte) 0x9A, 0 },
			new byte[] { 0x37, (byte) 0xD2, 0 }, new byte[] { 0x2B, (byte) 0x84, 0 }, 2);
		BufferedImage gif = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_INDEXED, colours);
		// Row by row this gives colour indexes 0,1,2,2 then 2,2,1,0, and index 2 is the
		// transparent one.
		gif.getRaster().setPixels(0, 0, 4, 2, new int[] { 0, 1, 2, 2, 2, 2, 1, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(gif, "gif", bytes);

		ClassicTriangle applet = new ClassicTriangle();
		applet.m_pDataFile = new DataFile();
		applet.m_pDataFile.resources.put("data/test.gif", bytes.toByteArray());
		Bitmap bitmap = applet.loadBitmap("data/test.gif");
		// Red loads as palette index 2, light green as 13 and transparent pixels as -1.
		assertArrayEquals(new byte[] { 2, 13, -1, -1, -1, -1, 13, 2 }, bitmap.pixels);
		// The arguments are left, top, width and height, so this cuts a 3 by 2 block starting at
		// column 1.
		Bitmap right = bitmap.crop(1, 0, 3, 2);
		assertArrayEquals(new byte[] { 13, -1, -1, -1, 13, 2 }, right.pixels);
		assertTrue(right.hasTransparency);

		Screen screen = new Screen(384, 271, false);
		screen.fill((byte) 6);
		new Renderer(screen.bitmap).drawSprite(right, 10, 20);
		screen.update();
		int[] rgb = new int[3];
		new PixelGrabber(screen.image, 10, 20, 3, 1, rgb, 0, 3).grabPixels();
		assertEquals(0xFF000000 | Screen.PALETTE[13], rgb[0]);
		// The transparent pixel at column 11 leaves the background colour 6 showing.
		assertEquals(0xFF000000 | Screen.PALETTE[6], rgb[1]);
		screen.clear();
		assertEquals(0, screen.pixels[20 * 384 + 10]);
	}

	@Test
	public void drawingStaysInsideTheClip()
	{
		Bitmap target = new Bitmap(16, 8);
		Renderer renderer = new Renderer(target);
		Bitmap sprite = new Bitmap(4, 4);
		for (int i = 0; i < 16; i++)
			sprite.pixels[i] = (byte) (i + 1);
		// 3 columns cut off on the left, 1 row at the top
		renderer.drawSprite(sprite, -3, -1);
		// Target pixel (0,0) takes sprite column 3, row 1, which is index 7 and value 8.
		assertEquals(8, target.pixels[0]);
		assertEquals(0, target.pixels[1]);
		assertEquals(16, target.pixels[2 * 16]);
		// the right and bottom edges
		renderer.drawSprite(sprite, 14, 6);
		assertEquals(1, target.pixels[6 * 16 + 14]);
		// Only the sprite's top-left 2 by 2 corner lands, and (15,7) is its (1,1), value 6.
		assertEquals(6, target.pixels[7 * 16 + 15]);
		renderer.setClip(4, 2, 100, 3);
		// The width is clamped to the 12 columns left of the target's 16.
		assertEquals(12, renderer.clip.width);
		renderer.fillRow(0, 2, 10, (byte) 9);
		renderer.fillRow(0, 5, 10, (byte) 9);
		// Row 2 fills only columns 4 to 9, because the clip cuts the start and column 10 is
		// excluded. Row 5 lies below the clip's three rows.
		assertEquals(0, target.pixels[2 * 16 + 3]);
		assertEquals(9, target.pixels[2 * 16 + 4]);
		assertEquals(9, target.pixels[2 * 16 + 9]);
		assertEquals(0, target.pixels[2 * 16 + 10]);
		assertEquals(0, target.pixels[5 * 16 + 5]);
	}

	@Test
	public void rectanglesMeetAtTheirEdges()
	{
		triangleRect rect = new triangleRect(0, 0, 100, 100);
		rect.intersect(new triangleRect(50, 20, 100, 100));
		assertEquals(50, rect.left);
		assertEquals(20, rect.top);
		assertEquals(50, rect.width);
		assertEquals(80, rect.height);
		triangleRect touching = new triangleRect(100, 0, 10, 10);
		// Rectangles sharing only an edge count as intersecting, yet their intersection is empty.
		assertTrue(new triangleRect(0, 0, 100, 100).intersects(touching));
		rect.set(0, 0, 100, 100);
		rect.intersect(touching);
		assertTrue(rect.isEmpty());
		assertFalse(new triangleRect(0, 0, 100, 100).intersects(new triangleRect(101, 0, 10, 10)));
	}
}
