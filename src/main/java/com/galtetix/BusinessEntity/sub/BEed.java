/*
 * Full detail of one event: its time window, template type and two image IDs, plus its audio and
 * image resources, selections and activities.
 */
package com.galtetix.BusinessEntity.sub;

import java.util.List;

public class BEed {
	public int ID;
    public String Version;
    public String Name;
    public String StartAt;
    public String EndAt;
    public String Description;
    public int TemplateType;
    public int ImageID1;
    public int ImageID2;
    public List<BEAudio> Audios;
    public List<BEImage> Images;
    public List<BESelection> Selections;  
    public List<BEActivity> Activities; 
}
