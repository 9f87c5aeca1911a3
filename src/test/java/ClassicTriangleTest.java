/*
 * Runs the ClassicTriangle applet through a stub host and checks its public fields from the test
 * thread, polling with waitFor. create always calls setStub, setSize and init, so each test only
 * has to start it. The tests cover the boot part and its screen, a missing data file in a child
 * JVM, the doubled picture, text lookup, and the run of every part with music until space is
 * pressed. Sound stays off unless a test passes "sound=on".
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.Clip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the applet as its host does: init, start, keys, stop and destroy.
 */
public class ClassicTriangleTest
{
	// The folder holding the classes and datafile.pak
	static final URL CODE_BASE = ClassicTriangle.class.getProtectionDomain().getCodeSource().getLocation();

	/**
	 * Every URL it reports is the code base given to create, and getParameter answers from the
	 * table that create fills.
	 */
	static class Host implements AppletStub
	{
		URL codeBase;
		Hashtable<String, String> parameters = new Hashtable<>();

		public boolean isActive() { return true; }
		public URL getDocumentBase() { return codeBase; }
		public URL getCodeBase() { return codeBase; }
		public String getParameter(String name) { return parameters.get(name); }
		public AppletContext getAppletContext() { return null; }
		public void appletResize(int width, int height) { }
	}

	/**
	 * Each parameter must contain "="; the value is the text between the first and any second "=".
	 * The 384 by 271 size is set before init, and the scale test doubles it to 768 by 542.
	 */
	static ClassicTriangle create(URL codeBase, String... parameters)
	{
		Host host = new Host();
		host.codeBase = codeBase;
		for (String parameter : parameters)
			host.parameters.put(parameter.split("=")[0], parameter.split("=")[1]);
		ClassicTriangle applet = new ClassicTriangle();
		applet.setStub(host);
		applet.setSize(384, 271);
		applet.init();
		return applet;
	}

	/**
	 * The condition is tested before the first sleep, so one that already holds returns at once.
	 * Otherwise it is polled every 20 ms until the deadline, where the assertion fails with "timed
	 * out".
	 */
	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	static void pressSpace(ClassicTriangle applet)
	{
		// keyPressed is called directly on the test thread, not through the AWT event queue.
		applet.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
	}

	static int frames(Object part)
	{
		try
		{
			// The field is read by reflection, so parts of different classes are handled alike; a
			// missing field fails the test.
			return part.getClass().getField("frameCount").getInt(part);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	// Started by missingDataFileEndsTheProgram with a code base that has no datafile.pak
	public static void main(String[] args) throws Exception
	{
		// args[0] is a folder; the parent test reads what this JVM prints.
		create(new File(args[0]).toURI().toURL()).start();
	}

	@Test
	public void startLoadsTheDataFileAndRunsTheBootPart() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured so that the "Audio is off" line can be checked; the finally block
		// puts System.out back.
		System.setOut(new PrintStream(printed, true));
		ClassicTriangle applet = create(CODE_BASE);
		try
		{
			applet.start();
			waitFor(() -> applet.m_bEngineInitialized && applet.m_pCurrentState == applet.m_pBootState, 30);
			// Row 1 of the boot screen starts with a glyph of the font from the data file
			waitFor(() -> applet.m_pBackBuffer.pixels[43 * 384 + 64] == 14, 10);
		}
		finally
		{
			// The pixels are read once the last frame is whole
			Thread thread = applet.m_pThread;
			// The thread is saved before stop, then joined so that the pixels below are no longer
			// being drawn.
			applet.stop();
			thread.join();
			System.setOut(out);
		}
		byte[] pixels = applet.m_pBackBuffer.pixels;
		assertEquals(14, pixels[0], "light-blue border");
		assertEquals(6, pixels[200 * 384 + 200], "blue screen");
		assertTrue(printed.toString().contains("Audio is off"));
		assertNull(applet.m_pSoundSystem);
	}

	@Test
	public void missingDataFileEndsTheProgram(@TempDir Path empty) throws Exception
	{
		// A separate JVM with the same class path runs main, so ending the program cannot end the
		// test run. Standard error is merged so the message is found on either stream.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "ClassicTriangleTest", empty.toString()).redirectErrorStream(true).start();
		// waitFor returns false if the process is still running after 30 seconds.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertTrue(new String(process.getInputStream().readAllBytes()).contains("Missing file: datafile.pak"));
	}

	@Test
	public void scaleOnDoublesThePicture() throws Exception
	{
		assertEquals(384, create(CODE_BASE).m_pBackBuffer.image.getWidth(null));
		Screen screen = create(CODE_BASE, "scale=on").m_pBackBuffer;
		screen.pixels[1] = 5;
		screen.update();
		// 768 by 542 is the 384 by 271 buffer doubled in each direction.
		int[] rgb = new int[768 * 542];
		new PixelGrabber(screen.image, 0, 0, 768, 542, rgb, 0, 768).grabPixels();
		assertEquals(542, screen.image.getHeight(null));
		int green = 0xFF000000 | Screen.PALETTE[5];
		// Pixel 1 of the buffer covers image columns 2 and 3 in rows 0 and 1, so columns 1 and 4
		// stay colour 0, opaque black.
		assertEquals(0xFF000000, rgb[1]);
		assertEquals(green, rgb[2]);
		assertEquals(green, rgb[3]);
		assertEquals(green, rgb[768 + 2]);
		assertEquals(green, rgb[768 + 3]);
		assertEquals(0xFF000000, rgb[4]);
	}

	@Test
	public void textsComeFromTheDataFileElseFromTheCodeBase(@TempDir Path codeBase) throws Exception
	{
		Files.copy(Path.of(CODE_BASE.toURI()).resolve("datafile.pak"), codeBase.resolve("datafile.pak"));
		Files.createDirectories(codeBase.resolve("more"));
		// This file exists only in the code base, not in the data file; resolve drops its line
		// breaks, giving "abcd".
		Files.writeString(codeBase.resolve("more/lines.txt"), "ab\n\ncd\n");
		ClassicTriangle applet = create(codeBase.toUri().toURL());
		applet.start();
		waitFor(() -> applet.m_bEngineInitialized, 30);
		applet.stop();
		// The text in the data file must match the checked-in file with its newlines removed.
		assertEquals(Files.readString(Path.of("data/texts/breakout.txt")).replace("\n", ""), applet.resolve("data/texts/breakout.txt"));
		assertEquals("abcd", applet.resolve("more/lines.txt"));
		// A text found nowhere resolves to "".
		assertEquals("", applet.resolve("more/missing.txt"));
	}

	@Test
	public void everyPartRunsInOrderWithItsMusicUntilSpaceAndDestroyCloses() throws Exception
	{
		ClassicTriangle applet = create(CODE_BASE, "sound=on");
		applet.start();
		try
		{
			waitFor(() -> applet.m_bEngineInitialized, 30);
			assertEquals(48, applet.m_pOneYearState.glyphs[1].width, "a glyph keeps its last column");
			// A tab in the scroller text shows as a space
			applet.m_pTwoYearsState.text = "\t" + applet.m_pTwoYearsState.text;
			Object[] parts = { applet.m_pIntroState, applet.m_pOneYearState, applet.m_pTwoYearsState,
				applet.m_pLogoScrollerState, applet.m_pBreakoutState, applet.m_pDistinctionState };
			// The boot part ends by itself
			waitFor(() -> applet.m_iState == 1, 60);
			for (int i = 0; i < parts.length; i++)
			{
				Object part = parts[i];
				// The parts sit at states 1, 3, 5 up to 11; the credits follow at 13.
				int state = 1 + 2 * i;
				// A frame count above zero shows the part has drawn at least once before it is
				// checked.
				waitFor(() -> applet.m_iState == state && frames(part) > 0, 30);
				assertSame(part, applet.m_pCurrentState);
				Clip music = (Clip) applet.m_pPlayingSound;
				waitFor(music::isRunning, 5);
				if (i == 0)
				{
					// A restart ends the old loop; the next part plays through a new sound system
					Thread first = applet.m_pThread;
					applet.stop();
					applet.start();
					first.join(2000);
					assertFalse(first.isAlive());
				}
				// Space must stop this part's music and start the fade again, which moves its
				// startTime forward.
				long fadeStart = applet.m_pFadeState.startTime;
				pressSpace(applet);
				waitFor(() -> applet.m_iState > state, 5);
				assertFalse(music.isRunning());
				assertTrue(applet.m_pFadeState.startTime > fadeStart, "the noise fade follows");
			}
			waitFor(() -> applet.m_iState == 13 && applet.m_pCreditsState.elapsedFrames > 0, 30);
			pressSpace(applet);
			// Space on the credits clears the current part but leaves the state at 13.
			assertNull(applet.m_pCurrentState);
			assertEquals(13, applet.m_iState);
			JavaSoundSystem sound = (JavaSoundSystem) applet.m_pSoundSystem;
			Clip music = (Clip) applet.m_pPlayingSound;
			waitFor(music::isRunning, 5);
			// destroy closes the sound system: the clip is closed, the list of clips is emptied
			// and the reference becomes null.
			applet.destroy();
			assertNull(applet.m_pSoundSystem);
			assertFalse(music.isOpen());
			assertTrue(sound.clips.isEmpty());
		}
		finally
		{
			// Stopping again in finally keeps a failed test from leaving the applet's thread
			// running.
			applet.stop();
		}
	}
}
