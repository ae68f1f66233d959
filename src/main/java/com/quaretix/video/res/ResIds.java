/*
 * Holds fixed int constants in two nested static groups, one of filter-named entries and one of
 * theme-named entries, so other code can refer to the values by name.
 */
package com.quaretix.video.res;

/**
 * As static final ints with constant initializers, these are compile-time constants that Java
 * copies into each class that uses them, so changing a value here requires rebuilding those
 * classes too.
 */
public final class ResIds {
	/**
	 * Each name in this group has a distinct value, and the group is reached as ResIds.FilterIds
	 * without creating any instance.
	 */
	public static final class FilterIds{
		public static final int amaro_map = 2130837587;

		public static final int blackboard_1024 = 2130837590;

		public static final int blowout_1977 = 2130837591;

		public static final int brannan_blowout = 2130837592;

		public static final int brannan_contrast = 2130837593;

		public static final int brannan_luma = 2130837594;

		public static final int brannan_process = 2130837595;

		public static final int brannan_screen = 2130837596;

		public static final int early_bird_curves = 2130837658;

		public static final int earlybird_blowout = 2130837659;

		public static final int earlybird_map = 2130837660;

		public static final int earlybird_overlay_map = 2130837661;

		public static final int edge_burn = 2130837662;

		public static final int map_1977 = 2130837717;

		public static final int overlay = 2130837741;

		public static final int overlay2 = 2130837742;

		public static final int overlay_map = 2130837743;

		public static final int pencil_1 = 2130837744;

		public static final int pencil_5 = 2130837745;

		public static final int pencil_6 = 2130837746;

		public static final int vignette_map = 2130837779;
	}	
	/**
	 * Same pattern as FilterIds; the values here are also all distinct, so each value matches
	 * exactly one name in the group.
	 */
	public static final class ThemeIds{
		public static final int bella = 2131165184;

		public static final int breeze1 = 2131165185;

		public static final int breeze10 = 2131165186;

		public static final int breeze2 = 2131165187;

		public static final int breeze3 = 2131165188;

		public static final int breeze4 = 2131165189;

		public static final int breeze5 = 2131165190;

		public static final int breeze6 = 2131165191;

		public static final int breeze7 = 2131165192;

		public static final int breeze8 = 2131165193;

		public static final int breeze9 = 2131165194;

		public static final int charllote = 2131165195;

		public static final int classic = 2131165196;

		public static final int clio = 2131165197;

		public static final int diamond = 2131165198;

		public static final int echo = 2131165199;

		public static final int eva = 2131165200;

		public static final int friday = 2131165201;

		public static final int gilmore = 2131165202;

		public static final int grass = 2131165203;

		public static final int light = 2131165205;

		public static final int moment = 2131165206;

		public static final int once = 2131165207;

		public static final int shine = 2131165208;

		public static final int time = 2131165209;

		public static final int wind = 2131165210;
	}	
}
