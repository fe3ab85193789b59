/*
 * Mutable integer width and height pair with static factory and comparison helpers; the setters
 * return this so calls can be chained, and float inputs are cast to int.
 */
package com.meltetra.qlibanalytics.util;

public class CGSize {

  public static final CGSize SizeZero = new CGSize(0, 0);

  public int width;
  public int height;

  public CGSize() {
    this(0, 0);
  }

  public CGSize(CGSize size){
    this(size.width, size.height);
  }

  public CGSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static CGSize CGSizeMake() {
    return new CGSize();
  }

  public static CGSize CGSizeMake(CGSize size) {
    return new CGSize(size);
  }

  public static CGSize CGSizeMake(int width, int height) {
    return new CGSize(width, height);
  }

  /**
   * The casts truncate toward zero, so 2.9f becomes 2 and -1.5f becomes -1.
   */
  public static CGSize CGSizeMake(float width, float height) {
    return new CGSize((int) width, (int) height);
  }

  /**
   * False when either side is null, even when both are; otherwise compares width and height
   * through equals.
   */
  public static boolean EqualToSize(CGSize size1, CGSize size2) {
    if (size1 == null || size2 == null) return false;
    return size1.equals(size2);
  }

  public static String StringFromCGSize(CGSize aSize) {
    // A null size formats as an empty string; otherwise a 3 by 4 size gives "w:3, h:4".
    if (aSize == null) return "";
    else return String.format("w:%d, h:%d", aSize.width, aSize.height);
  }

  /**
   * True only when both dimensions are zero, which is the state reset produces.
   */
  public boolean isResetted() {
    return this.width == 0 && this.height == 0;
  }

  public CGSize reset() {
    this.height = 0;
    this.width = 0;
    return this;
  }

  public CGSize setValues(CGSize size) {
    this.width = size.width;
    this.height = size.height;
    return this;
  }

  public CGSize setValues(int width, int height) {
    this.width = width;
    this.height = height;
    return this;
  }

  public CGSize setValues(float width, float height) {
    this.width = (int) width;
    this.height = (int) height;
    return this;
  }

  @Override
  public CGSize clone() {
    // Returns a separate object, so changing the copy leaves this size untouched.
    return new CGSize(this.width, this.height);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == null) return false;
    if(!(obj instanceof CGSize)) return false;
    if(this == obj) return true;
    CGSize comp = (CGSize) obj;
    return this.width == comp.width && this.height == comp.height;
  }

  @Override
  public String toString() {
    return "width:" + width + "," + "height:" + height;
  }
}
