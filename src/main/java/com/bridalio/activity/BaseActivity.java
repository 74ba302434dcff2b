/*
 * Base activity that forwards its lifecycle events to a FacebookUtils helper so the helper tracks
 * the activity's state. The helper is created in onCreate and receives resume, pause, save-state,
 * activity-result and destroy in turn. Every other callback uses the helper, so onCreate must run
 * first.
 */
package com.bridalio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bridalio.utils.FacebookUtils;

public class BaseActivity extends ActionBarActivity {
	String tag = BaseActivity.class.getSimpleName();

	FacebookUtils facebookUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate so init gets a fully set up activity along with any saved
		// state.
		facebookUtils = new FacebookUtils();
		facebookUtils.init(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		facebookUtils.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		facebookUtils.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		facebookUtils.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Called after super so the helper writes into the bundle the framework has already
		// filled.
		facebookUtils.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the helper before the base class, so its own login request codes are
		// handled even though this class ignores them.
		facebookUtils.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
