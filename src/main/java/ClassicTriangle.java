import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class ClassicTriangle extends Applet implements Runnable, ImageObserver, ImageLoader, KeyListener, TextStore
{
	public Thread m_pThread;

	public Screen m_pBackBuffer;

	public int m_iWidth, m_iHeight;

	public Graphics m_pAppletGraphics;

	public triangleIntro m_pBootState;

	public OneYearEffect m_pOneYearState;

	public TwoYearsEffect m_pTwoYearsState;

	public NoiseEffect m_pFadeState;

	public LogoScrollerEffect m_pLogoScrollerState;

	public BreakoutEffect m_pBreakoutState;

	public IntroScene m_pIntroState;

	public triangleDistinction m_pDistinctionState;

	public CreditsPart m_pCreditsState;

	public Effect m_pCurrentState;

	// Index to the current state
	public int m_iState;

	// A flag indicating that the scale-x2 mode must be enabled
	public boolean m_bScaleX2;
	public boolean m_bEnableSound;

	// Scene initialization flags
	public boolean m_bInitializingEngine;
	public boolean m_bEngineInitialized;

	public Object m_pLoadedSound_OneYear;
	public Object m_pLoadedSound_TwoYears;
	public Object m_pLoadedSound_Cozmix;
	public Object m_pLoadedSound_Breakout;
	public Object m_pLoadedSound_Intro;
	public Object m_pLoadedSound_Distinction;
	public Object m_pLoadedSound_TheEnd;

	public Object m_pPlayingSound;
	public SoundSystem m_pSoundSystem;

	public DataFile m_pDataFile;

	public ModuleRenderer m_pModuleRenderer;

	//Called when the browser first loads
	public void init()
	{
		// The engine is not initialized yet
		m_bEngineInitialized = false;

		// Print a start up message
		printBanner();

		m_iWidth = this.size().width;
		m_iHeight = this.size().height;

		// Test if the scale-x2 mode must be enabled or not
		m_bScaleX2 = false;
		String sParamScale = this.getParameter("scale");

		// If scaling mode is enabled
		if (sParamScale != null && (sParamScale.equalsIgnoreCase("true") || sParamScale.equalsIgnoreCase("yes") || sParamScale.equalsIgnoreCase("on")))
		{
			// Enable the scale-x2 flag
			m_bScaleX2 = true;

			// Print a message
			System.out.println("ScaleX2 is on!");
		}

		m_pBackBuffer = new Screen(384, 271, m_bScaleX2);

		// Check if sound is enabled or not
		String sParamSound = this.getParameter("sound");
		// Sound uses the same accepted values as the scale parameter; otherwise it stays off.
		if (sParamSound != null && (sParamSound.equalsIgnoreCase("true") || sParamSound.equalsIgnoreCase("yes") || sParamSound.equalsIgnoreCase("on")))
		{
			// Enable the sound flag
			m_bEnableSound = true;
		}
	}

	public void run()
	{
		int iSleepDelay;

		// The heavy setup runs only on the first run(); later start() calls reuse the loaded data
		// file and scenes.
		if (!m_bEngineInitialized)
		{
			// While this flag is set, drawScene paints the wait message instead of the back
			// buffer, and this paint shows it before the slow load.
			m_bInitializingEngine = true;
			paintFrame();

			loadDataFile();

			// Start the audio if it is enabled
			if (m_bEnableSound)
				startAudio();
			else
				System.out.println("Audio is off");

			// Sleep a bit
			try { Thread.sleep(250); } catch (Exception e) { }

			// Start listening to the keyboard only from this moment
			removeKeyListener(this);
			addKeyListener(this);

			// Create the scenes' objects
			createScenes();

			m_bInitializingEngine = false;
			m_bEngineInitialized = true;
		}
		// stop() closed the sound system, so a restart makes a new one
		else if (m_bEnableSound)
			startAudio();

		// Ask for keyboard focus
		requestFocus();

		// Frame sleep delay
		iSleepDelay = 15;
		// Scaled mode sleeps less per frame, 5 ms instead of 15 ms.
		if (m_bScaleX2)
			iSleepDelay = 5;

		// Shorter delays on the Microsoft VM
		try
		{
			// getProperty can throw in a restricted applet, or the vendor can be null; either
			// lands in the catch and keeps the default delays.
			if (System.getProperty("java.vendor").toLowerCase().indexOf("microsoft") >= 0)
			{
				if (m_bScaleX2)
					iSleepDelay = 1;
				else
					iSleepDelay = 5;
			}
		}
		catch (Exception e) { }

		//===== Prepare the intro music here ======================

		// Create a renderer for the first part's module; a restart keeps the current one
		clearMusicRefs();

		if (m_pModuleRenderer == null)
			m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/intro.xm"), 275, !VersionCheck.isAtLeast(1, 3, -1));

		// This is the main loop; it ends once stop() or a restart has replaced this thread
		while (m_pThread == Thread.currentThread())
		{
			updateStage();

			// Paint the frame on-screen
			paintFrame();

			// Synchronize frames for animation
			Toolkit.getDefaultToolkit().sync();

			if (iSleepDelay >= 0)
			{
				try
				{
					Thread.sleep(iSleepDelay);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				Thread.yield();
				System.gc();
			}
		}
	}

	private void loadDataFile()
	{
		if (m_pDataFile == null)
		{
			// Create the data-file object
			m_pDataFile = new DataFile();

			// Load and decode the data-file
			byte[] raw_datafile_blob;

			raw_datafile_blob = readBinaryFile("datafile.pak");
			if (raw_datafile_blob == null)
			{
				System.out.println("Missing file: datafile.pak");
				// The demo cannot run without the data file, so a missing or unreadable file ends
				// the VM.
				System.exit(0);
			}

			// The file is decoded before loading; the data file receives only the decoded bytes.
			m_pDataFile.load(DataDecoder.decode(raw_datafile_blob));
		}
	}

	private void createScenes()
	{
		// Create the BOOT effect instance
		if (m_pBootState == null)
		{
			m_pBootState = new triangleIntro();
			m_pBootState.init(this, m_pBackBuffer);
		}

		// Create the ONE_YEAR effect instance
		if (m_pOneYearState == null)
		{
			m_pOneYearState = new OneYearEffect();
			m_pOneYearState.init(this, m_pBackBuffer, this);
		}

		// Create the TWO_YEARS effect instance
		if (m_pTwoYearsState == null)
		{
			m_pTwoYearsState = new TwoYearsEffect();
			m_pTwoYearsState.init(this, m_pBackBuffer, this);
		}

		// Create the NOISE_FADE effect instance
		if (m_pFadeState == null)
		{
			m_pFadeState = new NoiseEffect();
			m_pFadeState.init(this, m_pBackBuffer);
		}

		// Create the LOGO_SCROLLER effect instance
		if (m_pLogoScrollerState == null)
		{
			m_pLogoScrollerState = new LogoScrollerEffect();
			m_pLogoScrollerState.init(this, m_pBackBuffer, this);
		}

		// Create the BREAKOUT effect instance
		if (m_pBreakoutState == null)
		{
			m_pBreakoutState = new BreakoutEffect();
			m_pBreakoutState.init(this, m_pBackBuffer, this);
		}

		// Create the INTRO effect instance
		if (m_pIntroState == null)
		{
			m_pIntroState = new IntroScene();
			m_pIntroState.init(this, m_pBackBuffer, this);
		}

		// Create the DISTINCTION effect instance
		if (m_pDistinctionState == null)
		{
			m_pDistinctionState = new triangleDistinction();
			m_pDistinctionState.init(this, m_pBackBuffer, this);
		}

		// Create the CREDITS effect instance
		if (m_pCreditsState == null)
		{
			m_pCreditsState = new CreditsPart();
			m_pCreditsState.init(this, m_pBackBuffer, this);
		}
	}

	private void updateStage()
	{
		// Odd states run a visual effect and even states from 2 to 12 show the fade while the next
		// module renders, so each effect's end stops the music and creates the next renderer, and
		// each fade's end loads and plays that module's output. State 13 is final and never
		// advances.
		switch (m_iState)
		{
			case 0:
				m_pCurrentState = m_pBootState;

				// Return 'false' at the end to advance to the next level...
				if (m_pModuleRenderer.render() & !m_pBootState.isRunning())
				{
					m_iState++;

					try
					{
						// Pre-load module
						m_pLoadedSound_Intro = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_Intro);

					m_pModuleRenderer.dispose();
				}
				break;

			case 1:
				m_pCurrentState = m_pIntroState;
				// A false result ends the intro; the fade timer is reset so the following
				// fade starts from the beginning.
				if (m_pIntroState.tick() == false)
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					// Create the renderer for the next module
					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/one_year.xm"),188, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 2: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_OneYear = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_OneYear);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 3: // Process ONE_YEAR effect
				m_pCurrentState = m_pOneYearState;
				if (m_pOneYearState.step() == false)
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/two_years.xm"), 333, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 4: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_TwoYears = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_TwoYears);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 5: // Process TWO_YEARS effect
				m_pCurrentState = m_pTwoYearsState;
				if (m_pTwoYearsState.step() == false)
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/cozmix.xm"), 253, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 6: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_Cozmix = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_Cozmix);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 7: // Process LOGO_SCROLLER effect
				m_pCurrentState = m_pLogoScrollerState;
				if (m_pLogoScrollerState.step() == false)
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					// Create the renderer for the next module
					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/breakout.xm"), 157, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 8: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_Breakout = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_Breakout);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 9: // Process BREAKOUT effect
				m_pCurrentState = m_pBreakoutState;
				if (m_pBreakoutState.step() == false)
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					// Create the renderer for the next module
					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/distinction.xm"), 240, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 10: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_Distinction = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_Distinction);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 11: // Process DISTINCTION effect
				m_pCurrentState = m_pDistinctionState;
				if (!m_pDistinctionState.isRunning())
				{
					stopMusic();

					m_iState++;
					m_pFadeState.resetTimer();

					clearMusicRefs();

					// Create the renderer for the next module
					m_pModuleRenderer = new ModuleRenderer(m_pDataFile.getResource("data/mods/theend.xm"), 230, !VersionCheck.isAtLeast(1, 3, -1));
				}
				break;

			case 12: // Process NOISE_FADE effect
			{
				m_pCurrentState = m_pFadeState;
				m_pFadeState.isActive();

				// Advance once the module has been rendered
				if (m_pModuleRenderer.render())
				{
					m_iState++;

					try
					{
						m_pLoadedSound_TheEnd = m_pSoundSystem.loadSample(m_pModuleRenderer.outputBytes);
					}
					catch (Exception e2)
					{
						System.out.println("Music exception: " + e2.toString());
					}

					playMusic(m_pLoadedSound_TheEnd);

					m_pModuleRenderer.dispose();
				}
			}
			break;

			case 13: // Process CREDITS effect
			{
				// With no current state, the space key no longer reaches any scene during the
				// credits.
				m_pCurrentState = null;

				m_pCreditsState.update();
			}
			break;
		}
	}

	//Called when the applet starts
	public void start()
	{
		if (m_pThread == null)
		{
			m_pThread = new Thread(this);
			m_pThread.start();
		}
	}

	//Called when the browser exits the page
	public void stop()
	{
		// Stop the sound
		if (m_pSoundSystem != null)
		{
			// Sound is stopped and closed before the thread reference is cleared; the field is
			// nulled so a second call skips this block.
			m_pSoundSystem.stopAll();
			m_pSoundSystem.close();
			m_pSoundSystem = null;
		}

		// Stop the demo
		m_pThread = null;
	}

	public void destroy()
	{
		stop();
	}

	public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{
		return true;	// Not waiting for any image loading
	}

	/**
	 * Skips the default background clear before painting, so each frame is drawn straight over the
	 * previous one.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	private void paintFrame()
	{
		// Get the applet's graphics, if necessary
		if (m_pAppletGraphics == null)
			m_pAppletGraphics = getGraphics();

		drawScene(m_pAppletGraphics);
	}

	public void paint(Graphics g)
	{
		drawScene(g);
	}

	public void drawScene(Graphics g)
	{
		// Nothing to draw on
		if (g == null)
			return;

		// Update IMAGE
		if (m_bInitializingEngine)
		{
			g.setColor(Color.black);
			g.fillRect(0, 0, m_iWidth, m_iHeight);
			g.setColor(Color.white);
			g.drawString("Please wait while initializing...", 20, 20);
		}
		else
		{
			// The back buffer is updated before its image is drawn so the screen gets the newest
			// pixels.
			m_pBackBuffer.update();
			g.drawImage(m_pBackBuffer.image, 0, 0, this);
		}
	}

	// Retrieves a specified bitmap from the data archive
	public Image loadImage(String sIdentifier)
	{
		byte[] bitmap_blob;
		Image img;

		bitmap_blob = m_pDataFile.getResource(sIdentifier);
		img = Toolkit.getDefaultToolkit().createImage(bitmap_blob);

		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);

		// An interrupt while waiting restarts the wait, so this returns only after the tracker has
		// finished with the image.
		while (true)
		{
			boolean bOk = true;
			try
			{
				mt.waitForID(0);
			}
			catch (InterruptedException e)
			{
				bOk = false;
			}
			if (bOk)
				break;
		}

		// A width of zero or less means the image did not load; it is logged but still returned.
		if (img.getWidth(null) <= 0)
			System.out.println("Image load error: " + sIdentifier);

		return img;
	}

	public Bitmap loadBitmap(String sIdentifier)
	{
		return new Bitmap(loadImage(sIdentifier));
	}

	public void keyPressed(KeyEvent e)
	{
		// Pass keyboard event to the current state, read once as the demo thread may change it
		Effect pState = m_pCurrentState;
		if (e.getKeyCode() == KeyEvent.VK_SPACE && pState != null)
			pState.stop();
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	private void startAudio()
	{
		System.out.println("Audio is on");
		m_pSoundSystem = SoundSystemFactory.create();
		// Repaints so the wait message stays on screen after the sound system is created.
		paintFrame();
	}

	private byte[] readBinaryFile(String sFileURL)
	{
		byte[] data_buffer;
		InputStream data = null;

		try
		{
			URL pFileURL = new URL(getCodeBase(), sFileURL);

			URLConnection con = pFileURL.openConnection();
			con.setUseCaches(true);		// Allow usage of the Java cache

			data = con.getInputStream();
			byte buf[] = new byte[16 * 1024]; // Load blocks of 16K
			Vector storebufs = new Vector();
			int count = 0, len;

			// Receive all data-blocks into a waiting buffer chain
			boolean bReadingCompleted = false;
			while (!bReadingCompleted)
			{
				// A read of zero bytes is not the end of the stream; only a negative count ends
				// the loop, and a zero count waits 100 ms before retrying.
				int read = data.read(buf);
				if (read < 0)
				{
					bReadingCompleted = true;
				}
				else
				{
					// Check if we got something; if not, wait and retry
					if (read > 0)
					{
						// Enqueue this block for final buffer creation
						byte storebuf[] = new byte[read];
						// Each block is copied out because buf is reused by the next read. For
						// example, 40000 bytes arrive as 16384, 16384 and 7232, giving three
						// stored blocks and count 40000.
						System.arraycopy(buf, 0, storebuf, 0, read);
						storebufs.addElement(storebuf);

						// Advance for the current block
						count += read;
					}
					else
					{
						// Nothing arrived yet, wait a little
						try { Thread.sleep(100); } catch (Exception ex) { }
					}
				}
			}

			data.close();

			// Finally assemble them into the final buffer
			data_buffer = new byte[count];
			int pos = 0;
			for (int k = 0; k < storebufs.size(); k++)
			{
				byte store_buffer[] = (byte[]) storebufs.elementAt(k);
				len = store_buffer.length;
				System.arraycopy(store_buffer, 0, data_buffer, pos, len);
				pos += len;
			}
		}
		catch (Exception e)
		{
			// Any failure, including a bad URL or a broken stream, yields null rather than a
			// partial buffer.
			if (data != null)
				try { data.close(); } catch (Exception ex) { }
			System.out.println("An error occured while reading the file: " + sFileURL);
			return null;
		}

		return data_buffer;
	}

	private void stopMusic()
	{
		if (m_pPlayingSound != null)
		{
			m_pSoundSystem.stop(m_pPlayingSound);
			m_pPlayingSound = null;
		}

		if (m_pSoundSystem != null)
			m_pSoundSystem.stopAll();
	}

	public void playMusic(Object pLoadedSound)
	{
		// Stop the currently active music stream
		if (m_pPlayingSound != null)
		{
			m_pSoundSystem.stop(m_pPlayingSound);
			m_pPlayingSound = null;
		}

		// If passed sound buffer is valid
		if (pLoadedSound != null)
		{
			// The returned handle is kept so stopMusic and the next playMusic can stop this
			// stream.
			if (m_bEnableSound)
				m_pPlayingSound = m_pSoundSystem.play(pLoadedSound, 10, 0, 255, -1);
		}
	}

	//
	// Reads a text resource from the data file, or from the code base if the
	// data file doesn't contain it.
	//
	public String resolve(String sLocator)
	{
		// If the resource is in the pre-loaded 'Resource bank'...
		byte buffer[];
		buffer = m_pDataFile.getResource(sLocator);
		// A locator missing from the data file falls back to the same path under the code base.
		if (buffer == null)
		{
			// Load directly from URL
			return readTextFromUrl(sLocator);
		}
		else
		{
			// Get buffer from precached resource
			String sText = "";

			try
			{
				// Open stream to buffer
				ByteArrayInputStream pInput = new ByteArrayInputStream(buffer);
				DataInputStream pData = new DataInputStream(pInput);

				// Parse lines
				String sLine = pData.readLine();
				while (sLine != null)
				{
					// Lines are joined with no separator and empty lines are dropped, so the text
					// "ab", "", "cd" becomes "abcd".
					if (sLine.length() > 0)
						sText += sLine;
					Thread.yield();
					sLine = pData.readLine();
				}

				// Close pointers
				pData.close();
				pInput.close();
			}
			catch (Exception e)
			{
				// On a read error the text gathered so far is returned, which may be empty.
				System.out.println("An error occured while reading the text: " + sLocator);
			}

			// Return pointer to string
			return sText;
		}
	}

	public String readTextFromUrl(String sFileURL)
	{
		String sText = "";
		InputStream pInput = null;

		try
		{
			URL pFileURL = new URL(getCodeBase(), sFileURL);

			URLConnection con = pFileURL.openConnection();
			con.setUseCaches(true);		// Allow usage of the Java cache

			pInput = con.getInputStream();
			DataInputStream pData = new DataInputStream(pInput);

			String sLine = pData.readLine();
			while (sLine != null)
			{
				if (sLine.length() > 0)
					sText += sLine;

				Thread.yield();
				sLine = pData.readLine();
			}

			pData.close();

			pInput.close();
		}
		catch (Exception e)
		{
			if (pInput != null)
				try { pInput.close(); } catch (Exception ex) { }
			System.out.println("An error occured while reading the text: " + sFileURL);
		}

		return sText;
	}

	private void printBanner()
	{
		System.out.println(">================================================================<");
		System.out.println("> Classic Triangle released by Sample Coders at Scene Event 2005 <");
		System.out.println(">================================================================<");
	}

	private void clearMusicRefs()
	{
		m_pLoadedSound_TheEnd = null;
		m_pLoadedSound_Distinction = null;
		m_pLoadedSound_Intro = null;
		m_pLoadedSound_Breakout = null;
		m_pLoadedSound_Cozmix = null;
		m_pLoadedSound_TwoYears = null;
		m_pLoadedSound_OneYear = null;
	}
}
