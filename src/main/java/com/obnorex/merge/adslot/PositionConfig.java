package com.obnorex.merge.adslot;

import java.util.ArrayList;

/**
 * One ad position of the configuration: the ad types it takes and the suppliers that may serve it.
 */
public final class PositionConfig {
    public String name;
    public ArrayList<String> unitTypes = new ArrayList<>();
    public ArrayList<String> suppliers = new ArrayList<>();
    public ArrayList<String> suppliersPercent = new ArrayList<>();
    public int showModel;
    public int delayTime;
    public int dayLimit;
    public int invlLimit;
    public int rate;
    public int style;
    public String params;
}
