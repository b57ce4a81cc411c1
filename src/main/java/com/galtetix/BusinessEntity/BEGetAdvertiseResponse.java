/*
 * Advertisement response wrapper holding the advertisement list alongside the inherited Error
 * code.
 */
package com.galtetix.BusinessEntity;

import com.galtetix.BusinessEntity.sub.BEAdvertisementList;

public class BEGetAdvertiseResponse extends BEBase {
	public BEAdvertisementList AdvertisementList;
}
