package adobe.sqlserver.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Finds the codec for a character set name and keeps the ones used last. A name is "UCS2", a
 * Java charset name, a Windows code page number ("1252", "874") or "VM" followed by a Java
 * charset name ("VMMS932", "VM_MS950").
 */
public class CharsetCodecProvider
{
	private final Map<String, CharsetCodec> codecs;

	/**
	 * @param cacheSize the number of codecs kept
	 * @param connectionProperties the properties of the connection the codecs serve; names are
	 *            resolved from themselves alone
	 */
	public CharsetCodecProvider(final int cacheSize, Properties connectionProperties)
	{
		codecs = new LinkedHashMap<String, CharsetCodec>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CharsetCodec> eldest)
			{
				return size() > cacheSize;
			}
		};
	}

	public synchronized CharsetCodec getCodec(String name) throws DriverException
	{
		CharsetCodec codec = codecs.get(name);
		if (codec == null)
		{
			codec = "UCS2".equalsIgnoreCase(name) ? new Ucs2CharsetCodec() : new CharsetCodec(lookup(name));
			codecs.put(name, codec);
		}
		return codec;
	}

	public synchronized void reset()
	{
		codecs.clear();
	}

	private static Charset lookup(String name) throws DriverException
	{
		String javaName = name.startsWith("VM") ? name.substring(name.startsWith("VM_") ? 3 : 2) : name;
		for (String candidate : new String[] { javaName, "MS" + javaName, "Cp" + javaName })
		{
			try
			{
				if (Charset.isSupported(candidate))
					return Charset.forName(candidate);
			}
			catch (IllegalCharsetNameException e)
			{
				// not a charset name; try the next form
			}
		}
		throw new DriverException(1000, name);
	}
}
