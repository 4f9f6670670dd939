package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import java.util.Properties;

/**
 * Provides additional type information about a value, such as its
 * display size, precision, scale and character codec.
 */
public interface TypeInfo {
	
	
	/**
	 * Get the max display size for this value.
	 */
	public int getMaxDisplaySize();
	
	/**
	 * The precision available for this value.
	 */
	public int getPrecision();
	
	/**
	 * The scale available for this value.
	 */
	public int getScale();
	
	/**
	 * Creates the codec used to translate from the internal byte
	 * representation to a String.
	 */
	public CharsetCodec createCodec(Properties prop);
	
	
	
}
