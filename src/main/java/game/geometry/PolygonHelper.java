/*
 * Drives an in-game polygon editor. Touch events and button commands edit the vertices of one
 * active polygon from a list, and the draw methods render it in one of three modes. TouchPolygon
 * maps a touch into scene coordinates. In the all-polygons and room-layout modes it picks which
 * polygon is active; otherwise it adds, selects and drags vertices according to the pending
 * Command. Deleting a vertex or a polygon takes two calls: the first sets a Command, the second
 * acts. The polygon list is guarded by locking this helper, and the active polygon's points by
 * locking that polygon while drawing.
 */
package game.geometry;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.appcompat.R;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLLine;
import display.gl.GLRect;
import display.gl.GLTriangle;

import game.BaseGame;
import game.Controller;
import game.GameHelper;
import game.elements.ScenePolygon;

import java.util.ArrayList;

public class PolygonHelper {

	/**
	 * Limits how far nextPolygonEnabled lets the editor grow the list with new polygons.
	 */
	private static final int MAX_POLYGONS = 44;
	
	/**
	 * The three values are cycled in order by polygonEditModeIncrement and dispatched by
	 * polygonDrawMode.
	 */
	public static final int POLYGON_DRAW_EDIT_MODE = 0; 
	public static final int POLYGON_DRAW_ALL_POLYGONS = 1;
	public static final int POLYGON_DRAW_ROOM_LAYOUT = 2;
	
	public int polygonEditMode = POLYGON_DRAW_EDIT_MODE;
	
	/**
	 * Pending editor action; it decides what a touch-down does and whether delete calls ask first
	 * or act.
	 */
	public enum Command
	{
		/**
		 * Each constant carries an int value and a display name that toString returns.
		 */
		NOTHING (0, "NOTHING"), ADD_VERTEX (1, "ADD_VERTEX"), DELETE_VERTEX (2, "DELETE_VERTEX"),
		MOVE_VERTEX (3, "MOVE_VERTEX"), DELETE_POLYGON (4, "DELETE_POLYGON");
		private int value;
		private String name;
		
		private Command(int value, String name){
			this.value = value;
			this.name = name;
		}
		
		public int getValue(){
			return value;
		}
		
		@Override
		public String toString(){
			return name;
		}
	}
	
	/**
	 * Starts idle, so a touch only selects a vertex until a command is set.
	 */
	private Command command = Command.NOTHING;
	
	public void setCommand(Command command) {this.command = command;}
	public Command getCommand() {return this.command;}
	
	//---- PolygonDrawMode variables ----
	private static final double VERTEX_MOVE_SPEED = 33f;
	/**
	 * Upper bound on points in one polygon, checked before a vertex is added by touch and by
	 * addVertexEnabled.
	 */
	private static final int MAX_VERTICES = 77;
	/**
	 * Radius in scene units within which findPoint counts a vertex as touched.
	 */
	private static final float SNAP_TOLERANCE = 66f;
	private GLLine glLine0 = new GLLine();
	private GLLine glLine = new GLLine();
	private GLLine glSquareBorder = new GLLine();
	/**
	 * Unit-sized line strip scaled by SQUARE_SIZE: an outer square of half-size 0.5, then an inner
	 * square of half-size 0.4.
	 */
	private static float[] squareBorder = new float[] {
		-0.5f, -0.5f,     0.5f, -0.5f,         0.5f, 0.5f,        -0.5f, 0.5f,
		-0.5f, -0.5f,    -0.4f, -0.4f,         0.4f, -0.4f,        0.4f, 0.4f, 
		-0.4f, 0.4f,     -0.4f, -0.4f };
	
	private static final float SQUARE_SIZE = 23f;
	private GLRect glSquare = new GLRect();
	/**
	 * Four corners of a unit square, scaled by SQUARE_SIZE to mark a vertex.
	 */
	private static float[] squarePoints = new float[] {
		-0.5f, -0.5f,     0.5f, -0.5f,        -0.5f, 0.5f, 
		 0.5f, 0.5f 
		};
	private GLLine glCross = new GLLine();
	/**
	 * Segments from the midpoint of each side to the centre, drawn as a plus-shaped marker.
	 */
	private static float[] crossLines = new float[] {
		-0.5f, 0.0f,     0.0f, 0.0f,           0.0f, 0.5f, 
		 0.0f, 0.0f,     0.5f, 0.0f,           0.0f, 0.0f, 
		 0.0f, -0.5f,    -0.0f, 0.0f
		};
	private GLRect glTriaq = new GLRect();
	private GLRect glQuad = new GLRect();

	/**
	 * Makes init run once; polygonDrawMode draws nothing until it is set.
	 */
	boolean initialized = false;
	public synchronized void init() {
		if (initialized)
			return;
		initialized = true;
		// Selects the first polygon, which also appends an empty one when the list is still empty.
		setActivePolygon(0);
		
		glLine0.setColor(0xFF00FF00);
		glLine0.setPosition(0f, 0f);
		glLine0.setScale(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
		glLine0.setWidth(4f);
		
		glLine.setPosition(0f, 0f);
		glLine.setScale(1f, 1f);
		glLine.setWidth(2f);
		
		glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE); //scaling
		glSquareBorder.setVertices(squareBorder);
		
		glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE); //scaling
		glSquare.setVertices(squarePoints);
		
		glCross.setVertices(crossLines);
		
		glTriaq.setPosition(0f, 0f);
		glTriaq.setScale(1f, 1f);
		
		glQuad.setPosition(0f, 0f);
		glQuad.setScale(1f, 1f);
		
		glTriangles.setPosition(0f, 0f);
		glTriangles.setScale(1f, 1f);
		
	}
	
	/**
	 * Last touch position in scene coordinates, clamped to the game area.
	 */
	private PointF touchPoint = new PointF();
	/**
	 * pressed marks a touch in progress; moving marks that ACTION_MOVE should drag the selected
	 * vertex.
	 */
	private boolean pressed = false;
	private boolean moving = false;
	/**
	 * -1 means no selection. In room-layout mode it indexes the triangulation's inLines instead of
	 * the polygon's points.
	 */
	private int iSelectedPoint = -1;
	/**
	 * Set as a side effect of findPoint: how many vertices lay within SNAP_TOLERANCE of the last
	 * touch.
	 */
	private int pointsFound = 0;
	
	/**
	 * Set from outside to drive keyboard-style vertex movement, which gameStep applies each step.
	 */
	public boolean polygonVertexMove = false;
	public Controller.Button polygonVertexMoveDirection = Controller.Button.NONE;

	private boolean dataModified = false;
    /**
     * Index into polygons of the active polygon, kept in step with the polygon field by
     * setActivePolygon.
     */
    private int currentPolygon = -1;
    private ArrayList<Polygon> polygons = new ArrayList<Polygon>();
    private Polygon polygon = null;

    //--- Scene Preview Polygons ---
    private ArrayList<ScenePolygon> scenePolygons = new ArrayList<ScenePolygon>();

    //--- Game Polygons ---
	private ArrayList<Polygon> gamePolygons = new ArrayList<Polygon>();
	private GLTriangle glTriangles = new GLTriangle();
	
	
	public boolean TouchPolygon(MotionEvent event) {
		
		touchPoint = BaseGame.scene().getRenderer().displayToScene(event.getX(), event.getY());
		// Clamping keeps every touch, and so every added or dragged vertex, inside the game area.
		if (touchPoint.x < 0) touchPoint.x = 0;
		if (touchPoint.y < 0) touchPoint.y = 0;
		if (touchPoint.x > GameHelper.GAME_WIDTH) touchPoint.x = GameHelper.GAME_WIDTH;
		if (touchPoint.y > GameHelper.GAME_HEIGHT) touchPoint.y = GameHelper.GAME_HEIGHT;

		//--- Touch inside the poly 
		if (polygonEditMode == POLYGON_DRAW_ALL_POLYGONS || polygonEditMode == POLYGON_DRAW_ROOM_LAYOUT) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// While dragging inside the active polygon the selection is kept, so overlapping
				// polygons do not flicker.
				if (polygon.contains(touchPoint.x, touchPoint.y)) return false;
			}
			
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				
				// The first pass counts the polygons under the touch, and the second pass picks
				// one of them at random.
				int polyCount = 0;
				int i = 0;
				synchronized (this) {
					for (Polygon polygon : polygons) {
						if (polygon.contains(touchPoint.x, touchPoint.y)) polyCount++; 
						i++;
					}
				}
				if (polyCount == 0) return false;
				
				int rand = CoreApplication.rand.nextInt(polyCount);
				i = 0;
				synchronized (this) {
					for (Polygon polygon : polygons) {
						if (polygon.contains(touchPoint.x, touchPoint.y)) {
							// rand starts in 0..polyCount-1 and rises once per containing polygon,
							// so the match is one of them at random. For example, with 3
							// containing polygons and rand 1, the second one is chosen: rand goes
							// from 1 to 2, then 3.
							if (++rand == polyCount) {
								if (currentPolygon != i) {
									setActivePolygon(i);
									// A move command is dropped so the newly chosen polygon is not
									// dragged by a vertex index from the old one.
									if (this.getCommand() == Command.MOVE_VERTEX)
										this.setCommand(Command.NOTHING);
									BaseApplication.playTone(44, 40);
								}
								return true;
							}
						}
						i++;
					}
				}
				// Only ACTION_DOWN and ACTION_MOVE stop here; other actions such as ACTION_UP fall
				// through to the vertex code below.
				return false;
			}
		}
		 
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (pressed == false) {
				pressed = true;
				int prevPointNo = iSelectedPoint;
				// prevPointNo keeps the old selection so a new vertex can be inserted right after
				// it.
				iSelectedPoint = findPoint(touchPoint.x, touchPoint.y);
				
				if (getCommand() == Command.ADD_VERTEX) {
					// A vertex is added only when the touch is not near an existing one and the
					// polygon has room.
					if (iSelectedPoint == -1 && polygon.getPoints().size() < MAX_VERTICES) {
						//add new point
						int index;
						// With nothing selected the point is appended. Otherwise it follows the
						// selected point, e.g. selection 2 inserts at 3, between points 2 and 3.
						if (prevPointNo < 0)
							index = polygon.getPoints().size();
						else
							index = prevPointNo + 1;
						polygon.addPoint(index, touchPoint.x, touchPoint.y);
						polygon.triangulate();
						iSelectedPoint = index;
						
						BaseApplication.playTone(44, 40);
						moving = true;
						
					} else if (pointsFound == 1) {
						//move only found point
						BaseApplication.playTone(44, 40);
						moving = true;
					}
				} else if (getCommand() == Command.MOVE_VERTEX) {
					if (iSelectedPoint != -1) {
						BaseApplication.playTone(44, 40);
						moving = true;
					}
				} else {
					if (iSelectedPoint != -1) {
						BaseApplication.playTone(44, 40);
					}
				}
				return true;
			
			} else {
				// A second ACTION_DOWN without an ACTION_UP is logged and not handled.
				CoreApplication.logMsg("PolygonHelper: ACTION_DOWN && pressed", true);
			}
		} 
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (moving) {
				processMovePoint(iSelectedPoint, touchPoint.x, touchPoint.y); 
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			pressed = false;
			moving = false;
			// The triangulation is rebuilt once on release instead of on every drag step.
			polygon.triangulate();
			return true;
		}
		return false; 
	}
	
	public void polygonDrawMode() {
		if (!initialized)
			return;
		
		switch (polygonEditMode) {
		case POLYGON_DRAW_EDIT_MODE:
			//EditMode
			drawEditMode();
			break;
		case POLYGON_DRAW_ALL_POLYGONS:
			//All polygons
			drawAllPolygons();
			break;
		case POLYGON_DRAW_ROOM_LAYOUT:
			//draw room layout
			drawRoomLayout();
			break;
		}

	}

	/**
	 * Wraps each non-empty polygon in a translucent ScenePolygon on the scene background, and
	 * remembers them so removePreviewPolygons can take exactly these out again.
	 */
	public synchronized void addPreviewPolygons() {
		for (Polygon polygon : polygons) {
			if (polygon.getPoints().size() == 0) continue;
			
			ScenePolygon element = new ScenePolygon(polygon);
			element.flashing = false;
			element.setAlpha(0.4f);
			
			element.setFadeAlpha(0.0f);
			element.setFadeInterval(3.0);
			element.setColor(0x40FFFF00);
			
			BaseGame.scene().triangleBackgroundElements.add(element);
			scenePolygons.add(element);
		}
	}

	public synchronized void removePreviewPolygons() {
		for (ScenePolygon element : scenePolygons) {
			BaseGame.scene().triangleBackgroundElements.remove(element);
		}
		this.scenePolygons.clear();
	}

	/**
	 * Cycles the mode 0, 1, 2, 0. Preview polygons replace the game's polygon background only
	 * while in the all-polygons mode.
	 */
	public void polygonEditModeIncrement() {
		boolean del = false, add = false;
		synchronized (this){
			if (polygonEditMode == POLYGON_DRAW_ALL_POLYGONS) del = true;
			polygonEditMode++;
			if (polygonEditMode > POLYGON_DRAW_ROOM_LAYOUT) polygonEditMode = 0;
			// Outside room-layout mode the selection indexes points, so an index left over from
			// the inLines list is dropped if it is out of range.
			if (polygonEditMode != POLYGON_DRAW_ROOM_LAYOUT) {
				if (iSelectedPoint >= polygon.getPoints().size()) {
					iSelectedPoint = -1;
				}
			}
			if (polygonEditMode == POLYGON_DRAW_ALL_POLYGONS) add = true;
		}
		// to be outside of synconized
		if (del) {
			removePreviewPolygons();
			BaseGame.game().addPolygonBackground();
		}
		if (add) {
			BaseGame.game().removePolygonBackground();
			addPreviewPolygons();
		}
	}

	/**
	 * Outlines only the active polygon's edges in yellow.
	 */
	private void drawAllPolygons() {
		glLine.setColor(0xFFFFFF00);
		Triangulation triang = this.polygon.getTriangulation(); 
		for (PolygonLine line : triang.getPolygonLines()) {
			glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
			glLine.render();
		}
	}

	/**
	 * Draws the mesh, a square at each place of the active polygon, and the inLines in red. It
	 * then draws smaller squares at the start of each inLine; the one that iSelectedPoint indexes
	 * is dark red.
	 */
	private void drawRoomLayout() {
		drawMeshPolygon();
		
		glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE);
		glSquareBorder.setColor(0x80FFFF80);
		glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE);
		glSquare.setColor(-R.anim.abc_fade_in);
		synchronized (this.polygon) {
			ArrayList<Vertex> places = polygon.getPlaces();
			for (Vertex point : places) {
				glSquare.setPosition(point.x, point.y);
				glSquare.render();
				glSquareBorder.setPosition(point.x, point.y);
				glSquareBorder.render();
				
			}
		
			glLine.setColor(0xFFFF0000);
			ArrayList<PolygonLine> inLines = this.polygon.getTriangulation().getInLines();
			if (inLines != null)
				for (PolygonLine line : inLines) {
					glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
					glLine.render();
				}
			
			
			glSquareBorder.setScale(SQUARE_SIZE/2, SQUARE_SIZE/2);
			glSquare.setScale(SQUARE_SIZE/2, SQUARE_SIZE/2);
			
			glSquareBorder.setColor(0x80FFFF80);
			int i = 0;
			Vertex drawVertex = null;
			for (PolygonLine line : this.polygon.getTriangulation().getInLines()) {
				if (iSelectedPoint == i) drawVertex = line.a;
				
				glSquare.setColor(iSelectedPoint == i ? 0xFF800000 : 0xFF808080);
				glSquare.setPosition((float)line.a.x, (float)line.a.y);
				glSquare.render();

				glSquareBorder.setPosition((float)line.a.x, (float)line.a.y);
				glSquareBorder.render();
				
				i++;
			}
			
			// draw the selected vertex again so it stays on top
			if (drawVertex != null) {
				glSquare.setColor(0xFF800000);
				glSquare.setPosition((float)drawVertex.x, (float)drawVertex.y);
				glSquare.render();

				glSquareBorder.setPosition((float)drawVertex.x, (float)drawVertex.y);
				glSquareBorder.render();
			}
		} //synchronized
	}
	
	/**
	 * Draws the mesh, then every ROOM-type polygon's outline with crosses at its points, then a
	 * square at each vertex of the active polygon, with the selected one highlighted.
	 */
	private void drawEditMode() {
		drawMeshPolygon();
		
		//draw room polygons
		synchronized (this) {
			for (Polygon roomPolygon : polygons) {
				if (roomPolygon.getPoints().size() == 0) continue;
				
				if (!roomPolygon.getType().contains(Polygon.PolygonType.ROOM)) continue;
				
				glLine.setColor(0x80FFFF00);
				for (PolygonLine line : roomPolygon.getTriangulation().getPolygonLines()) {
					glLine.setVertices(line.a.x, line.a.y, line.b.x, line.b.y);
					glLine.render();
				}

				glCross.setScale(SQUARE_SIZE, SQUARE_SIZE);
				glCross.setColor(0x80FFFF00);
				synchronized (roomPolygon) {
					for (Vertex point : roomPolygon.getPoints()) {
						glCross.setPosition(point.x, point.y);
						glCross.render();
					}
				}

			}
		} //synchronized
		
		glSquareBorder.setScale(SQUARE_SIZE, SQUARE_SIZE);
		glSquare.setScale(SQUARE_SIZE, SQUARE_SIZE);
		
		glSquareBorder.setColor(0xFFFFFF80);
		int i = 0;
		synchronized (this.polygon) {
			for (Vertex point : this.polygon.getPoints()) {
				glSquare.setColor(iSelectedPoint == i ? 0xFFFFFF80 : 0x80808080);
				glSquare.setPosition(point.x, point.y);
				glSquare.render();

				glSquareBorder.setPosition(point.x, point.y);
				glSquareBorder.render();
				
				i++;
			}
			
			// In add mode a cyan square marks the midpoint of the edge where the next vertex would
			// be placed. That edge runs from the selected point to the next one, or from the last
			// point to the first.
			if (getCommand() == Command.ADD_VERTEX) {
				if (this.polygon.getPoints().size()>=3 && this.polygon.getPoints().size() < MAX_VERTICES) {
					int pointIndex;
					// With 5 points and no selection, pointIndex is 4 and nextIndex wraps to 0,
					// matching how TouchPolygon appends at the end.
					if (iSelectedPoint < 0) pointIndex = this.polygon.getPoints().size() - 1;
					else pointIndex = iSelectedPoint;

					int nextIndex;
					if (pointIndex >= this.polygon.getPoints().size() - 1) nextIndex = 0;
					else nextIndex = pointIndex + 1;
					
					Vertex p1 = this.polygon.getPoints().get(pointIndex);
					Vertex p2 = this.polygon.getPoints().get(nextIndex);
					PolygonLine line = new PolygonLine(p1, p2);
					Vertex midle = line.getRelativePoint(.5d);
					
					glSquareBorder.setColor(0xFF00FFFF);
					glSquareBorder.setPosition(midle.x, midle.y);
					glSquareBorder.render();
				}
			}
		} //synchronized
	}

	/**
	 * Fills the active polygon's triangles and quads in translucent green, then outlines its edges
	 * in yellow while holding the polygon's lock.
	 */
	private void drawMeshPolygon() {
		glTriaq.setColor(0x6000FF00);
		glQuad.setColor(0x6000FF00);
		ArrayList<Vertex> triangleArray = new ArrayList<Vertex>();
		ArrayList<Vertex> quadArray = new ArrayList<Vertex>();
		synchronized (this.polygon) {
			for (Triangle triaq : polygon.getTriangulation().triangles) {
				triangleArray.clear();
				triangleArray.add(triaq.v1); triangleArray.add(triaq.v2); triangleArray.add(triaq.v3);
				glTriaq.setVertices(triangleArray);
				glTriaq.render();
			}
			for (Quad quad : polygon.getTriangulation().quads) {
				quadArray.clear();
				quadArray.add(quad.v1); quadArray.add(quad.v2); quadArray.add(quad.v3); quadArray.add(quad.v4);
				glQuad.setVertices(quadArray);
				glQuad.render();
			}
			polygon.fillPolygon(true);
			polygon.fillPolygon(false);
			
			
			
			glLine.setColor(0xFFFFFF00);
			Vertex lastPoint = null;
			for (Vertex point : polygon.getPoints()) {
				if (lastPoint == null) {
					lastPoint = point;
					continue;
				}
				glLine.setVertices(lastPoint.x, lastPoint.y, point.x, point.y);
				glLine.render();
				lastPoint = point;
			}
			// The closing edge back to the first point is drawn only for a real polygon of 3 or
			// more points. The size check also keeps lastPoint non-null.
			if (polygon.getPoints().size() >= 3) {
				Vertex point = polygon.getPoints().get(0);
				glLine.setVertices(lastPoint.x, lastPoint.y, point.x, point.y);
				glLine.render();
			}
		} //synchronized
	}

	/**
	 * Returns the index of the nearest vertex within SNAP_TOLERANCE, or -1. Equal distances keep
	 * the earlier index because the test is strictly less. For example, points at distances 10, 70
	 * and 40 give index 0 with pointsFound 2.
	 */
	private int findPoint(float pointX, float pointY) {
		int result = -1;
		pointsFound = 0;
		double bestDistance = 0f;
		int pointNo = -1;
		for (Vertex point : polygon.getPoints()) {
			pointNo++;
			double xDelta = Math.abs(point.x - pointX);
			double yDelta = Math.abs(point.y - pointY);
			double distance = Math.sqrt(xDelta*xDelta + yDelta*yDelta); 
			if (distance > SNAP_TOLERANCE) continue;
			pointsFound++;
			if (result == -1 || distance < bestDistance) {
				result = pointNo;
				bestDistance = distance;
			}
		}
		return result;
	}

	/**
	 * Steps back one polygon. The polygon being left is removed if it was never saved; it lies
	 * after the new index, so that index stays valid.
	 */
	public boolean prevPolygon() {
		if (!prevPolygonEnabled()) return false; 
		
		setCommand(Command.NOTHING);
		Polygon lastPolygon = polygon;
		setActivePolygon(currentPolygon - 1);
		if (lastPolygon.getSavedPoints().isEmpty()) polygons.remove(lastPolygon);
		return true;
	}

	/**
	 * Moving past the end creates an empty polygon through setActivePolygon and puts the editor
	 * straight into add-vertex mode.
	 */
	public boolean nextPolygon() {
		if (!nextPolygonEnabled()) return false; 
		
		setCommand(Command.NOTHING);
		setActivePolygon(currentPolygon + 1);
		if (isNewPolygon()) setCommand(Command.ADD_VERTEX);
		return true;
	}
	
	/**
	 * Needs at least 3 points and unsaved changes. Saving marks the whole data set modified for
	 * the caller to persist.
	 */
	public boolean savePolygon() {
		if (!savePolygonEnabled()) return false;
		
		polygon.save();
		dataModified = true;
		if (command == Command.MOVE_VERTEX)
			setCommand(Command.NOTHING);
		return true;
	}

	public boolean cancelPolygon() {
		if (!cancelPolygonEnabled()) return false;
		
		setCommand(Command.NOTHING);
		// An unsaved new polygon is discarded by stepping back when there is a previous one;
		// otherwise the polygon is restored from its saved points, places and type.
		boolean newPolygon = polygon.getSavedPoints().isEmpty();
		if (newPolygon && prevPolygonEnabled())
			prevPolygon();
		else {
			polygon.setupFromString(polygon.getSavedPoints(), polygon.getSavedPlaces(),
					polygon.getSavedType());
		}
		return true;
	}
	
	public synchronized boolean deletePolygonEnabled() {
		return polygons.size() > 1;
	}
	public synchronized boolean prevPolygonEnabled() {
		return currentPolygon > 0;
	}
	/**
	 * A new polygon is allowed only while currentPolygon + 1 stays at or below MAX_POLYGONS and
	 * the current one has been saved. For example, currentPolygon 44 gives 45, which blocks it.
	 */
	public synchronized boolean nextPolygonEnabled() {
		if (currentPolygon + 1 < polygons.size()) return true;
		if (currentPolygon + 1 > MAX_POLYGONS) return false;
		return !polygon.getSavedPoints().isEmpty();
	}
	
	public synchronized boolean deletePolygonConfirm() {
		return getCommand() == Command.DELETE_POLYGON && currentPolygon != -1;
	}
	/**
	 * True for a trailing polygon that was never saved, which deletePolygon removes without asking
	 * first.
	 */
	private synchronized boolean deleteEmptyPolygonConfirm() {
		return currentPolygon + 1 == polygons.size() && polygon.getSavedPoints().isEmpty();
	}
	public String deletePolygonMessage() {
		String msg = getPolygonName(false);
		msg = deletePolygonConfirm() ? "Delete " + msg + " ?" : "Delete " + msg;
		return msg;
	}
	
	/**
	 * The first call only arms DELETE_POLYGON and returns true; a second call removes the active
	 * polygon. At least one polygon always remains.
	 */
	public boolean deletePolygon() {
		if (!deletePolygonEnabled()) return false;
		if (!deletePolygonConfirm() && !deleteEmptyPolygonConfirm()) {
			setCommand(Command.DELETE_POLYGON);
			return true;
		} else {
			setCommand(Command.NOTHING);
			synchronized (this) {
				if (!(currentPolygon>=0 && currentPolygon<polygons.size())) return false;
				if (polygons.size() <= 1) return false;
				polygons.remove(polygon);
				dataModified = true;
				// After removing the last entry the index steps back. For example, with 3 polygons
				// and index 2, deleting leaves 2 polygons and index 1.
				if (currentPolygon == polygons.size()) currentPolygon--;
				setActivePolygon(currentPolygon);
				return true;
			}
		}
	}
	
	public boolean addVertexEnabled() {
		return polygon.getPoints().size() < MAX_VERTICES;
	}
	public boolean deleteVertexEnabled() {
		return polygon.getPoints().size() >= 1; 
	}
	public boolean moveVertexEnabled() {
		return polygon.getPoints().size() >= 1;
	}
	
	/**
	 * Saving needs a change and at least 3 points, the least that forms an area.
	 */
	public boolean savePolygonEnabled() {
		return polygon.modified && polygon.getPoints().size() >= 3;
	}
	
	public boolean cancelPolygonEnabled() {
		return polygon.modified;
	}
	
	public boolean moveVertexSelected() {
		return moveVertexEnabled() && iSelectedPoint != -1;
	}
	
	/**
	 * Moves the selection forward or back with wraparound, over inLines in room-layout mode and
	 * over points otherwise. An empty list gives -1.
	 */
	public void selectVertex(boolean nextVertex) {
		if (this.polygonEditMode == POLYGON_DRAW_ROOM_LAYOUT) {
			iSelectedPoint += nextVertex ? 1 : -1;
			if (iSelectedPoint < 0) iSelectedPoint = polygon.getTriangulation().getInLines().size() - 1;
			if (iSelectedPoint >= polygon.getTriangulation().getInLines().size()) iSelectedPoint = 0;
			if (polygon.getTriangulation().getInLines().size() == 0) iSelectedPoint = -1;

		} else {
			iSelectedPoint += nextVertex ? 1 : -1;
			if (iSelectedPoint < 0) iSelectedPoint = polygon.getPoints().size() - 1;
			if (iSelectedPoint >= polygon.getPoints().size()) iSelectedPoint = 0;
			if (polygon.getPoints().size() == 0) iSelectedPoint = -1;
		}
	}
	
	/**
	 * Ends button-driven movement and rebuilds the triangulation once, as a touch release does.
	 */
	public void stopVertexMove() {
		polygonVertexMove = false;
		polygon.triangulate();
	}
	
	/**
	 * Ignores an index outside the point list and clamps the target to the game area before moving
	 * the point.
	 */
	private void processMovePoint(int pointNo, double x, double y) {
		if (pointNo < 0 || pointNo >= polygon.getPoints().size()) return;
		
		if (x < 0) x = 0;
		if (y < 0) y = 0;
		if (x > GameHelper.GAME_WIDTH) x = GameHelper.GAME_WIDTH;
		if (y > GameHelper.GAME_HEIGHT) y = GameHelper.GAME_HEIGHT;
		
		polygon.movePoint(iSelectedPoint, x, y);
	}
	
	/**
	 * While a move button is held, the selected vertex moves by step times VERTEX_MOVE_SPEED along
	 * the button's angle. For example, step 0.5 gives 16.5 units, and an angle of 0 moves along +x
	 * only.
	 */
	public void gameStep(double step) {
		synchronized (this) {
			if (polygonVertexMove && moveVertexSelected()) {
				double value = step * VERTEX_MOVE_SPEED;
				float angle = polygonVertexMoveDirection.getAngle();
				double angleRad = angle * Math.PI / 180.0f;
				
				float dx = (float) (Math.cos(angleRad) * value);
				// The sine term is negated, so an angle of 90 degrees moves toward smaller y.
				float dy = (float) (-value * Math.sin(angleRad));
				
				Vertex point1 = polygon.getPoints().get(iSelectedPoint);
				int pointNo = iSelectedPoint; 
				double x = point1.x + dx;
				double y = point1.y + dy;
				
				processMovePoint(pointNo, x, y);
			}
		} 
	}

	public String getPolygonTypeMessage() {
		return "Type: " + polygon.getTypeString();
	}

	/**
	 * Advances the type bit value by one and hands it to Polygon.setTypeFromBits; what happens
	 * past the last combination is decided there.
	 */
	public boolean polygonType() {
		int index = polygon.getTypeBits();
		index += 1;
		polygon.setTypeFromBits(index);
		
		return true;
	}

	private synchronized boolean deleteVertexConfirm() {
		return getCommand() == Command.DELETE_VERTEX && iSelectedPoint != -1;
	}
	public synchronized String deleteVertexMessage() {
		return deleteVertexConfirm() ? "Delete Selected Vertex?" : "Delete Vertex";
	}
	
	public boolean addVertex() {
		if (addVertexEnabled() && getCommand() != Command.ADD_VERTEX) {
			setCommand(Command.ADD_VERTEX);
			return true;
		}
		return false;
	}

	public boolean moveVertex() {
		if (moveVertexEnabled() && getCommand() != Command.MOVE_VERTEX) {
			setCommand(Command.MOVE_VERTEX);
			return true;
		}
		return false;
	}

	/**
	 * Two-step like deletePolygon: the first call arms DELETE_VERTEX, and a second call with a
	 * selected vertex removes it and clears the selection.
	 */
	public synchronized boolean deleteVertex() {
		if (!deleteVertexEnabled()) return false;
		
		if (!deleteVertexConfirm()) {
			setCommand(Command.DELETE_VERTEX);
			return true;
		} else {
			setCommand(Command.NOTHING);
			polygon.removePoint(iSelectedPoint);
			polygon.triangulate();
			iSelectedPoint = -1;
			return true;
		}
		
	}
	
	public boolean isDataModified() {return dataModified;}
	public void setDataModified(boolean dataModified) {this.dataModified = dataModified;}
	public ArrayList<Polygon> getPolygons() {return polygons;}
	/**
	 * Loads a polygon from stored strings and sets its id to its position in the list.
	 */
	public void addPolygonFromString(String pointsString, String placesString, int type) {
		Polygon polygon = new Polygon(pointsString, placesString, type);
		polygon.id = this.polygons.size();
		polygons.add(polygon);
	}
	public void addNewPolygon() {
		polygon = new Polygon();
		currentPolygon = polygons.size();
		polygons.add(polygon);
		polygon = polygons.get(currentPolygon);
	}
	/**
	 * Clamps the index. An index past the end appends a new empty polygon, then clamps to the last
	 * one; for example, 3 polygons and index 5 gives index 3. The vertex selection is always
	 * cleared.
	 */
	public void setActivePolygon(int index) {
		if (index<0) index = 0;
		if (index>=polygons.size()) {
			addNewPolygon(); 
		}
		if (index>=polygons.size()) index = polygons.size() - 1;
		currentPolygon = index;
		polygon = polygons.get(currentPolygon);
		iSelectedPoint = -1;
	}
	public String prevPolygonName() {
		int prevPoly = currentPolygon - 1;
		String polyDescription = prevPoly < 0 ? "" : getPolygonName(prevPoly, false);
		return "Prev << " + polyDescription;
	}
	/**
	 * At the end of the list the button offers to create a polygon instead of naming one.
	 */
	public String nextPolygonName() {
		int nextPoly = currentPolygon + 1;
		if (nextPoly >= polygons.size())
			return "Add New Polygon";
		
		return "Next >> " + getPolygonName(nextPoly, false); 
	}
	public String getPolygonName(boolean addModified) {
		return getPolygonName(currentPolygon, addModified);
	}
	public boolean isNewPolygon() {
		return polygon.getSavedPoints().isEmpty();
	}
	/**
	 * Builds the display name from the 1-based index. For example, index 2, unsaved and modified,
	 * gives "New Polygon 3 *".
	 */
	private String getPolygonName(int index, boolean addModified) {
		Polygon polygon = polygons.get(index);
		String modified = "";
		if (addModified && polygon.modified) modified = " *";
		String New = "";
		if (polygon.getSavedPoints().isEmpty()) New = "New ";
		return New + "Polygon " + Integer.toString(index + 1) + modified;
	}

	public ArrayList<Polygon> getGamePolygons() {return gamePolygons;}
	
	/**
	 * Builds the game's room list from ROOM-type polygons that the game accepts. It then links
	 * each room to every other room that contains at least one of its places.
	 */
	public void prepareRoomPolygons() {
		CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() start", true);
		gamePolygons.clear();
		for (Polygon polygon : getPolygons()) {
			if (!polygon.getType().contains(Polygon.PolygonType.ROOM)) continue;
			if (!BaseGame.game().isPolygonSatisfying(polygon)) continue;
			gamePolygons.add(polygon);
		}
		
		// All overflow lists are cleared before overflow lists are added to.
		for (Polygon polygon1 : getPolygons()) polygon1.overflowPolygons.clear();
		CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() places", true);
		for (Polygon polygon1 : gamePolygons) {
			for (Polygon polygon2 : gamePolygons) {
				if (polygon1 == polygon2) continue;
				boolean contain = false;
				for (Vertex point : polygon1.getPlaces()) {
					if (polygon2.contains(point.x, point.y)) {
						contain = true;
						break;
					}
				}
				// The link is one-way: polygon1 overflows into polygon2 even if no place of
				// polygon2 lies in polygon1.
				if (contain) polygon1.overflowPolygons.add(polygon2);
			}
		}
		CoreApplication.logMsg("PolygonHelper.prepareRoomPolygons() end", true);
	}
}
