/*
 * Callbacks fired when a single setting changes, one method per setting. Most pass an untyped
 * Object that the implementer must cast; only the theme change and the decoding type carry typed
 * values.
 */
package com.bridalio.Interface;

import com.bridalio.controller.ThemeManager;

public interface ISetting {
	public void onSettingAlarmChange(Object ob);

	public void onSettingChangeBrightness(Object ob);

	public void onSettingThemeChange(ThemeManager.ThemeObject theme);

	public void onSettingSleepTimer(Object ob);

	public void onSettingChangeRecordingFormat(Object ob);

	public void onSettingChangeSubtitle(Object ob);

	public void onSettingChangeSubtitleDelay(Object ob);

	public void onSettingChangeSubtitleFontSize(Object ob);

	public void onSettingChangeSubtitleFontColor(Object ob);

	/**
	 * The decoding type arrives as a plain int, unlike the Object payloads of the other callbacks.
	 */
	public void onSettingChangeDecodingType(int value);

	public void onSettingConnectionTimeOut(Object object);

	public void onSettingChangeAutomaticallyLogin(Object object);

	public void onSettingDisableVideo(Object object);
}
