/*
 * Integer width and height value with factory, copy, compare and formatting helpers built on the
 * inherited fields. The mutators return this so calls can chain, while the CGSizeMake factories
 * and clone return new instances.
 */
package com.meltetra.qlibads.util;

public class CGSize extends com.meltetra.qlibanalytics.util.CGSize {

    public static final CGSize SizeZero = new CGSize(0,0);

    public CGSize(){
        this(0,0);
    }

    public CGSize(CGSize other){
        this(other.width, other.height);
    }

    public CGSize(int w, int h){
        this.width = w;
        this.height = h;
    }

    public static CGSize CGSizeMake(){
        return new CGSize();
    }

    public static CGSize CGSizeMake(CGSize other){
        return new CGSize(other);
    }

    public static CGSize CGSizeMake(int w, int h){
        return new CGSize(w, h);
    }

    /**
     * The int cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
     */
    public static CGSize CGSizeMake(float w, float h){
        return new CGSize((int)w, (int)h);
    }

    public static boolean EqualToSize(CGSize aSize1, CGSize aSize2){
        // Two nulls do not count as equal here; otherwise the field-wise equals below decides.
        if (aSize1 == null || aSize2 == null)return false;
        return aSize1.equals(aSize2);
    }

    public static String StringFromCGSize(CGSize size){
        // A null size formats as an empty string; otherwise a size of 3 by 4 gives "w:3, h:4".
        if (size == null)return "";
        return String.format("w:%d, h:%d", size.width, size.height);
    }

    public boolean isResetted(){
        return (this.width == 0 && this.height == 0);
    }

    public CGSize reset(){
        this.width = this.height = 0;
        return this;
    }

    public CGSize setValues(CGSize other){
        this.width = other.width;
        this.height = other.height;
        return this;
    }

    public CGSize setValues(int w, int h){
        this.width = w;
        this.height = h;
        return this;
    }

    public CGSize setValues(float w, float h){
        this.width = (int)w;
        this.height = (int)h;
        return this;
    }

    public CGSize clone(){
        return new CGSize(this.width, this.height);
    }

    /**
     * Any CGSize instance, including a subclass, with the same width and height counts as equal.
     */
    public boolean equals(Object o){
        if (o == null || !(o instanceof CGSize))return false;
        if (this == o)return true;
        CGSize other = (CGSize)o;
        return (this.width == other.width) && (this.height == other.height);
    }

    public String toString(){
        StringBuilder result = new StringBuilder();
        result.append("width:" + this.width + ",");
        result.append("height:" + this.height);
        return result.toString();
    }
}
