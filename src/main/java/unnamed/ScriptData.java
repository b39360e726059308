/*
 * Plain holder of public script fields with no behavior of its own.
 */
package unnamed;

public final class ScriptData
{
	public int startIndex;

	public int length;
	public String path;
	public String title, name, text, value;
	
}
