/*
 * Response wrapper carrying one BEed event detail alongside the inherited Error code.
 */
package com.galtetix.BusinessEntity;

import com.galtetix.BusinessEntity.sub.BEed;

public class BEEventdetail2 extends BEBase {
	public BEed EventDetail;
}
