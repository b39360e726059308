/*
 * Loads a key=value text resource into a hashtable and answers string and integer lookups with
 * caller defaults. loadResource opens the classpath resource, parses it and closes it; parse
 * clears the table first, so only the latest load counts.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Config
{

	private Hashtable entries;
	/**
	 * -1 until the first byte is seen, then 0 for one byte per char or 1 for two.
	 */
	private byte encoding;
	private boolean parse(InputStream is)
	{

		this.entries.clear();
		this.encoding = -1;
		if (is == null)
		{
			return false;
		}

		try
		{
			while (true)
			{
				StringBuffer sbuf = new StringBuffer();
				int c = 0;

				String line = null;
				int i = is.read();
				if (i == -1)
				{
					line = null;
				}
				else
				{
					// A leading 0xFF marks a two-byte (little-endian) file, otherwise one byte per char
					if (this.encoding == -1)
					{
						if (i == 0xff)
						{
							// Skips the second mark byte so the first character pair starts at the
							// next read.
							is.skip(1);
							i = is.read();
							c = is.read();
							this.encoding = 1;
						}
						else
						{
							this.encoding = 0;
						}
					}
					else if (this.encoding == 1)
					{
						c = is.read();
					}
					switch (this.encoding)
					{
						case 0 :
							while (true)
							{
								if (i == -1)
								{
									break;
								}
								if (i == 13)
								{
									// A carriage return ends the line, and the byte after it,
									// taken as the line feed, is dropped.
									is.skip(1);
									break;
								}
								sbuf.append((char) i);
								i = is.read();
							}
							line = sbuf.toString();
							break;
						case 1 :
							while (true)
							{
								if (i == -1 || c == -1)
								{
									break;
								}
								if (i == 13 && c == 0)
								{
									is.skip(2);
									break;
								}
								sbuf.append((char) ((i & 0xff) | ((c & 0xff) << 8)));
								i = is.read();
								c = is.read();
							}
							line = sbuf.toString();
							break;
					}
				}
				if (line == null)
				{
					break;
				}
				if (line.equals("") || line.charAt(0) == ';')
				{
					continue;
				}
				// Splits at the first '=', so "a = b=c" gives key "a" and value "b=c"; a later
				// duplicate key replaces the earlier value.
				int idx = line.indexOf("=");
				if (idx == -1)
					continue;
				String keyStr = line.substring(0, idx);
				String valStr = line.substring(idx + 1, line.length());
				keyStr = keyStr.trim();
				valStr = valStr.trim();
				this.entries.put(keyStr, valStr);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public final boolean loadResource(String name)
	{
		InputStream is = getClass().getResourceAsStream(name);
		if (is == null)
		{
			MainCanvas.showMessage("KConfig open() can not found !" + name);
			return false;
		}
		boolean parsed = parse(is);
		try
		{
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return parsed;
	}

	public final int getInt(String key, int def)
	{
		String val = (String) this.entries.get(key);
		if (val == null)
			return def;
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException
		// rather than return def.
		return Integer.parseInt(val);
	}

	public final String getString(String key, String def)
	{
		String val = (String) this.entries.get(key);
		if (val == null)
			return def;
		return val;
	}

	public Config()
	{
		this.entries = new Hashtable();
		this.encoding = -1;
	}
}
