package app.core;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

/**
 * Background drawable filled with one colour, keeping the ShapeAppearance of its state.
 */
public class ShapeBackgroundDrawable extends GradientDrawable {
    public final State drawableState = new State();

    public void setShapeAppearanceModel(ShapeAppearance shapeAppearance) {
        drawableState.shapeAppearanceModel = shapeAppearance;
    }

    public void setFillColor(ColorStateList fillColor) {
        setColor(fillColor);
    }

    /** The drawable's current shape. */
    public static final class State {
        public ShapeAppearance shapeAppearanceModel = new ShapeAppearance();
    }
}
