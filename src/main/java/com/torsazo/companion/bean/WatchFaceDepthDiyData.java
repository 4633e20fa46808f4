package com.torsazo.companion.bean;

/**
 * The settings of a DIY face that the watch sends on /watchface/depth_diy_data_for_wearwatchface
 * (fastjson fills the public fields): the face's component name, the date flag, the default
 * background, the tick colours and style, the hands' colour and style, the custom dial (a name and
 * the picture's bytes) and the second hand's colour.
 */
public class WatchFaceDepthDiyData {
    public String faceName;
    public boolean showDayDate;
    public int defaultPicIndex;
    public int kedu1Color;
    public int kedu2Color;
    public int keduStyle;
    public int pointerColorIndex;
    public int pointerStyleIndex;
    public String dialName;
    public byte[] dialDrawable;
    public int secondColor;
}
