import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

/**
 * The data file is stored as a GZIP stream; decode unpacks it.
 */
public class DataDecoder
{
	public static byte[] decode (byte[] data)
	{
		try
		{
			GZIPInputStream pInput = new GZIPInputStream(new ByteArrayInputStream(data));
			byte decoded[] = pInput.readAllBytes();

			pInput.close();
			return decoded;
		}
		catch (Exception e)
		{
			// An undecodable file holds no resources
			System.out.println("An error occured while decoding the data file");
			return new byte[0];
		}
	}
}
