/*
 * Holds one recognized text fragment with its four corner points. From those points it derives the
 * fragment's tilt, its edge lengths and an axis-aligned rect used for drawing.
 */
package handwriting.to.text.convert.vision;

import android.graphics.Point;
import android.graphics.Rect;

public class TextElement {
  private static final String TAG = "TextElement";
  protected String text;
  protected Point p1;
  protected Point p2;
  protected Point p3;
  protected Point p4;

  public TextElement(String text, Point p1, Point p2, Point p3, Point p4) {
    this.text = text;
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
  }

  /**
   * Угол наклона линии p1-p2 в градусах
   */
  public double getAngleToZero() {
    // Uses atan2 of the p1-p2 edge. For example, p1 (0,0) and p2 (3,4) give about 53.13 degrees;
    // because y grows downward, a positive angle tilts clockwise on screen.
    return Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
  }

  /**
   * Расстояние между точками
   */
  protected double distance(Point a, Point b) {
    return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
  }

  public long getWidth() {
    var w1 = Math.round(distance(this.p1, this.p2));
    var w2 = Math.round(distance(this.p4, this.p3));
    // Takes the shorter of the p1-p2 and p4-p3 edges, each rounded first. Edges of 5.0 and 4.6
    // both round to 5, so the width is 5.
    return Math.min(w1, w2);
  }

  public long getHeight() {
    var h1 = Math.round(distance(this.p1, this.p4));
    var h2 = Math.round(distance(this.p2, this.p3));
    return Math.min(h1, h2);
  }

  /**
   * Получаем простой ректанглс
   */
  public Rect getSimpleRect() {
    // Uses p1 as top-left and p3 as bottom-right, so for a tilted box the rect spans only those
    // two corners.
    return new Rect(p1.x, p1.y, p3.x, p3.y);
  }

  public String getText() {
    return text;
  }

  public Point getP2() {
    return p2;
  }

  public Point getP1() {
    return p1;
  }

  public Point getP4() {
    return p4;
  }

  public Point getP3() {
    return p3;
  }
}
