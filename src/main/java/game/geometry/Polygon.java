/*
 * Keeps an editable polygon outline as a list of vertices, together with a set of type flags and a
 * list of interior "places". Point and place lists are saved and loaded as semicolon-separated
 * coordinate strings, and the type set is saved and loaded as a sum of bit values. triangulate()
 * rebuilds the Triangulation and Mesh from the current points, and contains(), fillPolygon() and
 * place generation all use that last-built mesh. Places are built lazily on the first getPlaces()
 * call unless they were loaded. The modified flag records edits made since the last
 * setupFromString() or save().
 */
package game.geometry;

import android.graphics.RectF;

import display.gl.GLLine;

import game.GameHelper;

import java.util.ArrayList;
import java.util.EnumSet;

public class Polygon {

    private EnumSet<PolygonType> type = EnumSet.noneOf(PolygonType.class);

    public enum PolygonType {

        ROOM(1, "ROOM", "Room"),
        LIGHTNING(2, "LIGHTNING", "Lightning");

        private String id;
        private String name;
        private int value;

        PolygonType(int value, String id, String name) {
            this.value = value;
            this.id = id;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            return id;
        }

        public String getName() {
            return name;
        }

    }

    private GLLine glLine = new GLLine();
    private ArrayList<Vertex> points = new ArrayList<>();

    /**
     * Set true by point edits and setTypeFromBits, and cleared by setupFromString and save.
     */
    boolean modified = false;
    public int id = -1;

    private Triangulation triangulation = null;
    private Mesh mesh = null;

    private String savedPoints = "";
    private String savedPlaces = "";
    private int savedType = 0;

    private ArrayList<Vertex> places = new ArrayList<>();
    private boolean placesGenerated = false;

    ArrayList<Polygon> overflowPolygons = new ArrayList<>();

    /**
     * Triangulates the empty point list so the triangulation and mesh are non-null from the start.
     */
    Polygon() {
        glLine.setPosition(0, 0);
        glLine.setScale(1, 1);
        triangulate();
    }

    Polygon(String polyPoints, String polyPlaces, int polyType) {
        this();
        setupFromString(polyPoints, polyPlaces, polyType);
    }

    public EnumSet<PolygonType> getType() {
        return type;
    }

    public void setType(PolygonType type) {
        this.type.add(type);
    }

    public void unsetType(PolygonType type) {
        this.type.remove(type);
    }

    /**
     * Each enum value is a distinct bit, so the sum equals a bitwise OR: ROOM plus LIGHTNING gives
     * 1 + 2 = 3.
     */
    public synchronized int getTypeBits() {
        int sum = 0;
        for (PolygonType type : type)
            sum += type.getValue();
        return sum;
    }

    /**
     * Rebuilds the set from a bit sum: 3 selects both types, 2 selects only LIGHTNING, and bits
     * matching no type are ignored.
     */
    synchronized void setTypeFromBits(int sum) {
        type.clear();
        for (PolygonType polyType : PolygonType.values()) {
            if ((polyType.getValue() & sum) > 0)
                type.add(polyType);
        }
        modified = true;
    }

    /**
     * Joins display names with "+" in enum declaration order, because EnumSet iterates that way,
     * for example "Room+Lightning". An empty set gives "None".
     */
    synchronized String getTypeString() {
        String text = "";
        boolean separator = false;
        for (PolygonType type : type) {
            if (separator)
                text = text.concat("+");
            separator = true;
            text = text.concat(type.getName());
        }
        if (type.toArray().length == 0)
            text = text.concat("None");
        return text;
    }

    synchronized void setupFromString(String polyPoints, String polyPlaces, int polyType) {

        savedPoints = polyPoints;
        pointsFromString(polyPoints);
        // Points are parsed before triangulating so the mesh reflects them, and triangulate()
        // clears placesGenerated, so places must be loaded after it or they would be regenerated.
        triangulate();

        savedPlaces = polyPlaces;
        placesFromString(polyPlaces);

        savedType = polyType;
        setTypeFromBits(polyType);

        // Reset last because setTypeFromBits just set it to true.
        modified = false;
    }

    public synchronized Triangulation getTriangulation() {
        return triangulation;
    }

    public synchronized void triangulate() {
        triangulation = new Triangulation(this);
        mesh = new Mesh(points);
        placesGenerated = false;
        triangulation.insidePolygon(23);
    }

    synchronized ArrayList<Vertex> getPoints() {
        return points;
    }

    synchronized String getSavedPoints() {
        return savedPoints;
    }

    synchronized String getSavedPlaces() {
        return savedPlaces;
    }

    int getSavedType() {
        return savedType;
    }

    /**
     * Writes "x1;y1;x2;y2" using Java's double formatting, and an empty list yields an empty
     * string.
     */
    private String getString(ArrayList<Vertex> points) {
        StringBuilder sb = new StringBuilder();
        boolean separator = false;
        for (Vertex point : points) {
            if (separator)
                sb.append(";");
            sb.append(point.x);
            sb.append(";");
            sb.append(point.y);
            separator = true;
        }
        return sb.toString();
    }

    /**
     * Values are read in x,y pairs, so a trailing unpaired value is dropped. An unparsable value
     * stops parsing but keeps the pairs read before it, and an empty string leaves the list empty.
     */
    private void fromString(ArrayList<Vertex> points, String pointString) {
        points.clear();
        if (pointString.isEmpty())
            return;
        String[] numbers = pointString.split(";");
        try {
            boolean firstCoord = true;
            double x = 0;
            for (String number : numbers) {
                if (firstCoord)
                    x = Double.parseDouble(number);
                else {
                    double y = Double.parseDouble(number);
                    Vertex point = new Vertex(x, y);
                    points.add(point);
                }
                firstCoord = !firstCoord;
            }
        } catch (NumberFormatException ignored) {}
    }

    public synchronized String getPointsString() {
        return getString(points);
    }

    public synchronized String getPlacesString() {
        return getString(places);
    }

    private synchronized void pointsFromString(String pointString) {
        fromString(points, pointString);
    }

    private synchronized void placesFromString(String pointString) {
        // "none" marks places as not generated, so getPlaces() will compute them. Any other
        // string, including an empty one, counts as generated.
        if (pointString.equals("none")) {
            places.clear();
            placesGenerated = false;
        }
        else {
            fromString(places, pointString);
            placesGenerated = true;
        }
    }

    /**
     * Draws parallel scan lines every 17 units across the game area. vertical sweeps x and draws
     * segments along y; otherwise it sweeps y. Consecutive intersection values are paired as start
     * and end, and a final unpaired value is left undrawn.
     */
    synchronized void fillPolygon(boolean vertical) {
        if (points.size() < 3)
            return;
        glLine.setColor(0x40ffffff);
        int maxSize;
        if (vertical)
            maxSize = GameHelper.GAME_WIDTH;
        else
            maxSize = GameHelper.GAME_HEIGHT;
        for (int firstCoord = 0; firstCoord <= maxSize; firstCoord += 17) {
            ArrayList<Double> listSecondCoord = mesh.getAxisIntersections(firstCoord, vertical);
            if (listSecondCoord == null)
                continue;
            boolean even = true;
            double secondCoord0 = 0;
            for (double secondCoord : listSecondCoord) {
                if (even)
                    secondCoord0 = secondCoord;
                else {
                    if (vertical)
                        glLine.setVertices(firstCoord, secondCoord0, firstCoord, secondCoord);
                    else
                        glLine.setVertices(secondCoord0, firstCoord, secondCoord, firstCoord);
                    glLine.render();
                }
                even = !even;
            }
        }
    }

    synchronized void save() {
        savedPoints = getString(points);
        // getPlaces() may generate places first, so the saved string holds the generated list.
        savedPlaces = getString(getPlaces());
        savedType = getTypeBits();
        modified = false;
    }

    /**
     * The position follows ArrayList.add rules, so a value outside 0..size throws. The mesh is not
     * rebuilt until triangulate() is called.
     */
    synchronized void addPoint(int position, double x, double y) {
        Vertex point = new Vertex(x, y);
        points.add(position, point);
        modified = true;
    }

    synchronized void removePoint(int position) {
        // An out-of-range index is ignored here, unlike in addPoint and movePoint.
        if (position < 0 || position >= points.size())
            return;
        points.remove(position);
        modified = true;
    }

    synchronized void movePoint(int index, double x, double y) {
        Vertex point = points.get(index);
        // Setting the same coordinates leaves modified unchanged.
        if (point.x == x && point.y == y)
            return;
        point.x = x;
        point.y = y;
        modified = true;
    }

    public synchronized ArrayList<Vertex> getPlaces() {
        if (!placesGenerated) {
            // The flag is set before generating, so an outline with fewer than 3 points yields an
            // empty list that is not rebuilt until triangulate() or a "none" load.
            placesGenerated = true;
            generatePlaces();
        }
        return places;
    }

    public synchronized ArrayList<Polygon> getOverflowPolygons() {
        return overflowPolygons;
    }

    synchronized boolean contains(double x, double y) {
        return mesh.contains(x, y);
    }

    /**
     * Samples a grid with spacing 51 (3 × 17) and keeps a point only if it and its eight
     * neighbours at offset 17 all lie inside the mesh. For example, (51, 51) needs every point
     * from 34 to 68 on both axes to be inside.
     */
    private synchronized void generatePlaces() {
        places.clear();
        if (points.size() < 3)
            return;
        int step = 17;
        for (int y = 0; y <= GameHelper.GAME_HEIGHT; y += step * 3)
            for (int x = 0; x <= GameHelper.GAME_WIDTH; x += step * 3) {
                boolean contains = contains(x, y);
                contains &= contains(x - step, y - step);
                contains &= contains(x - step, y);
                contains &= contains(x - step, y + step);
                contains &= contains(x, y - step);
                contains &= contains(x, y + step);
                contains &= contains(x + step, y - step);
                contains &= contains(x + step, y);
                contains &= contains(x + step, y + step);
                if (contains)
                    places.add(new Vertex(x, y));
            }
    }

    public RectF getBoundingBox() {
        return mesh.getBoundingBox();
    }

}
