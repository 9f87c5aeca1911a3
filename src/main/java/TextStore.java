/**
 * Hands the demo parts their texts by name. ClassicTriangle implements this.
 */
public interface TextStore
{
	String resolve(String sLocator);
}
