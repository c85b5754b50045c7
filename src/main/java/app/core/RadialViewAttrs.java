package app.core;

import com.telbetor.play.R;

/**
 * Styleable attributes of RadialViewGroup.
 */
public abstract class RadialViewAttrs {
    public static final int[] radialViewGroup = R.styleable.RadialViewGroup;
}
