/*
 * Plain holder for one row of sixteen nullable values: five strings, five Shorts, two Integers and
 * four Booleans. RowBuffer stores these rows by index, and RowCursor exposes each field as a
 * numbered column.
 */
package adobe.sqlserver.jdbc.base;

public class ColumnData
{
	private static String footprint = "$Revision$";

	public String firstText;
	public Short firstCode;
	public Integer firstNumber;
	public String secondText;
	public String thirdText;
	public String fourthText;
	public Short secondCode;
	public Boolean firstFlag;
	public Short thirdCode;
	public Boolean secondFlag;
	public Boolean thirdFlag;
	public Boolean fourthFlag;
	public String fifthText;
	public Short fourthCode;
	public Short fifthCode;
	public Integer secondNumber;

	/**
	 * Copies field by field, so the new row shares the same value objects. Because String, Short,
	 * Integer and Boolean objects are immutable, reassigning a field on one row never changes the
	 * other.
	 */
	public static ColumnData copy (ColumnData source)
	{
		ColumnData copy = new ColumnData ();

		copy.firstText = source.firstText;
		copy.firstCode = source.firstCode;
		copy.firstNumber = source.firstNumber;
		copy.secondText = source.secondText;
		copy.thirdText = source.thirdText;
		copy.fourthText = source.fourthText;
		copy.secondCode = source.secondCode;
		copy.firstFlag = source.firstFlag;
		copy.thirdCode = source.thirdCode;
		copy.secondFlag = source.secondFlag;
		copy.thirdFlag = source.thirdFlag;
		copy.fourthFlag = source.fourthFlag;
		copy.fifthText = source.fifthText;
		copy.fourthCode = source.fourthCode;
		copy.fifthCode = source.fifthCode;
		copy.secondNumber = source.secondNumber;

		return copy;
	}

}	// end class ColumnData
