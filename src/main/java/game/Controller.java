/*
 * Turns Android multi-touch events into a set of pressed game buttons and a matching bitmask.
 * processTouchOrMove maps each pointer's screen position to 0..1 coordinates inside the arrow
 * rectangle. It marks a pointer with FUNC1 or FUNC2 when it lies in the upper or lower half of the
 * optional fire rectangle, and queues the pointer id in changedPointers when the pointer is new or
 * has moved. After dropping pointers idle for over two seconds, it re-derives the buttons of each
 * queued pointer with the octagon or square layout chosen by the current game type. update then
 * merges the buttons of all live pointers into buttons and bits, and raises the changed flag
 * whenever the mask differs.
 */
package game;

import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Controller {

    /**
     * Bitmask of the pressed buttons, the sum of their Button bits; update and setButtonsFromBits
     * compare against it to decide whether to raise changed.
     */
    private int bits = 0;
    /**
     * Pressed set kept in step with bits; getButtons hands out this same instance, which later
     * updates clear and refill in place.
     */
    private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);

    /**
     * Scratch builder shared by getButtonString and update, so it must only be used while holding
     * this object's lock.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Ids whose buttons need recomputing, filled by getPointer and setPointerPosition and drained
     * by processTouchOrMove; an id can appear more than once, and wherever this class locks it, it
     * does so after taking this object's lock.
     */
    private final ArrayList<Integer> changedPointers = new ArrayList<Integer>();
    /**
     * Scratch set reused by pressButtonFromMatrix for each pointer.
     */
    private final EnumSet<Button> squareControllerButtons = EnumSet.noneOf(Button.class);

    /**
     * Live pointers keyed by MotionEvent pointer id.
     */
    private SparseArray<TouchPointer> pointers = new SparseArray<TouchPointer>();
    /**
     * Raised whenever bits changes; within this class only setChanged can lower it.
     */
    private boolean changed = false;
    /**
     * dx and dy hold the last recalcClientPosition result and are read straight after each call,
     * so the arrow-rectangle call must come after the fire-rectangle check.
     */
    private double dx = 0;
    private double dy = 0;
    /**
     * Scratch list used twice per processTouchOrMove, first for expired ids and then for a
     * snapshot of changedPointers, and cleared after each use.
     */
    private ArrayList<Integer> tmpChangedPointers = new ArrayList<Integer>();
    /**
     * For each button, how many live pointers currently hold it; rebuilt from scratch by update.
     */
    private Map<Button, Integer> buttonTouches = new HashMap<Button, Integer>();
    private EnumSet<Button> pressedButtons = EnumSet.noneOf(Button.class);

    public int getBits() {
        return bits;
    }

    public EnumSet<Button> getButtons() {
        return buttons;
    }

    /**
     * Each constant carries a distinct single bit from 0x1 to 0x200, with NONE at 0, so summing
     * bits equals OR-ing them. angle is in degrees with RIGHT 0, UP 90, LEFT 180 and DOWN -90,
     * center marks the four C variants, and arrow is true for the eight directional constants.
     */
    public enum Button {

        NONE(0, "NONE", "None", false, 0, false),
        LEFT(0x1, "LEFT", "Left", true, 180, false),
        RIGHT(0x2, "RIGHT", "Right", true, 0, false),
        UP(0x4, "UP", "Up", true, 90, false),
        DOWN(0x8, "DOWN", "Down", true, -90, false),
        CLEFT(0x10, "CLEFT", "CenterLeft", true, 180, true),
        CRIGHT(0x20, "CRIGHT", "CenterRight", true, 0, true),
        CUP(0x40, "CUP", "CenterUp", true, 90, true),
        CDOWN(0x80, "CDOWN", "CenterDown", true, -90, true),
        FUNC1(0x100, "FUNC1", "Function1", false, 0, false),
        FUNC2(0x200, "FUNC2", "Function2", false, 0, false);

        private int bit;
        private String id;
        private String name;
        boolean arrow;
        private float angle;
        private boolean center;

        Button(int bit, String id, String name, boolean arrow, float angle, boolean center) {
            this.bit = bit;
            this.id = id;
            this.name = name;
            this.arrow = arrow;
            this.angle = angle;
            this.center = center;
        }

        public int getBit() {
            return this.bit;
        }

        public String toString() {
            return id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isArrow() {
            return arrow;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isCenter() {
            return center;
        }

        public boolean isFunc1() {
            return this == Button.FUNC1;
        }

        public boolean isFunc2() {
            return this == Button.FUNC2;
        }
    }

    /**
     * Clears the mask, the pressed set and all pointers, but leaves the changed flag and any ids
     * already queued in changedPointers as they are.
     */
    public synchronized void reset() {
        bits = 0;
        buttons.clear();
        pointers.clear();
    }

    /**
     * Adds up the bits of the given set, which shadows the field; {LEFT, UP} gives 0x1 + 0x4 =
     * 0x5.
     */
    private synchronized int getButtonBits(EnumSet<Button> buttons) {
        int pom = 0;
        for (Button button : buttons) {
            pom += button.getBit();
        }
        return pom;
    }

    /**
     * Rebuilds the pressed set from a mask, so 0x5 gives {LEFT, UP}. NONE never matches because
     * its bit is 0, and bits above 0x200 select nothing but are still stored in bits. changed is
     * raised only when the mask differs from the stored one.
     */
    public synchronized void setButtonsFromBits(int pom) {
        buttons.clear();
        for (Button button : Button.values()) {
            if ((button.getBit() & pom) > 0) {
                buttons.add(button);
            }
        }
        if (bits != pom) {
            setChanged(true);
            bits = pom;
        }
    }

    /**
     * When dlouhy is false, each constant in declaration order adds one character: the first
     * letter of its id, the lowercase second letter for the C variants, or '-' when absent, so
     * {LEFT, CUP} gives "-L-----u---".
     */
    private synchronized String getButtonString(final EnumSet<Button> buttons, boolean dlouhy) {
        sb.setLength(0);
        boolean prvni = false;
        for (Button button : Button.values()) {
            if (dlouhy) {
                if (prvni) {
                    sb.append("+");
                }
                prvni = true;
                sb.append(button.getName());
            } else {
                if (buttons.contains(button)) {
                    char pom = button.getId().charAt(0);
                    if (pom == 'C') {
                        pom = Character.toLowerCase(button.getId().charAt(1));
                    }
                    sb.append(pom);
                } else {
                    sb.append("-");
                }
            }
        }
        if (buttons.isEmpty()) {
            if (dlouhy) {
                sb.append("None");
            }
        }
        return sb.toString();
    }

    /**
     * Splits the unit square along its two diagonals, with y growing downward as on screen. x+y<1
     * together with y<x selects the top triangle (UP), only x+y<1 the left one, only y<x the right
     * one, and neither the bottom one; center picks the C variant. A point exactly on a diagonal
     * fails that test. Example (0.9, 0.5): 1.4 is not below 1 but 0.5<0.9, so RIGHT.
     */
    private Button getButtonFromTriangles(double dx, double dy, boolean center) {
        boolean leftTriangle = dx + dy < 1;
        boolean rightTriangle = dy - dx < 0;

        Button result;
        if (leftTriangle && rightTriangle) {
            if (center) {
                result = Button.CUP;
            } else {
                result = Button.UP;
            }
        } else if (leftTriangle && !rightTriangle) {
            if (center) {
                result = Button.CLEFT;
            } else {
                result = Button.LEFT;
            }
        } else if (!leftTriangle && rightTriangle) {
            if (center) {
                result = Button.CRIGHT;
            } else {
                result = Button.RIGHT;
            }
        } else {
            if (center) {
                result = Button.CDOWN;
            } else {
                result = Button.DOWN;
            }
        }
        return result;
    }

    /**
     * Same test without the centre variants.
     */
    public Button getButtonFromTriangles(double dx, double dy) {
        return getButtonFromTriangles(dx, dy, false);
    }

    /**
     * Replaces the pointer's buttons with the single direction under it and recomputes the
     * aggregate through setPointerButton.
     */
    private void pressButtonFromTriangles(int pointerIndex) {
        TouchPointer touch = getPointer(pointerIndex);
        Button button = getButtonFromTriangles(touch.x, touch.y);
        setPointerButton(pointerIndex, button);
    }

    // Octagon
    private void pressButtonFromOctagon(int pointerIndex) {
        TouchPointer touch = getPointer(pointerIndex);
        touch.clearButtons();
        // Refreshing the timestamp keeps the pointer clear of the two-second expiry.
        touch.timestamp = System.currentTimeMillis();
        // A touch in the fire area presses only its function button.
        if (touch.getFunc() != Button.NONE) {
            touch.setButton(touch.getFunc());
            update();
        } else {
            // Each triangle test runs with one coordinate pulled 20% toward the centre, so near a
            // corner the two tests disagree and two buttons are pressed, giving eight sectors.
            // Example (0.9, 0.1): xi=0.82 gives UP and yi=0.18 gives RIGHT, so both are pressed;
            // at (0.9, 0.5) both tests give RIGHT.
            double xi = 0.5 + (touch.x - 0.5) * 0.8;
            double yi = 0.5 + (touch.y - 0.5) * 0.8;
            Button buttonH = getButtonFromTriangles(xi, touch.y);
            Button buttonV = getButtonFromTriangles(touch.x, yi);
            touch.setButton(buttonH);
            touch.setButton(buttonV);
            update();
        }
    }

    // square controller
    private void pressButtonFromMatrix(int pointerIndex) {
        TouchPointer touch = getPointer(pointerIndex);
        touch.clearButtons();
        touch.timestamp = System.currentTimeMillis();
        if (touch.getFunc() != Button.NONE) {
            touch.setButton(touch.getFunc());
            update();
        } else {
            double x = touch.x;
            double y = touch.y;
            // Points closer than 0.25 to the centre get the C variants. Elsewhere the bands
            // x≤0.25, x≥0.75, y≤0.25 and y≥0.75 select LEFT, RIGHT, UP and DOWN, so a corner such
            // as (0.1, 0.1) presses LEFT and UP.
            double th1 = 0.25;
            double th2 = 0.75;

            squareControllerButtons.clear();
            if (Math.sqrt((x - .5) * (x - .5) + (y - .5) * (y - .5)) < th1) {
                if (0.0 <= x && x <= th1) {
                    squareControllerButtons.add(Button.CLEFT);
                }
                if (th2 <= x && x <= 1.0) {
                    squareControllerButtons.add(Button.CRIGHT);
                }
                if (0.0 <= y && y <= th1) {
                    squareControllerButtons.add(Button.CUP);
                }
                if (th2 <= y && y <= 1.0) {
                    squareControllerButtons.add(Button.CDOWN);
                }
                if (squareControllerButtons.isEmpty()) {
                    // Example (0.6, 0.5) lies 0.1 from the centre and gives CRIGHT.
                    squareControllerButtons.add(getButtonFromTriangles(x, y, true));
                }
            } else {
                if (0.0 <= x && x <= th1) {
                    squareControllerButtons.add(Button.LEFT);
                }
                if (th2 <= x && x <= 1.0) {
                    squareControllerButtons.add(Button.RIGHT);
                }
                if (0.0 <= y && y <= th1) {
                    squareControllerButtons.add(Button.UP);
                }
                if (th2 <= y && y <= 1.0) {
                    squareControllerButtons.add(Button.DOWN);
                }
                // When no band matches, the triangle test picks one button: (0.3, 0.3) lies about
                // 0.28 from the centre, hits no band and gives LEFT. Coordinates outside 0..1,
                // which move events can deliver, also match no band and end up here.
                if (squareControllerButtons.isEmpty()) {
                    squareControllerButtons.add(getButtonFromTriangles(x, y, false));
                }
            }
            for (Button button : squareControllerButtons) {
                touch.setButton(button);
            }
            update();
        }
    }

    // -------------------------------------------------------------------------------------------------------- //
    // Touch control
    // -------------------------------------------------------------------------------------------------------- //

    SparseArray<Controller.TouchPointer> getPointers() {
        // Returns the live pointer array itself, which the other methods change while holding this
        // object's lock.
        return pointers;
    }

    /**
     * Per-pointer state: arrow-area position, raw event coordinates, the function button from the
     * fire area, the buttons it currently holds, and the time in milliseconds it was last touched,
     * which drives the two-second expiry.
     */
    public static class TouchPointer {
        private double x = 0; // joystick normalized position x (0..1)
        private double y = 0; // joystick normalized position y (0..1)
        private float eventX = 0;
        private float eventY = 0;
        private Button func = Button.NONE;
        private EnumSet<Button> buttons = EnumSet.noneOf(Button.class);
        long timestamp = 0;

        TouchPointer() { }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public float getEventX() {
            return eventX;
        }

        public float getEventY() {
            return eventY;
        }

        public Button getFunc() {
            return func;
        }

        public void setFunc(Button func) {
            this.func = func;
        }

        /**
         * Returns true only when any of the four values differs; that result decides whether the
         * pointer is queued for recomputing.
         */
        public boolean setPosition(double x, double y, float eventX, float eventY) {
            if (this.x != x || this.y != y || this.eventX != eventX || this.eventY != eventY) {
                this.x = x;
                this.y = y;
                this.eventX = eventX;
                this.eventY = eventY;
                return true;
            }
            else return false;
        }

        private void clearButtons() {
            buttons.clear();
        }
        void setButton(Button button) {
            buttons.add(button);
        }
    }

    /**
     * Creates the pointer on first use and queues its id. When the new pointer is the second one,
     * the id of the pointer already present is queued too, so both get recomputed.
     */
    private synchronized TouchPointer getPointer(int id) {
        TouchPointer pointer = pointers.get(id);
        synchronized (changedPointers) {
            if (pointer == null) {
                if (pointers.size() == 1) {
                    changedPointers.add(Integer.valueOf(pointers.keyAt(0)));
                }
                pointer = new TouchPointer();
                pointers.put(id, pointer);
                changedPointers.add(id);
            }
            return pointer;
        }
    }

    /**
     * Refreshes the timestamp and function button on every call, even when the position is
     * unchanged, but queues the id only on movement.
     */
    private synchronized void setPointerPosition(int id, double xi, double yi, float eventX, float eventY, Button func) {
        TouchPointer pointer = getPointer(id);
        pointer.timestamp = System.currentTimeMillis();
        pointer.setFunc(func);
        boolean positionChanged = pointer.setPosition(xi, yi, eventX, eventY);
        if (positionChanged) {
            synchronized (changedPointers) {
                changedPointers.add(id);
            }
        }
    }

    /**
     * Dropping the pointer and then running update releases any button no other pointer still
     * holds.
     */
    public synchronized void releasePointer(int id) {
        pointers.remove(id);
        update();
    }

    /**
     * NONE is ignored and leaves the pointer's previous buttons in place; any other button
     * replaces them all.
     */
    public synchronized void setPointerButton(int id, Button button) {
        if (button == Button.NONE) {
            return;
        }
        TouchPointer pointer = getPointer(id);
        pointer.timestamp = System.currentTimeMillis();
        pointer.clearButtons();
        pointer.setButton(button);
        update();
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Expresses the event point as a fraction of the rectangle, 0..1 inside it: left 100, width
     * 200 and eventX 150 give dx 0.25. Not synchronized; a zero-width or zero-height rectangle
     * yields infinity or NaN rather than an exception.
     */
    public void recalcClientPosition(RectF rect, double eventX, double eventY) {
        dx = (eventX - rect.left)/rect.width();
        dy = (eventY - rect.top)/rect.height();
    }

    public float getDx() {
        return (float) dx;
    }

    public float getDy() {
        return (float) dy;
    }

    public synchronized void processTouchOrMove(MotionEvent event, RectF arrowRect, RectF fireRect) {
        // Down, up and other non-move actions handle only the pointer that triggered them, while
        // moves handle every pointer. An up action is recorded like a down, and the pointer stays
        // until releasePointer or the expiry removes it. arrowRect must not be null; fireRect may
        // be.
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            int pointerIndex = event.getActionIndex();
            int id = event.getPointerId(pointerIndex);
            float eventX = event.getX(pointerIndex);
            float eventY = event.getY(pointerIndex);
            Button buttonFire;
            Button buttonFunc = Button.NONE;

            if (fireRect != null) {
                recalcClientPosition(fireRect, eventX, eventY);

                // Inside the fire rectangle, dy up to 0.5 means FUNC1 and anything lower means
                // FUNC2; with top 0 and height 100, an event at y 50 gives exactly 0.5 and so
                // FUNC1.
                if (0 <= dx && dx <= 1 && 0 <= dy && dy <= 1) {
                    buttonFire = Button.NONE;
                    if (dy <= 0.5) {
                        buttonFire = Button.FUNC1;
                    } else {
                        buttonFire = Button.FUNC2;
                    }
                    buttonFunc = buttonFire;
                }
            }


            // Overwrites dx and dy, so the stored position is always relative to the arrow
            // rectangle, even for fire touches.
            recalcClientPosition(arrowRect, eventX, eventY);
            setPointerPosition(id, dx, dy, eventX, eventY, buttonFunc);
            // A touch outside both the arrow and fire areas is still recorded above, but it skips
            // the expiry and recompute steps for this event.
            if (buttonFunc == Button.NONE && (dx < 0 || dx > 1 || dy < 0 || dy > 1)) {
                return;
            }
        } else {
            // Moves have no early return, so pointers outside both areas are still recorded and
            // queued.
            int pointerCount = event.getPointerCount();

            for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                int id = event.getPointerId(pointerIndex);
                float eventX = event.getX(pointerIndex);
                float eventY = event.getY(pointerIndex);
                Button buttonFire;
                Button buttonFunc = Button.NONE;

                if (fireRect != null) {
                    recalcClientPosition(fireRect, eventX, eventY);

                    if (0 <= dx && dx <= 1 && 0 <= dy && dy <= 1) {
                        buttonFire = Button.NONE;
                        if (dy <= 0.5) {
                            buttonFire = Button.FUNC1;
                        } else {
                            buttonFire = Button.FUNC2;
                        }
                        buttonFunc = buttonFire;
                    }
                }


                recalcClientPosition(arrowRect, eventX, eventY);
                setPointerPosition(id, dx, dy, eventX, eventY, buttonFunc);
            }
        }

        // drop pointers not updated for more than two seconds
        for(int i = 0; i < pointers.size(); i++){
            Controller.TouchPointer touchP = pointers.valueAt(i);
            if (touchP.timestamp+2000 < System.currentTimeMillis()) {
                tmpChangedPointers.add(pointers.keyAt(i));
            }
        }

        // i is an Integer, so ArrayList.remove(Object) removes the id by value; changing it to an
        // int would remove by index instead.
        for (Integer i : tmpChangedPointers) {
            pointers.remove(i);
            changedPointers.remove(i);
        }
        tmpChangedPointers.clear();

        // Copies and empties the queue under its lock, then recomputes from the copy.
        synchronized (changedPointers) {
            tmpChangedPointers.addAll(changedPointers);
            changedPointers.clear();
        }
        // NEON and BERLIN use the octagon layout and SEATTLE the square one; any other game type
        // leaves the queued pointers' buttons untouched. Each check compares the same single
        // field, so at most one branch runs.
        for (Integer i : tmpChangedPointers) {
            if (CoreGame.isNeon()) {
                pressButtonFromOctagon(i);
            }
            if (CoreGame.isSeattle()) {
                pressButtonFromMatrix(i);
            }
            if (CoreGame.isBerlin()) {
                pressButtonFromOctagon(i);
            }
        }
        tmpChangedPointers.clear();
    }

    /**
     * Counts how many pointers hold each button, so a button stays pressed while any pointer holds
     * it, then rebuilds buttons and bits from those counts.
     */
    private void update() {
        synchronized (this) {
            buttonTouches.clear();
            for (int i = 0; i < pointers.size(); i++) {
                Controller.TouchPointer pointer = pointers.valueAt(i);
                for (Controller.Button button : pointer.buttons) {
                    Integer counts = 0;
                    if (buttonTouches.containsKey(button)) {
                        counts = buttonTouches.get(button);
                    }
                    counts += 1;
                    buttonTouches.put(button, counts);
                }
            }

            pressedButtons.clear();
            sb.setLength(0);
            for (Controller.Button button : Controller.Button.values()) {
                // NONE is skipped, so it never enters the pressed set.
                if (button == Controller.Button.NONE) {
                    continue;
                }
                int counts = 0;
                if (buttonTouches.containsKey(button)) {
                    counts = buttonTouches.get(button);
                }
                char pom = button.getId().charAt(0);
                if (pom == 'C') {
                    pom = Character.toLowerCase(button.getId().charAt(1));
                }
                sb.append(pom + counts);
                if (counts > 0) {
                    pressedButtons.add(button);
                }
            }
            buttons.clear();
            buttons.addAll(pressedButtons);
            // Example: one pointer holding LEFT and UP plus one holding FUNC1 gives 0x1 + 0x4 +
            // 0x100 = 0x105; changed is raised only if that differs from the previous mask.
            int pom = getButtonBits(buttons);
            if (bits != pom) {
                setChanged(true);
                bits = pom;
            }

        }
    }

}
