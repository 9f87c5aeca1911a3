/**
 * Compares the version of the running VM, such as "1.1.4", "1.8.0_292" or "17.0.15", with a
 * given version.
 */
public class VersionCheck
{
	// A part of -1 matches any value, so isAtLeast(1, 3, -1) holds from 1.3.0 on
	public static boolean isAtLeast (int major, int minor, int micro)
	{
		int wanted[] = { major, minor, micro };
		String parts[] = System.getProperty("java.version").split("\\D+");

		for (int i = 0; i < wanted.length && wanted[i] >= 0; i++)
		{
			int have = i < parts.length ? Integer.parseInt(parts[i]) : 0;

			if (have != wanted[i])
				return have > wanted[i];
		}

		return true;
	}
}
