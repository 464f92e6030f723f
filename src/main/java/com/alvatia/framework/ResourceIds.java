/*
 * The ids are fixed constants written here; callers reach the locale string through
 * StringResources and the four tip resources through TipResources.
 */
package com.alvatia.framework;

/**
 * Holds int resource id constants, grouped into nested classes by resource kind.
 */
public final class ResourceIds {

	public static final class StringResources {

		public static final int locale = 0x7f050000;
	}

	public static final class TipResources {

		public static final int tip_audiences_localization = 0x7f040007;

		public static final int tip_audiences = 0x7f040006;

		public static final int tips = 0x7f040008;

		public static final int tips_localization = 0x7f040009;
	}
}
