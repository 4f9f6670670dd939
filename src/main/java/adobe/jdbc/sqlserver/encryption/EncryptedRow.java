package adobe.jdbc.sqlserver.encryption;

import java.util.ArrayList;
import java.util.List;

/**
 * The encrypted copies of one column key. capacity only sizes the list at the start, so addValue
 * accepts more values. getEntries returns the live list.
 */
public class EncryptedRow
{
    private final List<EncryptedCekValue> values;
    private final int capacity;

    public EncryptedRow(int capacity)
    {
	this.capacity = capacity;
	this.values = new ArrayList<EncryptedCekValue>(capacity);
    }

    public void addValue(
	byte[] encryptedKey, int databaseId, int cekId, int cekVersion,
	byte[] signature, String keyPath, String keyStoreName,
	String algorithm)
    {
	values
	    .add(
		new EncryptedCekValue(
		    encryptedKey, databaseId, cekId, cekVersion, signature,
		    keyPath, keyStoreName, algorithm));
    }

    public List<EncryptedCekValue> getEntries()
    {
	return values;
    }

    public int getCapacity()
    {
	return capacity;
    }
}
