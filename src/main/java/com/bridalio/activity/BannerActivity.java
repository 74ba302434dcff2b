/*
 * Splash screen shown at launch that picks up an incoming link and then hands off to MainActivity.
 * onCreate reads the intent's data string, then builds the intro layout with custom fonts, the
 * version name and an optional theme background. A delayed Runnable on the shared handler finishes
 * this activity and starts MainActivity, passing the link as the "url" extra. onDestroy clears
 * that handler so the hand-off cannot fire after the splash is gone.
 */
package com.bridalio.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bridalio.controller.ThemeManager;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.StatusBarUtils;
import com.bridalio.utils.Tools;
import com.bridalio.utils.Utils;
import com.lsp.player.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.URLDecoder;

public class BannerActivity extends FragmentActivity {
	Handler handler = new Handler();
	/**
	 * Stays null unless the intent carries data; the hand-off adds the "url" extra only when this
	 * is non-null.
	 */
	String url = null;
	String tag = BannerActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		StatusBarUtils.changeStatusBarColor(this, 0);
		if (getIntent() != null) {
			if (getIntent().getCategories() != null) {
				// Links opened from a browser are URL-decoded as UTF-8 and rewritten by
				// Utils.remakeUrl. If the intent has categories but none of them is BROWSABLE, url
				// stays null.
				if (getIntent().getCategories().contains("android.intent.category.BROWSABLE")) {
					url = getIntent().getDataString();
					if (url != null) {
						try {
							url = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						url = Utils.remakeUrl(url);
					}

				}
			} else {
				// With no categories at all, the raw data string is used without decoding or
				// rewriting.
				url = getIntent().getDataString();
				Log.i("info", "url = " + url);
			}
		}
		setContentView(R.layout.intro);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_intro);
		TextView textAppName = (TextView) findViewById(R.id.tv_application_name);
		TextView textVersion = (TextView) findViewById(R.id.tv_version);
		textAppName.setTypeface(DisplayUtils.createFont(this, "board_directors.otf"));
		textVersion.setTypeface(DisplayUtils.createFont(this, "roboto_regular.ttf"));
		textVersion.setText("Version " + Tools.getVersionName(this));

		ThemeManager.ThemeObject theme = ThemeManager.sharedInstant().currentTheme(this);
		// The Default theme keeps the layout's own background. Any other theme swaps in its local
		// IntroBg.png, but only if that file exists on disk.
		if (!theme.getName().equals("Default")) {
			String path = theme.pathLocal("IntroBg.png");
			if (new File(path).exists()) {
				relativeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), path));
			}
		}
		// After 1000 ms the splash finishes itself before starting MainActivity, so Back from
		// MainActivity does not return here.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				Intent intent = new Intent(BannerActivity.this, MainActivity.class);
				if(url != null)
				intent.putExtra("url", url);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, 0);
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending hand-off Runnable, so leaving the splash within the first second does
		// not still launch MainActivity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
