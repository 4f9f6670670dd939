package adobe.jdbc.sqlserver.encryption;

import java.sql.SQLException;

final class KeyUnwrapperRegistry {
	// Gets an instance of the algorithm object
	static KeyUnwrapper getKeyUnwrapper(String algorithm) throws SQLException {
		// Matched case-insensitively. A new unwrapper is built on every call, and any other
		// algorithm yields null.
		if ("RSA_OAEP".equalsIgnoreCase(algorithm))
			return new RsaOaepKeyUnwrapper();

		else
			return null;
	}
}
