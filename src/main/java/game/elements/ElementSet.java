package game.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Named container of scene elements, kept in ascending zOrder (drawn back to front; equal zOrders
 * keep their insertion order). The element list is also the lock: the renderer iterates it under
 * that lock on the GL thread, while adds and removes come from the GL and the UI thread.
 */
public class ElementSet {

    private final String name;
    private final List<Element> elements = new ArrayList<>();
    // copy of the elements stepped in one gameStep, reused to spare garbage every frame
    private final List<Element> stepElements = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------
    public ElementSet(String name) {
        this.name = name;
    }

    // ---------------------------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------------------------------------
    public List<Element> getElements() {
        // This is the live list, so callers must hold its lock while iterating it.
        return elements;
    }

    // ---------------------------------------------------------------------------------------------
    public void add(Element e) {
        e.setElementContainer(this);
        synchronized (elements) {
            // an element added again (the demo's tinted background at every intro countdown)
            // stays in the set once
            if (!elements.contains(e)) {
                insert(e);
            }
        }
        // Runs outside the lock, and it also runs for an element that was already in the set.
        e.onAdd();
    }

    // ---------------------------------------------------------------------------------------------
    public void remove(Element e) {
        boolean removed;
        synchronized (elements) {
            // Removing an element that is not in the set does nothing, and onRemove is not called.
            removed = elements.remove(e);
        }
        // onRemove runs outside the lock: it may add the element again (SeattlePlayer respawn) or
        // take other locks (GameController.removeRenderingElement).
        if (removed) {
            e.onRemove();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public boolean contains(Element e) {
        synchronized (elements) {
            return elements.contains(e);
        }
    }

    /**
     * Drops every element without onRemove: a player in its reincarnation phase would add itself
     * back from onRemove.
     */
    public void clear() {
        synchronized (elements) {
            elements.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void reorder(Element e, int newzOrder) {
        synchronized (elements) {
            // The zOrder is changed while the element is out of the list, so insert places it by
            // the new value. An element that is not in the set only gets the new zOrder.
            boolean present = elements.remove(e);
            e.setNewzOrder(newzOrder);
            e.useNewzOrder();
            if (present) {
                insert(e);
            }
        }
    }

    /**
     * Steps a copy of the elements, so an element may remove itself or others, or be added again,
     * during the step. An element removed by an earlier one may still get this step.
     */
    public void gameStep(double dt) {
        synchronized (elements) {
            // The lock is held only while copying, so adds and removes from other threads are not
            // blocked for the whole step.
            stepElements.addAll(elements);
        }
        try {
            for (Element e : stepElements) {
                e.gameStep(dt);
            }
        } finally {
            // Cleared even when a step throws, so the next gameStep does not step stale elements.
            stepElements.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void insert(Element e) {
        // After the last element whose zOrder is not greater; most adds land at the end.
        int i = elements.size();
        // Comparing with "greater" keeps equal zOrders in insertion order. Example: with zOrders
        // 1, 2, 2, 5, a new 2 goes in at index 3, before the 5.
        while (i > 0 && elements.get(i - 1).getzOrder() > e.getzOrder()) {
            i--;
        }
        elements.add(i, e);
    }
}
