/*
 * Carries a raw API response: whether the call succeeded and its body text.
 */
package com.galtetix.BusinessEntity;

public class BEAPIObject {
	public boolean success;
	public String Content;
}
