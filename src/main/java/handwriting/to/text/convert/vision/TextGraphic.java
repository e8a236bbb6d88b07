/*
 * Renders recognized text onto a bitmap, which is either supplied by the caller or a snapshot of
 * an ImageView. createCanvas must run first, because it builds the shared canvas and fills it with
 * trPaintColor. drawElements then writes each element's text, fitted to its box and rotated with
 * it, and can outline the box. getBitmap returns the drawn result.
 */
package handwriting.to.text.convert.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import handwriting.to.text.convert.R;

import java.util.ArrayList;

/**
 * Хранит информацию обо всех блоках текста для отрисовки изображения
 */
public class TextGraphic {

  protected Canvas canvas;
  protected Bitmap bitmap;
  protected Context context;

  protected float STROKE_WIDTH = 4.0f; // Отступ текста от границ блока
  protected int TEXT_COLOR = Color.WHITE; // Цвет текста
  protected boolean isShowBorders = true; // Показывать блоки
  protected ImageView preview = null;     // элемент для создания скриншота
  protected int width;
  protected int height;

  /**
   * Draws directly onto the given bitmap, so the bitmap must be mutable for createCanvas to
   * succeed.
   */
  public TextGraphic(Context context, Bitmap bitmap) {
    this.context = context;
    this.width = bitmap.getWidth();
    this.height = bitmap.getHeight();
    this.bitmap = bitmap;
  }

  /**
   * Takes the view's current size, so the view must already be laid out. A zero width or height
   * makes createBitmap throw in createCanvas.
   */
  public TextGraphic(ImageView imageView) {
    preview = imageView;
    context = imageView.getContext();
    width = imageView.getWidth();
    height = imageView.getHeight();
  }

  public void createCanvas() {
    if (preview != null) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      canvas = new Canvas(bitmap);
      // Дополняем холст нашим изображением
      preview.draw(canvas);
    }
    else {
      canvas = new Canvas(bitmap);
    }
    // Заполняем весь холст цветом trPaintColor
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(context.getResources().getColor(R.color.trPaintColor));
    canvas.drawRect(0, 0, width, height, paint);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public boolean isShowBorders() {
    return isShowBorders;
  }

  public void setShowBorders(boolean showBorders) {
    isShowBorders = showBorders;
  }

  /**
   * Отрисовка блока
   */
  protected void drawLineEx(Canvas canvas, TextElement line) {
    // Рисуем текст
    String text = line.getText();
    if (!TextUtils.isEmpty(text)) {
      float lineWidth = line.getWidth();
      float lineHeight = line.getHeight();
      // The stroke terms cancel, so the text size starts at the full box height in pixels.
      float minimumLineHeight = lineHeight + STROKE_WIDTH * 2 - 2 * STROKE_WIDTH;
      float textSize = minimumLineHeight;
      TextPaint textPaint = new TextPaint();
      textPaint.setTextSize(textSize);
      textPaint.setColor(TEXT_COLOR);
      // The box width is used as the wrap width, so long text breaks into more lines and the
      // layout grows taller.
      StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) lineWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

      // Уменьшаем шрифт, пока текст не поместится по высоте блока
      var staticLayoutHeight = staticLayout.getHeight();
      // Lowers the size one pixel at a time until the laid-out text fits the box height; a 30 px
      // box tries 30, then 29, 28 and so on. The lineHeight > 0 check skips the loop for a
      // zero-height box.
      while (staticLayoutHeight > lineHeight && lineHeight > 0) {
        textSize -= 1;
        textPaint.setTextSize(textSize);
        staticLayout = new StaticLayout(text, textPaint, (int) lineWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        staticLayoutHeight = staticLayout.getHeight();
      }
      canvas.save();
      Rect absRect = line.getSimpleRect();
      // Moves the origin to the box corner, inset by STROKE_WIDTH, then rotates about that origin
      // by the p1-p2 angle so the text follows a tilted box.
      canvas.translate(absRect.left + STROKE_WIDTH, absRect.top + STROKE_WIDTH);
      canvas.rotate((float) line.getAngleToZero(), 0, 0);

      staticLayout.draw(canvas);
      if (canvas.getSaveCount() > 0) {
        canvas.restore();
      }
    }
  }

  /**
   * Рисуем границы блока - форму прямоугольника
   */
  protected void drawBorders(TextElement line) {
    // Outlines the quadrilateral p2, p1, p4, p3 and back to p2, drawing on the shared canvas set
    // up by createCanvas.
    Point p2 = line.getP2();
    Point p1 = line.getP1();
    Point p4 = line.getP4();
    Point p3 = line.getP3();

    var linePaint = new Paint();
    linePaint.setStrokeWidth(3);
    linePaint.setStyle(Paint.Style.STROKE);

    var path = new Path();
    path.moveTo(p2.x, p2.y);
    path.lineTo(p1.x, p1.y);
    path.lineTo(p4.x, p4.y);
    path.lineTo(p3.x, p3.y);
    path.lineTo(p2.x, p2.y);
    linePaint.setColor(Color.WHITE);
    canvas.drawPath(path, linePaint);
  }

  /**
   * Отрисовываем все блоки текста
   */
  public void drawElements(ArrayList<TextElement> textElements) {
    // Each element's text is drawn before its border, so the outline stays on top.
    for (TextElement line : textElements) {
      drawLineEx(canvas, line);
      if (isShowBorders) {
        drawBorders(line);
      }
    }
  }
}
