/*
 * Maps result codes to integers: toValue gives NoError as 0 and NoUpdated as 1.
 */
package com.galtetix.Enum;

public enum EnumErrorCode {
	NoError(0),
	NoUpdated(1);
	private int intValue;
	private EnumErrorCode(int value) {
		intValue = value;
	}
	public int toValue() {
		return intValue;
	}
}
