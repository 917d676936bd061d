package net.rendavo.dourous.alialqarni;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the episode screens' controls, taken from the toolbar theme that the app's theme
 * names in its toolbar_theme attribute.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute of the context's theme refers to, or 0 when it is not set. */
	static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true follows references, so a theme attribute that points at another attribute
		// yields the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/** The context's theme with the given style laid over it. */
	static Resources.Theme resolveThemeStyle(Context context, int styleResId)
	{
		// The copy is a new theme, so applying the style leaves the context's own theme unchanged.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// force is true, so the style's values replace those the context's theme already sets.
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour (white for a dark toolbar theme). */
	static int getThemeColor(Resources.Theme theme)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, Color.WHITE);
		// A TypedArray must be recycled once read, and must not be used after.
		values.recycle();
		return color;
	}

	/** Black or white, whichever reads better on the given colour. */
	static int getContrastColor(int color)
	{
		// This is weighted luma on 0..255. Pure green gives 587*255/1000 = 149, so black. Pure
		// blue gives 114*255/1000 = 29, so white.
		int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
		return brightness >= 128 ? Color.BLACK : Color.WHITE;
	}
}
