/*
 * Versioned advertisement set together with the image resources its entries refer to by ImageID.
 */
package com.galtetix.BusinessEntity.sub;

import java.util.ArrayList;

public class BEAdvertisementList{
    public ArrayList<BEAdmentisement> Advertisements;
    public ArrayList<BEImage> Images;
    public String Version;
}
