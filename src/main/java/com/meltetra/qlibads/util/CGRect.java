/*
 * Holds a mutable integer rectangle. Its origin and size can be read out as new CGPoint and CGSize
 * objects and written back through setters that return the same rectangle, so calls can be
 * chained.
 */
package com.meltetra.qlibads.util;

public class CGRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public static final CGRect RectZero = new CGRect(0,0,0,0);

    public CGRect(int x, int y, int width, int height){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static CGRect CGRectMake(int x, int y, int width, int height){
        return new CGRect(x, y, width, height);
    }

    /**
     * Returns false when either rect is null. Otherwise it compares origin and size.
     */
    public static boolean EqualToRect(CGRect aRect1, CGRect aRect2){
        if (aRect1 == null || aRect2 == null)return false;
        return aRect1.x == aRect2.x && aRect1.y == aRect2.y
                && aRect1.width == aRect2.width && aRect1.height == aRect2.height;
    }

    /**
     * Builds a new point on each call, so changing the result does not move the rectangle; write
     * it back with setOrigin.
     */
    public CGPoint origin(){
        return CGPoint.CGPointMake(this.x, this.y);
    }

    public CGSize size(){
        return CGSize.CGSizeMake(this.width, this.height);
    }

    /**
     * Truncates toward zero, like CGSize.CGSizeMake(float, float).
     */
    public CGRect setOrigin(CGPoint origin){
        this.x = (int)origin.x;
        this.y = (int)origin.y;
        return this;
    }

    public CGRect setSize(CGSize size){
        // CGSize's width and height go straight into the int fields with no cast, so unlike
        // setOrigin nothing is truncated here.
        this.width = size.width;
        this.height = size.height;
        return this;
    }

    public String toString(){
        return "x:" + this.x + ",y:" + this.y + ",width:" + this.width + ",height:" + this.height;
    }
}
