/*
 * Maps the device type to the integer 2 that toValue returns.
 */
package com.galtetix.Enum;

public enum EnumDeviceType {
	Android(2);
	private int intValue;
	private EnumDeviceType(int value) {
		intValue = value;
	}
	public int toValue() {
		return intValue;
	}
}
