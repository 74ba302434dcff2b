package com.lib.cling;

public final class R
{
	public static final class drawable
	{
		public static final int ic_action_collection = 2130837803;
		public static final int ic_action_headphones = 2130837804;
		public static final int ic_action_music = 2130837805;
		public static final int ic_action_pause = 2130837806;
		public static final int ic_action_picture = 2130837807;
		public static final int ic_action_play = 2130837808;
		public static final int ic_action_refresh = 2130837809;
		public static final int ic_action_search = 2130837810;
		public static final int ic_action_stop = 2130837811;
		public static final int ic_action_video = 2130837812;
		public static final int ic_action_volume_muted = 2130837813;
		public static final int ic_action_volume_on = 2130837814;
		public static final int ic_file = 2130837871;
		public static final int ic_folder = 2130837872;
	}

	public static final class string
	{
		public static final int app_name = 2131165274;
	}

	public static final class style
	{
		public static final int AppBaseTheme = 2131296260;
		public static final int AppTheme = 2131296391;
	}
}
