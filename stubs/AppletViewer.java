import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;

/**
 * Stand-in for the applet host (a browser or the applet viewer, which Java 17 no longer has): a
 * window holding the applet. The page's parameters come from name=value arguments (sound, scale,
 * width, height); the code base is the folder holding the classes and datafile.pak.
 */
public class AppletViewer implements AppletStub
{
	public Hashtable<String, String> parameters = new Hashtable<>();

	public static void main(String[] args)
	{
		AppletViewer viewer = new AppletViewer();
		for (String arg : args)
		{
			int split = arg.indexOf('=');
			if (split > 0)
				viewer.parameters.put(arg.substring(0, split).toLowerCase(), arg.substring(split + 1));
		}

		ClassicTriangle applet = new ClassicTriangle();
		applet.setStub(viewer);
		applet.setPreferredSize(new Dimension(viewer.size("width", 384), viewer.size("height", 271)));

		Frame frame = new Frame("Applet Viewer");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	private int size(String name, int standard)
	{
		String value = parameters.get(name);
		return value == null ? standard : Integer.parseInt(value);
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return getCodeBase();
	}

	public URL getCodeBase()
	{
		return ClassicTriangle.class.getProtectionDomain().getCodeSource().getLocation();
	}

	public String getParameter(String name)
	{
		return parameters.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}
}
