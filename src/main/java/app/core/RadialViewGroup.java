/*
 * Base ConstraintLayout that inflates a fixed child layout into itself and paints its background
 * with a shape drawable whose four corners all use a relative size of 0.5, filled white by
 * default. Subclasses finish setup in onInflated, which runs after inflation completes. Adding or
 * removing a child reposts one shared refresh runnable on the view's handler, and
 * setBackgroundColor recolours that drawable instead of replacing it.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telbetor.play.R;

import java.util.WeakHashMap;

public abstract class RadialViewGroup extends ConstraintLayout {
    public final ShapeBackgroundDrawable backgroundDrawable;
    public final ViewRefreshRunnable invalidateRunnable;

    public int cornerRadius;

    public RadialViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.materialClockStyle);

        LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

        backgroundDrawable = new ShapeBackgroundDrawable();

        // One corner-size object is shared by all four corners, so they always match.
        RelativeCornerSizeModel cornerSize = new RelativeCornerSizeModel(0.5f);
        ShapeAppearanceBuilder shapeBuilder =
                backgroundDrawable.drawableState.shapeAppearanceModel.toBuilder();
        shapeBuilder.topLeftCornerSize = cornerSize;
        shapeBuilder.topRightCornerSize = cornerSize;
        shapeBuilder.bottomRightCornerSize = cornerSize;
        shapeBuilder.bottomLeftCornerSize = cornerSize;
        backgroundDrawable.setShapeAppearanceModel(shapeBuilder.build());
        backgroundDrawable.setFillColor(ColorStateList.valueOf(Color.WHITE));
        // Reading the registry makes sure its static state is initialised.
        WeakHashMap viewRegistry = ViewRegistry.views;
        setBackground(backgroundDrawable);

        TypedArray attributes =
                context.obtainStyledAttributes(
                        attrs, RadialViewAttrs.radialViewGroup, R.attr.materialClockStyle, 0);
        // Index 0 of the styled attributes gives the corner radius in pixels, defaulting to 0 when
        // unset.
        cornerRadius = attributes.getDimensionPixelSize(0, 0);
        invalidateRunnable = new ViewRefreshRunnable(this, 0);

        attributes.recycle();
    }

    public abstract void onInflated();

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Children without an id receive a generated one, so every child can be referenced by id
        // after it is added.
        if (child.getId() == View.NO_ID) {
            WeakHashMap viewRegistry = ViewRegistry.views;
            child.setId(View.generateViewId());
        }

        // The handler is null while the view is detached, so no refresh is queued then; removing
        // any pending copy before posting collapses several child changes into a single refresh.
        Handler handler = getHandler();
        if (handler != null) {
            Runnable runnable = invalidateRunnable;
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the base class has finished inflation, so subclasses can rely on their
        // inflated children being present.
        onInflated();
    }

    @Override
    public final void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Handler handler = getHandler();
        if (handler != null) {
            Runnable runnable = invalidateRunnable;
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    @Override
    public final void setBackgroundColor(int color) {
        // Only the drawable's fill changes, so the shaped background and its corners are kept.
        backgroundDrawable.setFillColor(ColorStateList.valueOf(color));
    }
}
