/*
 * Supported languages, each carrying a display name returned by toString and a locale code
 * returned by toValue, such as zh-tw for TraditionalChinese.
 */
package com.galtetix.Enum;

public enum EnumLanguage {
	Enlish("Enlish","en"),
	SimplifyChinese("Simplify Chinese","zh-cn"),
	TraditionalChinese("Traditional Chinese","zh-tw");
	private String stringValue;
	private String code;
	private EnumLanguage(String toString, String value) {
		stringValue = toString;
		code = value;
	}
	@Override
	public String toString() {
		return stringValue;
	}
	public String toValue() {
		return code;
	}
}
