package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils
{
	private ColorUtils()
	{
	}

	/** White for a dark background, black for a light one, by the background's perceived brightness. */
	public static int getContrastColor(int color)
	{
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness < 128 ? Color.WHITE : Color.BLACK;
	}
}
