/*
 * Plain holder of alert, badge and sound strings; unlike responses, it carries no Error code.
 */
package com.galtetix.BusinessEntity;

public class BEMessage {
	public String alert;
	public String badge;
	public String sound; 
}
