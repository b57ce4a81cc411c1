/*
 * Base for response entities; Error holds the code compared against EnumErrorCode values.
 */
package com.galtetix.BusinessEntity;

public class BEBase {
	public int Error;
}
