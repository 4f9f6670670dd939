/*
 * Shared names, algorithm strings and sizes used across column encryption.
 */
package adobe.jdbc.sqlserver.encryption;

public interface SqlEncryptionConstants
{
    String HMAC_ALGORITHM = "HmacSHA256";

    String RSA_OAEP_ALGORITHM = "RSA_OAEP";

    String AEAD_ALGORITHM_NAME = "AEAD_AES_256_CBC_HMAC_SHA256";

    String AES_CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    String RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    String SIGNATURE_ALGORITHM = "SHA256withRSA";

    String AES_ALGORITHM = "AES";

    /**
     * CELL_VERSION is the first byte of every encrypted cell, and ALGORITHM_VERSION is the last
     * byte fed into its tag.
     */
    byte CELL_VERSION = 1;
    byte ALGORITHM_VERSION = 1;

    int AES_BLOCK_SIZE = 16;

    int KEY_SIZE_BITS = 256;

    /**
     * Equals KEY_SIZE_BITS divided by 8; AeadCipher also uses it as the 32-byte tag length.
     */
    int KEY_SIZE_BYTES = 32;

    String JAVA_KEYSTORE_NAME = "MSSQL_JAVA_KEYSTORE";
    String JKS_TYPE = "JKS";
    String PKCS12_TYPE = "PKCS12";

    String AZURE_KEY_VAULT_NAME = "AZURE_KEY_VAULT";

    int ENCRYPTION_NONE = 0;
    /**
     * AeadCipherCache accepts only the deterministic and randomized values, 1 and 2.
     */
    int ENCRYPTION_DETERMINISTIC = 1;
    int ENCRYPTION_RANDOMIZED = 2;

    int PARAM_INPUT = 1;
    int PARAM_OUTPUT = 2;
    int PARAM_INPUT_OUTPUT = 3;
    int PARAM_RETURN = 4;

    int PARAM_STATUS = 5;
    int PARAM_TYPE_6 = 6;
    int PARAM_TYPE_7 = 7;
    int PARAM_TYPE_8 = 8;
    int PARAM_TYPE_9 = 9;
    int STATE_ONE = 1;
    int STATE_TWO = 2;
    int STATE_THREE = 3;
    int STATE_FOUR = 4;
    int STATE_FIVE = 5;
    int STATE_SIX = 6;

    String DESCRIBE_PARAMETER_QUERY
	= "EXEC SP_DESCRIBE_PARAMETER_ENCRYPTION";
}
