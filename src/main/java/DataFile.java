import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The decoded data file: a ZIP archive whose entry names are the resource names, such as
 * "data/texts/breakout.txt".
 */
public class DataFile
{
	public Hashtable<String, byte[]> resources = new Hashtable<>();

	public void load (byte[] data)
	{
		try
		{
			ZipInputStream pInput = new ZipInputStream(new ByteArrayInputStream(data));
			ZipEntry entry = pInput.getNextEntry();

			while (entry != null)
			{
				if (!entry.isDirectory())
					resources.put(entry.getName(), pInput.readAllBytes());

				entry = pInput.getNextEntry();
			}

			pInput.close();
		}
		catch (Exception e)
		{
			System.out.println("An error occured while reading the data file");
		}
	}

	// Returns the resource's bytes, or null if the data file does not hold it
	public byte[] getResource (String sIdentifier)
	{
		return resources.get(sIdentifier);
	}
}
