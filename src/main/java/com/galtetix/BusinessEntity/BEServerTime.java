/*
 * Server time response holding the timestamp as a string, plus the inherited Error code.
 */
package com.galtetix.BusinessEntity;

public class BEServerTime extends BEBase {
	public String Timestamp;
}
