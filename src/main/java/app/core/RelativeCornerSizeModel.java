package app.core;

/**
 * A corner size given as a fraction of the shape's size, e.g. 0.5 for a circle.
 */
public final class RelativeCornerSizeModel {
    public final float percent;

    public RelativeCornerSizeModel(float percent) {
        this.percent = percent;
    }
}
