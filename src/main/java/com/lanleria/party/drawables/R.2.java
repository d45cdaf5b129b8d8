package com.lanleria.party.drawables;

/**
 * All drawables available to be used to display to user by the Android app.
 */
public final class R
{
	private R() {}

	public final static class drawable
	{
		public final static int ic_large = 0x7f06008a;
		public final static int ic_small = 0x7f06008b;

		private drawable() {}
	}
}
