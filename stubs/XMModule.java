import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import de.quippy.javamod.io.ModfileInputStream;
import de.quippy.javamod.multimedia.mod.loader.Module;
import de.quippy.javamod.multimedia.mod.loader.tracker.XMMod;
import de.quippy.javamod.system.Helpers;
import de.quippy.javamod.system.Log;

/**
 * Stand-in for the XM module loader the demo was built with: hands the module on to javamod's
 * XMMod. javamod reads modules from files only, so the bytes pass through a temporary file.
 */
public class XMModule
{
	public Module module;

	static
	{
		// javamod's jar lacks the GUI font that its Helpers class loads first, and it prints that
		// failure as an exception; the demo uses no javamod GUI, so that load runs with the log off.
		Log.setLogLevel(Log.LOGLEVEL_NONE);
		Helpers.TEXTAREA_FONT.getSize();
		Log.setLogLevel(Log.LOGLEVEL_ALL);
	}

	public XMModule(InputStream in) throws IOException
	{
		File file = File.createTempFile("module", ".xm");
		try
		{
			Files.write(file.toPath(), in.readAllBytes());
			ModfileInputStream stream = new ModfileInputStream(file);
			try
			{
				module = new XMMod().loadModFile(stream);
			}
			finally
			{
				stream.close();
			}
		}
		finally
		{
			file.delete();
		}
	}
}
