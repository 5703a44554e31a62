package com.norsafen.tuneitlib;

/**
 * Sizes and positions are stored as floats, narrowed from the doubles the constructor takes.
 */
final class BoundsBox {
    final TunerView owner;
    public float width;
    public float height;
    public float left;
    public float top;
    
    

    public BoundsBox (TunerView owner, double w, double h, double l, double t)
    {
        this.owner = owner;
        width = (float)w;
        height = (float)h;
        left = (float)l;
        top = (float)t;
    }


}
