/*
 * Resource kinds; toString yields the plural folder name, so saved image keys read like images-5.
 */
package com.galtetix.Enum;

public enum EnumResourceType {
	audio("audios"),
	image("images");
	private String stringValue;
	private EnumResourceType(String toString) {
		stringValue = toString;
	}
	@Override
	public String toString() {
		return stringValue;
	}
}
