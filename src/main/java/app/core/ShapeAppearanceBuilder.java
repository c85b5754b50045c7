/*
 * Mutable staging for ShapeAppearance: set any of the four corner fields, then build() copies them
 * into a new instance.
 */
package app.core;

/**
 * Builds a ShapeAppearance from four corner sizes.
 */
public final class ShapeAppearanceBuilder {
    public RelativeCornerSizeModel topLeftCornerSize;
    public RelativeCornerSizeModel topRightCornerSize;
    public RelativeCornerSizeModel bottomRightCornerSize;
    public RelativeCornerSizeModel bottomLeftCornerSize;

    /**
     * Each call returns a new ShapeAppearance; corners are shared by reference, and since percent
     * is final they cannot change under it.
     */
    public ShapeAppearance build() {
        ShapeAppearance shapeAppearance = new ShapeAppearance();
        shapeAppearance.topLeftCornerSize = topLeftCornerSize;
        shapeAppearance.topRightCornerSize = topRightCornerSize;
        shapeAppearance.bottomRightCornerSize = bottomRightCornerSize;
        shapeAppearance.bottomLeftCornerSize = bottomLeftCornerSize;
        return shapeAppearance;
    }
}
