/*
 * Activity entry with its time bounds kept as strings, untyped content, and the IDs of the
 * selections it offers.
 */
package com.galtetix.BusinessEntity.sub;

import java.util.List;

public class BEActivity {
    public int ID;
    public String EnableUntil;
    public String StartAt;
    public String EndAt;
    public String SelectableUntil;
    public Object Content;
    public String ModifiedOn;
    public String Description;
    public String Name;
    public List<Integer> SelectionIDs;
}
