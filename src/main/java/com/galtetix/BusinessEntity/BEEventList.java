/*
 * Event list response; the nested eventList bundles a version with the images and events that
 * reference them by ID.
 */
package com.galtetix.BusinessEntity;

import com.galtetix.BusinessEntity.sub.BEEvent;
import com.galtetix.BusinessEntity.sub.BEImage;

import java.util.List;

public class BEEventList extends BEBase {
	public eventList EventList;
	public class eventList {
	    public String Version;
	    public List<BEImage> Images;
	    public List<BEEvent> Events;
	}
}
