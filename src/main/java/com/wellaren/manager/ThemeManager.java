package com.wellaren.manager;

import android.content.Context;

import com.minute.crafts.R;

/** The app's theme, read from its settings (resources). */
public final class ThemeManager
{
	public static final class Theme
	{
		/** "DARK" or "LIGHT". */
		public String PrimaryBgColor;
		/** The action bar's colour as "#RRGGBB". */
		public String ActionBarBgColor;
	}

	public final Theme theme = new Theme();

	public ThemeManager(Context context)
	{
		theme.PrimaryBgColor = context.getString(R.string.primary_bg_color);
		theme.ActionBarBgColor = String.format("#%06X", 0xFFFFFF & context.getResources().getColor(R.color.action_bar));
	}
}
