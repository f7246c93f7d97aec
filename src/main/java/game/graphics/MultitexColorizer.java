package game.graphics;

/**
 * Holds the primary, secondary and tertiary colour of a multi-segment texture; a subclass pushes
 * them into its texture in updateColor, which runs before every render.
 */
public abstract class MultitexColorizer {

    /**
     * All three colours are 0 until setColorTriple runs.
     */
    private int primary;
    private int secondary;
    private int tertiary;

    public abstract void updateColor();

    public int getPrimary() {
        return primary;
    }

    public int getSecondary() {
        return secondary;
    }

    public int getTertiary() {
        return tertiary;
    }

    /**
     * The new colours reach the texture only when updateColor next runs.
     */
    public void setColorTriple(int primary, int secondary, int tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }
}
