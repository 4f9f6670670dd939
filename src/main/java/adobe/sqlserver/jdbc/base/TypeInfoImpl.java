package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetCodec;
import java.util.Properties;

/**
 * A shared implementation of the type information that reports no
 * display size, precision, scale or codec.
 */
public class TypeInfoImpl implements TypeInfo {
	
	private static String footprint = "$Revision$";

	/**
	 * This is one stateless shared instance. createCodec returns null, so no codec can come from
	 * it.
	 */
	public static final TypeInfoImpl INSTANCE = new TypeInfoImpl();

	@Override
	public int getMaxDisplaySize() {
		return 0;
	}

	@Override
	public int getPrecision() {
		return 0;
	}

	@Override
	public int getScale() {
		return 0;
	}

	@Override
	public CharsetCodec createCodec(Properties prop) {
		return null;
	}

}
