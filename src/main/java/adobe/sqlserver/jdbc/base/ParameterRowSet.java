package adobe.sqlserver.jdbc.base;

import java.sql.SQLException;

/**
 * The parameters of one execution (one row of a batch): per parameter an input slot and an output
 * slot, numbered from 1, and what the server described of each (from 0).
 */
public class ParameterRowSet {

	/** Binding by name (1) or by position (2). */
	public int bindMode = 2;
	/** Input slots, from 0; null where no input is given. */
	public ParameterValue[] parameterValues;

	private ParameterValue[] outputValues;
	private ParameterInfo[] parameterInfo;
	private final AbstractConnection factory;

	public ParameterRowSet(AbstractConnection factory, int count) {
		this.factory = factory;
		parameterValues = new ParameterValue[count];
		outputValues = new ParameterValue[count];
		parameterInfo = new ParameterInfo[count];
	}

	public int getColumnCount() {
		return parameterValues.length;
	}

	/**
	 * mode 1 is the input slot, 2 the output slot of parameter column (1-based); null when the
	 * slot is not in use.
	 */
	public ParameterValue getValue(int column, int mode) {
		if (column < 1 || column > parameterValues.length) {
			return null;
		}
		return mode == 2 ? outputValues[column - 1] : parameterValues[column - 1];
	}

	public ParameterValue getValueAt(int column) {
		return getValue(column, 1);
	}

	public ParameterValue getOutputValueAt(int column) {
		return getValue(column, 2);
	}

	/** The input value of parameter column (1-based). */
	public BaseData getValue(int column) {
		ParameterValue value = getValue(column, 1);
		return value == null ? null : value.getData();
	}

	/**
	 * The input slot of parameter column, made new for a value of the given java.sql.Types code.
	 */
	public ParameterValue setInput(int column, int jdbcType) {
		ParameterValue value = new ParameterValue(factory, jdbcType);
		ParameterValue old = parameterValues[column - 1];
		if (old != null) {
			value.name = old.name;
		}
		parameterValues[column - 1] = value;
		return value;
	}

	/** Registers parameter column as an output of the given java.sql.Types code and scale. */
	public ParameterValue registerOutput(int column, int jdbcType, int scale) {
		ParameterValue value = new ParameterValue(factory, jdbcType);
		value.scale = scale;
		ParameterValue in = parameterValues[column - 1];
		if (in != null) {
			value.name = in.name;
		}
		outputValues[column - 1] = value;
		return value;
	}

	/** Names parameter column (its slots now and those made later). */
	public void setName(int column, String name) {
		if (parameterValues[column - 1] == null) {
			parameterValues[column - 1] = new ParameterValue(factory, java.sql.Types.NULL);
		}
		parameterValues[column - 1].name = name;
		if (outputValues[column - 1] != null) {
			outputValues[column - 1].name = name;
		}
	}

	/** Drops every input value; registered outputs stay. */
	public void clearInputs() {
		for (int i = 0; i < parameterValues.length; i++) {
			if (parameterValues[i] != null && parameterValues[i].isSet()) {
				String name = parameterValues[i].name;
				parameterValues[i] = null;
				if (name != null) {
					setName(i + 1, name);
				}
			}
		}
	}

	/**
	 * A row with the same input values (independent holders) and outputs, for a batch.
	 */
	public ParameterRowSet copy() throws SQLException {
		ParameterRowSet copy = new ParameterRowSet(factory, parameterValues.length);
		copy.bindMode = bindMode;
		copy.parameterInfo = parameterInfo;
		for (int i = 0; i < parameterValues.length; i++) {
			ParameterValue in = parameterValues[i];
			if (in != null) {
				ParameterValue value = new ParameterValue(factory, in.jdbcType);
				value.name = in.name;
				value.tdsType = in.tdsType;
				value.scale = in.scale;
				value.codec = in.codec;
				value.typeDetails = in.typeDetails;
				if (in.isSet()) {
					value.setValue(in.getData() == null ? null : in.getData().copy());
				}
				copy.parameterValues[i] = value;
			}
			copy.outputValues[i] = outputValues[i];
		}
		return copy;
	}

	/** From 0. */
	public ParameterInfo getParameterInfo(int index) {
		return parameterInfo[index];
	}

	public void setParameterInfo(int index, ParameterInfo info) {
		parameterInfo[index] = info;
	}
}
