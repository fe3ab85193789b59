/*
 * Holds a mutable float x and y, with a shared zero point; toString prints them as x:…,y:….
 */
package com.meltetra.qlibads.util;

public class CGPoint {
    public float x;
    public float y;

    public static final CGPoint PointZero = new CGPoint(0,0);

    public CGPoint(float x, float y){
        this.x = x;
        this.y = y;
    }

    public static CGPoint CGPointMake(float x, float y){
        return new CGPoint(x, y);
    }

    public String toString(){
        return "x:" + this.x + ",y:" + this.y;
    }
}
