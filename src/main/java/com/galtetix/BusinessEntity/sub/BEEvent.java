/*
 * Summary of one event: its time window, its description, and background and icon images
 * referenced by ID.
 */
package com.galtetix.BusinessEntity.sub;

public class BEEvent {

    public int ID;
    public String Name;
    public String StartAt;
    public String EndAt;
    public String Description;
    public int BackgroundImageID;
    public int IconImageID;

}
