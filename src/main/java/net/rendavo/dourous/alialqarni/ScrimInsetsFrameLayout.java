/*
 * Frame layout that paints a drawable over the edges covered by system window insets, on top of
 * its children. It reads the drawable from its styleable, stores the insets when fitSystemWindows
 * delivers them, and in draw fills four strips: full-width top and bottom, then left and right
 * between them. Drawing stays off until insets arrive and a drawable exists.
 */
package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
	private Drawable scrimDrawable;
	private Rect insets;
	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Uses the ScrimInsetsFrameLayout styleable; index 0 is its first attribute, and the array
		// is recycled once the drawable is read.
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
			return;

		scrimDrawable = a.getDrawable(0);
		a.recycle();
		// Drawing stays off until fitSystemWindows turns it on for a non-null drawable.
		setWillNotDraw(true);
	}

	@Override public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null)
		{
			// Translating by the scroll offset keeps the strips fixed on screen while content
			// scrolls; restoreToCount undoes it.
			int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// Top
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Bottom
			bounds.set(0, height - insets.bottom, width, height); scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Left
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			// Right
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override protected boolean fitSystemWindows(Rect insets)
	{
		// Keeps its own copy and returns true, consuming the insets so children don't receive
		// them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// Schedules a redraw on the next animation frame so the strips match the new insets.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
		{
			// With this view as callback, the drawable's invalidations redraw the layout; the
			// callback is cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	/**
	 * Sets the insets callback.
	 */
	public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback
	{
	}
}
