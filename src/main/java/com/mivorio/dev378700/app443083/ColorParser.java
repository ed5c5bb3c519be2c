package com.mivorio.dev378700.app443083;

import android.graphics.Color;

/**
 * Reads a colour written as #RRGGBB or #AARRGGBB (or a colour name Android knows).
 */
public final class ColorParser {
	private ColorParser() {
	}

	/**
	 * @throws IllegalArgumentException when the string is not a colour
	 */
	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
