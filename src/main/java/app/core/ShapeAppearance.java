/*
 * Four corner-size references that ShapeAppearanceBuilder fills and toBuilder hands back out;
 * neither direction copies a RelativeCornerSizeModel.
 */
package app.core;

/**
 * Corner sizes of a shape; toBuilder() starts a changed copy.
 */
public final class ShapeAppearance {
    public RelativeCornerSizeModel topLeftCornerSize;
    public RelativeCornerSizeModel topRightCornerSize;
    public RelativeCornerSizeModel bottomRightCornerSize;
    public RelativeCornerSizeModel bottomLeftCornerSize;

    /**
     * Fields start null, as in ShapeBackgroundDrawable.State's default instance, and nulls pass to
     * the builder unchanged.
     */
    public ShapeAppearanceBuilder toBuilder() {
        ShapeAppearanceBuilder builder = new ShapeAppearanceBuilder();
        builder.topLeftCornerSize = topLeftCornerSize;
        builder.topRightCornerSize = topRightCornerSize;
        builder.bottomRightCornerSize = bottomRightCornerSize;
        builder.bottomLeftCornerSize = bottomLeftCornerSize;
        return builder;
    }
}
