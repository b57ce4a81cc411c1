/*
 * Three motion kinds with no extra data; only their names and order distinguish them.
 */
package com.galtetix.Enum;

public enum EnumShake {
	Accerleration,
	LinearAccerleration,
	AngularSpeed
}
