/*
 * Fixed-size array of EncryptedRow slots indexed from zero. Slots stay null until setRow fills
 * them, and indexes outside 0 to getSize()-1 throw.
 */
package adobe.jdbc.sqlserver.encryption;

public class EncryptedRowArray
{
    private EncryptedRow[] rows;

    public EncryptedRowArray(int rowCount)
    {
	this.rows = new EncryptedRow[rowCount];
    }

    public EncryptedRow getRow(int row)
    {
	return rows[row];
    }

    public void setRow(int row, EncryptedRow cekValue)
    {
	rows[row] = cekValue;
    }

    public int getSize()
    {
	return rows.length;
    }
}
