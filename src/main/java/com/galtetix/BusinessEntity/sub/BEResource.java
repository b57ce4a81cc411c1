/*
 * Downloadable file descriptor; MainModel fetches it again whenever ModifiedOn differs from the
 * value it saved.
 */
package com.galtetix.BusinessEntity.sub;

public class BEResource{
    public int ID;
    public String Url;
    public String ModifiedOn;
    public String FileName;
}
