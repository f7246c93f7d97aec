/*
 * Shows and hides on-screen banner messages. A banner is either two centred lines of text, or a
 * coloured square panel with one line of text in a corner of the game area. The text elements and
 * the panel are created lazily and kept across calls. Each add call appends a suffix built from
 * its first line to the element name and records the show time. remove takes every part out of the
 * scene but keeps the objects, and contains tests points against the last square panel's
 * rectangle.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import game.BaseGame;
import game.GameHelper;
import game.geometry.Vertex;

import java.util.ArrayList;

public class Banner extends Element {

  private boolean visible=false;
  private long showTime=0;
  private TextElement text1 = null;
  private TextElement text2 = null;
  public TextElement squareText=null;
  public int color=0;
  private SceneLines squareBackground=null; 
  public RectF bannerRect=null;

  public Banner() {
    setName("Banner");
  }

  public boolean isVisible() {
    return visible;
  }
  
  public long getShowTime() {
    return showTime;
  }

  /*
   * Create the banner message 
   */
  public void add(String line1, String line2) {
    // The suffix is appended on every call, so the name keeps growing; for example, "Banner"
    // followed by add("Game Over", ...) gives "Banner_game_over".
    setName(getName()+"_"+line1.toLowerCase().replace(" ", "_"));
    visible = true;
    showTime = System.currentTimeMillis();
    PointF position = new PointF();
    position.set(BaseGame.game().getGameSize());
    position.x/=2; position.y/=2;
    position.y-=44;
    // This local variable shadows the public color field and is only the initial text colour.
    int color = 0xff000000;
    // Both lines are built only once. Later calls change just the text and draw size, so the print
    // size, outline and z-order set here persist.
    if (text1==null) {
      text1 = new TextElement(position, color);
      int textSize = 256;
      text1.setPrintTextSize(textSize);
      text1.outlineFactor = 16;
      text1.outlineColor = 0xffffffff;
      text1.setzOrder(23);
    }
    position.y+=133;
    if (text2==null) {
      text2 = new TextElement(position, color);
      int textSize = 256;
      text2.setPrintTextSize(textSize);
      text2.outlineFactor = 16;
      text2.outlineColor = 0xffffffff;
      text2.setzOrder(23);
    }
    text1.setText(line1);
    text1.setDrawSize(144.0f);
    text1.initRendering();
    text1.setFadeAlpha(1);
    text1.setElementState(State.OPERATING);
    BaseGame.scene().addElement(text1);
    text2.setText(line2);
    text2.setDrawSize(67.0f);
    text2.initRendering();
    text2.setElementState(State.OPERATING);
    BaseGame.scene().addElement(text2);
  }

  public boolean contains(float x, float y) {
	  if (bannerRect==null) return false;
	  return bannerRect.contains(x, y);
  }

  public void setColor(int color) {
    if (text1!=null) text1.setColor(color);
    if (text2!=null) text2.setColor(color);
  }

  public void setBanner2Alpha(float alpha) {
    if (text2!=null) text2.setFadeAlpha(alpha);
  }

  public void addSquareBanner(String line1, boolean right, boolean top,
      int color) {
    setName(getName()+"_"+line1.toLowerCase().replace(" ", "_"));
    visible = true;
    showTime = System.currentTimeMillis();
    // The panel spans 40% of the width and 30% of the height. right=true puts it at 0 to 0.4 of
    // the width, false at 0.6 to 1.0. top=true uses 0 to 0.3 of the height, false uses 0.7 to 1.0.
    float rectLeft = (float) (right ? 0.0 : 0.6) * GameHelper.GAME_WIDTH;
    float rectRight = (float) (right ? 0.4 : 1.0) * GameHelper.GAME_WIDTH;
    float rectTop = GameHelper.GAME_HEIGHT * (float) (top ? 0.0 : 0.7);
    float rectBottom = GameHelper.GAME_HEIGHT * (float) (top ? 0.3 : 1.0);
    this.color = color;
    RectF oldRect = bannerRect;
    bannerRect = new RectF(rectLeft, rectTop, rectRight, rectBottom);
    int white = 0xffffffff;
    // The square text's position is fixed at creation to the rectangle centre, so the text is
    // rebuilt only when the rectangle differs. Comparing with a null old rectangle counts as
    // different.
    if (squareText != null && !bannerRect.equals(oldRect)) {
      BaseGame.scene().removeElement(squareText);
      squareText = null;
    }
    if (squareText == null) {
      squareText = new TextElement(new PointF(bannerRect.centerX(), bannerRect.centerY()), white);
      squareText.textRatioX = 1.5f;
      squareText.setzOrder(25);
      squareText.outlineFactor =16; 
      squareText.inlineFactor = 24;
      squareText.outlineColor = 0xff000000;
      int textSize = 128;
      squareText.setPrintTextSize(textSize);
    }
    // The background is made once; its vertices are set on every call so they follow the
    // current right and top values.
    if (squareBackground == null) {
      squareBackground = new SceneLines();
      squareBackground.setzOrder(24);
      squareBackground.getGlLine().setShapeType(GLES20.GL_TRIANGLE_STRIP);
    }
    // The vertices are in triangle-strip order (top-left, top-right, bottom-left, bottom-right),
    // which fills the rectangle with two triangles.
    ArrayList<Vertex> points = new ArrayList<Vertex>();
    points.add(new Vertex(rectLeft, rectTop));
    points.add(new Vertex(rectRight, rectTop));
    points.add(new Vertex(rectLeft, rectBottom));
    points.add(new Vertex(rectRight, rectBottom));
    squareBackground.setVertices(points);
    squareText.setText(line1);
    // The text colour is set to green here whatever the color argument is; that argument only
    // tints the background.
    squareText.setColor(0xff00ff00);
    squareText.setDrawSize(50.0f);
    squareText.initRendering();
    BaseGame.scene().addElement(squareText);
    squareBackground.getGlLine().setPosition(0, 0);
    squareBackground.getGlLine().setColor(color);   
    squareBackground.getGlLine().setScale(1, 1);
    BaseGame.scene().triangleElements.add(squareBackground);
  }   

  /*
   * Remove the banner message
   */
  public void remove() {
    // The visible flag makes a second remove do nothing. Any text1 and text2 that exist are
    // removed as well, even when only the square banner was shown.
    if (visible) {
    visible = false;
    if (text1 !=null) BaseGame.scene().removeElement(text1);
    if (text2 !=null) BaseGame.scene().removeElement(text2);
    if (squareText !=null) BaseGame.scene().removeElement(squareText);
    if (squareBackground != null) BaseGame.scene().triangleElements.remove(squareBackground);
    }
  }

}
