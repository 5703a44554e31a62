package com.norsafen.tuneitlib;

/**
 * Edges are stored as floats, narrowed from the doubles the constructor takes.
 */
final class BoundsBox {
    final TunerView owner;
    public float left;
    public float top;
    public float right;
    public float bottom;
    
    

    public BoundsBox (TunerView local, double l, double t, double r, double b)
    {
        owner = local;
        left = (float)l;
        top = (float)t;
        right = (float)r;
        bottom = (float)b;
    }


}
