/*
 * Advertisement entry pairing an image, referenced by ImageID, with the Url it points to.
 */
package com.galtetix.BusinessEntity.sub;

public class BEAdmentisement {
    public int ImageID;
    public String Url;
}
