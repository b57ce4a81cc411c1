/*
 * One selection with its icon, shake image and two audio tracks referenced by ID, plus rhythm,
 * pulse mode, effect and colour strings.
 */
package com.galtetix.BusinessEntity.sub;

import java.util.List;

public class BESelection {
	public int ID; 
    public String ModifiedOn; 
    public int IconImageID;
    public String Name;   
    public String Description; 
    public String Rhythm;     
    public int PulseMode;     
    public int Effect;
    public int ShakeImageID;    
    public List<String> Colors;    
    public int AudioID1;    
    public int AudioID2;
}
