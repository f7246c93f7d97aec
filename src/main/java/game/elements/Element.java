/*
 * Runs a scene element through a five-phase lifecycle. gameStep dispatches on the current State.
 * INIT moves to ENTERING. ENTERING counts the fade timer down while raising fadeAlpha from 0 to 1,
 * then switches to OPERATING. LEAVING counts down while lowering fadeAlpha and switches to DONE,
 * and DONE detaches the element from its container and its parent. elementEnter and elementLeave
 * load the fade timer and set the phase together, so the timer is ready before the matching fade
 * step runs. Subclasses extend the element through gameStepOperate, render, onAdd, onRemove,
 * addChild and removeChild, which all do nothing here.
 */
package game.elements;

import game.BaseGame;
import game.GameController;

public class Element {

    // ---------------------------------------------------------------------------------------------
    public enum State {
        /**
         * Each constant carries an int code equal to its declaration position, used by getValue
         * and fromInt.
         */
        INIT(0, "INIT"),
        ENTERING(1, "ENTERING"),
        OPERATING(2, "OPERATING"),
        LEAVING(3, "LEAVING"),


        DONE(4, "DONE"),
        ;

        private int value;
        private String name;

        // ----------------------------------------
        State(final int val, final String n) {
            value = val;
            name = n;
        }

        // ----------------------------------------
        public int getValue() {
            return value;
        }

        // ----------------------------------------
        @Override
        public String toString() {
            return name;
        }

        // ----------------------------------------
        public static State fromInt(final int s) {
            for (State e : State.values()) {
                if (e.getValue() == s) return e;
            }
            // Returns null when no constant carries the code, for example fromInt(7), so callers
            // must check before using the result as a state.
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private int no = 0;
    /**
     * zOrder is the order in effect; newzOrder is only staged and takes effect when useNewzOrder
     * copies it over.
     */
    private int zOrder = 0;
    private int newzOrder = 0;
    /**
     * fadeAlpha is rewritten on every fade step, while alpha is a separate value that fading
     * leaves alone.
     */
    private float fadeAlpha = 0f;
    private float alpha = 1f;
    private Element parent = null;
    private ElementSet elementContainer = null;
    private State elementState = State.INIT;
    /**
     * fadeCounter is the fade time still left and fadeCounterStart the full interval; their ratio
     * gives fadeAlpha.
     */
    private double fadeCounter = 0;
    private double fadeCounterStart = 0;
    private String name = "element";

    // ---------------------------------------------------------------------------------------------
    public Element() {
        // Every instance takes its number from GameController when it is built, and getName
        // appends that number.
        setNo(GameController.getNewElementNo());
    }

    // ---------------------------------------------------------------------------------------------
    public String getName() {
        // With the default name and number 12 this gives "element12"; a null name gives just "12".
        return (name == null) ? Integer.toString(no) : name + no;
    }

    // ---------------------------------------------------------------------------------------------
    public void setName(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------------------------------------
    public int getNo() {
        return no;
    }

    // ---------------------------------------------------------------------------------------------
    public void setNo(int no) {
        this.no = no;
    }

    // ---------------------------------------------------------------------------------------------
    public int getzOrder() {
        return zOrder;
    }

    // ---------------------------------------------------------------------------------------------
    public void setzOrder(final int aZOrder) {
        zOrder = aZOrder;
    }

    // ---------------------------------------------------------------------------------------------
    public void setNewzOrder(int newzOrder) {
        this.newzOrder = newzOrder;
    }

    // ---------------------------------------------------------------------------------------------
    public void useNewzOrder() {
        zOrder = newzOrder;
    }

    // ---------------------------------------------------------------------------------------------
    public float getFadeAlpha() {
        return fadeAlpha;
    }

    // ---------------------------------------------------------------------------------------------
    public void setFadeAlpha(float fadeAlpha) {
        this.fadeAlpha = fadeAlpha;
    }

    // ---------------------------------------------------------------------------------------------
    public float getAlpha() {
        return alpha;
    }

    // ---------------------------------------------------------------------------------------------
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    // ---------------------------------------------------------------------------------------------
    public Element getParent() {
        return parent;
    }

    // ---------------------------------------------------------------------------------------------
    public void setParent(Element parent) {
        this.parent = parent;
    }

    // ---------------------------------------------------------------------------------------------
    public void addChild(Element el) {
        // to be implemented by subclasses
    }

    // ---------------------------------------------------------------------------------------------
    public void removeChild(Element el) {
        // to be implemented by subclasses
    }

    // ---------------------------------------------------------------------------------------------
    public void setElementContainer(ElementSet elementContainer) {
        this.elementContainer = elementContainer;
    }

    // ---------------------------------------------------------------------------------------------
    public void onAdd() {
        // Nothing to do by default
    }

    // ---------------------------------------------------------------------------------------------
    public void onRemove() {
        // Nothing to do by default
    }

    // ---------------------------------------------------------------------------------------------
    public State getElementState() {
        return elementState;
    }

    // ---------------------------------------------------------------------------------------------
    public void setElementState(final State state) {
        this.elementState = state;
    }

    // ---------------------------------------------------------------------------------------------
    public void setFadeInterval(double fadeCounter) {
        this.fadeCounter = fadeCounter;
        // Keeps the starting value so the fade steps can compute the fraction of time that is
        // left.
        this.fadeCounterStart = fadeCounter;
    }

    // ---------------------------------------------------------------------------------------------
    public void elementEnter(double fadeInterval) {
        setFadeInterval(fadeInterval);
        setElementState(State.ENTERING);
    }

    // ---------------------------------------------------------------------------------------------
    public void elementLeave(double fadeInterval) {
        setFadeInterval(fadeInterval);
        setElementState(State.LEAVING);
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStepInitialize() {
        // The first gameStep only switches the phase, so the fade-in starts on the following step.
        setElementState(State.ENTERING);
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStepFadeIn(double dt) {
        // On expiry the counter is clamped to 0 and the phase switches to OPERATING in that same
        // step.
        if (fadeCounter >= 0) {
            fadeCounter -= dt;
            if (fadeCounter <= 0) {
                fadeCounter = 0;
                setElementState(State.OPERATING);
            }
        }
        // Example: with an interval of 4.0 and 1.0 elapsed, the counter is 3.0 and alpha is 1 -
        // 3/4 = 0.25. A zero interval gives full alpha at once and goes to OPERATING on the first
        // step.
        fadeAlpha = fadeCounterStart > 0 ? (float) (1 - fadeCounter / fadeCounterStart) : 1f;
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStepOperate(double dt) {
        // nothing to do by default
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStepFadeOut(double dt) {
        // The fade-out freezes while the game is paused, unlike the fade-in, which keeps counting.
        if (BaseGame.state().isGamePaused()) {
            return;
        }
        if (fadeCounter >= 0) {
            fadeCounter -= dt;
            if (fadeCounter <= 0) {
                fadeCounter = 0;
                setElementState(State.DONE);
            }
        }
        // Mirrors the fade-in: with an interval of 4.0 and 1.0 left, alpha is 0.25. A zero
        // interval gives 0.
        fadeAlpha = fadeCounterStart > 0 ? (float) (fadeCounter / fadeCounterStart) : 0f;
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStepDone() {
        // elementState stays DONE, so this detach runs again on every later gameStep that reaches
        // the element.
        if (elementContainer != null) {
            elementContainer.remove(this);
        }
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void gameStep(double dt) {
        // A switch on a null elementState throws NullPointerException, so a null result from
        // fromInt must not be passed to setElementState.
        switch (elementState) {

            case INIT:
                gameStepInitialize();
                break;

            case ENTERING:
                gameStepFadeIn(dt);
                break;

            case OPERATING:
                gameStepOperate(dt);
                break;

            case LEAVING:
                gameStepFadeOut(dt);
                break;

            case DONE:
                gameStepDone();
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void render() {
        // Nothing to do by default in this base element
    }
}
