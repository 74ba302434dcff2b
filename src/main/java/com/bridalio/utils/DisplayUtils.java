/*
 * Static helpers for Android view code: pressed/normal selector drawables and image views built
 * from resource ids, bitmaps, file paths or colors; conversion between dp and pixels; preset slide
 * and fade animations; window flags for full screen, immersive mode and orientation; keyboard
 * hiding; and recursive teardown of view trees. The state-list builders are reused by the button
 * factories, and setTextSizeForView goes through pixelsToDp. The conversions without a Context,
 * lockOrientation and createImageButton read shared static fields of Device, so their results
 * depend on those fields being set. The two Device-based dp conversions return 0 while
 * Device.density is 0.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bridalio.data.Constants;
import com.bridalio.data.Device;

public class DisplayUtils {

	/**
	 * Log tag passed to CLog by toggleHideyBar.
	 */
	static final String tag = DisplayUtils.class.getSimpleName();

	/**
	 * Create selector button with 2 state
	 */
	public static ImageView createButton(Context context, int idNormal, int idSelect) {
		// The selector is set as the image content, not the background, so pressing swaps the
		// picture itself; createImageButton puts the selector behind a fixed image instead.
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(createStateList(context, idNormal,idSelect));
		return imageView;
	}

	public static ImageView createButton(Context context, int width, int height, int idNormal, int idSelect) {
		ImageView imageView = new ImageView(context);
		// Both state drawables and the selector itself get the same 0..width by 0..height
		// rectangle, so all three agree on size before the view lays them out.
		Drawable drawable = createStateList(context, idNormal, idSelect, width, height);
		drawable.setBounds(0, 0, width, height);
		imageView.setImageDrawable(drawable);
		return imageView;
	}

	public static Typeface createFont(Context context, String fontName) {
		// fontName is appended as-is, so it must include the extension: "title.ttf" loads
		// assets/fonts/title.ttf. createFromAsset throws when the asset is missing.
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
	}

	
	/**
	 * bitmap is the fixed content, while bNormal and bPressed form the background selector, so the
	 * pressed highlight shows behind the image.
	 */
	public static ImageView createImageButton(Context context, Bitmap bitmap, Bitmap bNormal, Bitmap bPressed, int id) {
		ImageView imageView = new ImageView(context);
		// An id of 0 or less leaves the view without an id.
		if (id > 0) {
			imageView.setId(id);
		}
		imageView.setImageBitmap(bitmap);

		
		// setBackground exists only from API 16; older levels use setBackgroundDrawable. The level
		// comes from Device.apiLevel rather than Build.VERSION.SDK_INT, so that field must already
		// be set.
		if (Device.apiLevel >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setBackground(createStateList(context, bNormal, bPressed));
		} else {
			imageView.setBackgroundDrawable(createStateList(context, bNormal, bPressed));
		}
		return imageView;
	}

	public static StateListDrawable createStateList(Context context, int idNormal, int idSelect) {
		Resources resources = context.getResources();
		StateListDrawable drawable = new StateListDrawable();
		// A StateListDrawable uses the first entry whose state set matches, so the pressed entry
		// must come first. The negated attribute makes the second entry match only when the view
		// is not pressed.
		drawable.addState(new int[]{android.R.attr.state_pressed}, resources.getDrawable(idSelect));
		drawable.addState(new int[]{-android.R.attr.state_pressed}, resources.getDrawable(idNormal));
		return drawable;
	}

	public static StateListDrawable createStateList(Context context, int idNormal, int idSelect, int width, int height) {
		Resources resources = context.getResources();
		StateListDrawable drawable = new StateListDrawable();
		// Both state drawables get the same bounds, so switching state does not change the drawn
		// size.
		Drawable select = resources.getDrawable(idSelect);
		select.setBounds(0, 0, width, height);

		Drawable normal = resources.getDrawable(idNormal);
		normal.setBounds(0, 0, width, height);
		drawable.addState(new int[]{android.R.attr.state_pressed}, select);
		drawable.addState(new int[]{-android.R.attr.state_pressed}, normal);
		return drawable;
	}


	public static StateListDrawable createStateList(Context context, Bitmap bNormal, Bitmap bPressed) {
		StateListDrawable drawable = new StateListDrawable();
		// Wrapping each bitmap with the context's Resources gives it the screen's density, so it
		// draws at the expected scale.
		drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(),bPressed));
		drawable.addState(new int[]{-android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(),bNormal));
		return drawable;
	}

	/**
	 * Create selector drawable with 2 state from image file paths
	 */
	public static StateListDrawable createStateList(String pathNormal, String pathSelect) {
		StateListDrawable drawable = new StateListDrawable();
		// Drawable.createFromPath decodes the file now and returns null for a null path or an
		// undecodable file.
		drawable.addState(new int[]{android.R.attr.state_pressed}, Drawable.createFromPath(pathSelect));
		drawable.addState(new int[]{-android.R.attr.state_pressed}, Drawable.createFromPath(pathNormal));
		return drawable;
	}

	/**
	 * The same two-state selector with flat colors. The arguments are ARGB color ints, not
	 * resource ids.
	 */
	public static StateListDrawable createStateListColor(int colorNormal, int colorSelect) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorSelect));
		drawable.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(colorNormal));
		return drawable;
	}

	public static float dpToPixels(Context context, float value) {
		// ret = value * scale / 160
		Resources resources = context.getResources();
		// Uses the context's own display metrics, so unlike the int overload it needs no Device
		// fields. For example, 16 dp at density 2.0 gives 32.0 px, unrounded.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
	}

	/**
	 * Phones and high-dpi tablets use dp times density, truncated toward zero: 15 dp at 1.5 gives
	 * 22. Tablets at 320 dpi or less get an extra factor of 160/dpi + 0.5. At 320 dpi and density
	 * 2.0 that factor is 1.0, so 10 dp gives 20. At 240 dpi and density 1.5 it is about 1.17, so
	 * 10 dp gives 17 instead of 15.
	 */
	public static int dpToPixels(int dp) {
		int result = 0;
		if (Device.density == 0.0f) {
			return result;
		}
		if (Device.deviceType == Constants.DEVICE_TABLE && Device.dpi <= 320) {
			float x = ((160.0f / Device.dpi) + 0.5f) * dp * Device.density;
			result = (int) x;
		} else {
			result = (int) (dp * Device.density);
		}
		return result;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// The platform dimension is looked up by name. getIdentifier returns 0 when it does not
		// exist, and the method then returns 0 instead of throwing.
		int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static void hideNavigationBar(Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		// Flags are added by API level: the navigation bar is hidden from ICE_CREAM_SANDWICH, the
		// status bar from JELLY_BEAN, and sticky immersive from JELLY_BEAN_MR2. Below
		// ICE_CREAM_SANDWICH nothing happens. setSystemUiVisibility replaces the decor view's
		// previous flags with this set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Hide navigation bar - Recent Apps, Home, and Back arrow.
			int flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Hide the status bar as well.
				flag = flag | View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				flag = flag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			decorView.setSystemUiVisibility(flag);
		}
	}

	public static Animation inFromBottomAnimation(int milis) {
		// TranslateAnimation takes x from/to, then y from/to, each as a fraction of the parent
		// size. Here y runs from 1.0 (one parent height below) to 0 while x stays fixed. The
		// accelerate interpolator starts the view slowly and brings it in fast.
		Animation inFromBottom = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromBottom.setDuration(milis);
		inFromBottom.setInterpolator(new AccelerateInterpolator());
		return inFromBottom;
	}

	public static Animation inFromLeftAnimation(int milis) {
		// x runs from -1.0 (one parent width to the left) to 0.
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(milis);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static Animation inFromRightAnimation(int milis) {
		// x runs from 1.0 (one parent width to the right) to 0.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(milis);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public static Animation inFromTopAnimation(int milis) {
		// Slides down from one parent height above (y from -1 to 0) while fading in from
		// transparent. AnimationSet(false) keeps each child's own interpolator, so the accelerate
		// curve applies only to the slide. Both parts share the same duration.
		Animation animTranslate = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				0f, Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f);
		animTranslate.setDuration(milis);
		animTranslate.setInterpolator(new AccelerateInterpolator());
		Animation animAlpha = new AlphaAnimation(0.0f, 1.0f);
		animAlpha.setDuration(milis);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(animTranslate);
		animationSet.addAnimation(animAlpha);
		return animationSet;
	}

	/**
	 * Computes the physical diagonal from pixel size and density dpi, with a cutoff of strictly
	 * more than 6 inches. 1200x1920 px at 240 dpi is 5 by 8 inches, about 9.4 diagonal, so true.
	 * 1080x1920 at 480 dpi is 2.25 by 4, about 4.6, so false.
	 */
	public static boolean isTablet(Activity activity) {
		boolean result;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double widthInches = metrics.widthPixels / (double) metrics.densityDpi;
		double heightInches = metrics.heightPixels / (double) metrics.densityDpi;
		double screenSize = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
		Log.i("screen size = " + screenSize);
		result = screenSize > 6.0;
		return result;
	}
	
	/**
	 * Pins the activity to the sensor variant of the orientation stored in Device.orientation. Any
	 * value other than ORIENTATION_PORT is treated as landscape. unlockOrientation undoes this.
	 */
	public static void lockOrientation(Activity activity) {
		Log.i("lock orientation");
		if (Device.orientation == Constants.ORIENTATION_PORT) {
			setOrientation(activity, Constants.ORIENTATION_PORT);
		} else {
			setOrientation(activity, Constants.ORIENTATION_LAND);
		}
	}

	public static void open3GSetting(Activity activity) {
		try {
			// Starts the phone app's settings activity by explicit component name. If that
			// component is absent, the exception from startActivity is caught and the call does
			// nothing.
			Intent intentMobility = new Intent(Intent.ACTION_MAIN);
			intentMobility.setClassName("com.android.phone",
					"com.android.phone.Settings");
			activity.startActivity(intentMobility);
		} catch (Exception e) {
		}
	}
	
	public static void openWifiSetting(Activity activity) {
		try {
			// Any exception from startActivity, such as no activity handling the intent, is caught
			// and ignored.
			activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} catch (Exception e) {
		}
	}

	public static Animation outToBottomAnimation(int milis) {
		// y runs from 0 to 1.0, moving the view one parent height down and out of view.
		Animation outtobottom = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
		outtobottom.setDuration(milis);
		outtobottom.setInterpolator(new AccelerateInterpolator());
		return outtobottom;
	}

	public static Animation outToLeftAnimation(int milis) {
		// x runs from 0 to -1.0, one parent width to the left.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(milis);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	public static Animation outToRightAnimation(int milis) {
		// x runs from 0 to 1.0, one parent width to the right.
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(milis);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public static Animation outToTopAnimation(int milis) {
		// y runs from 0 to -1.0, one parent height up.
		Animation outtoTop = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f);
		outtoTop.setDuration(milis);
		outtoTop.setInterpolator(new AccelerateInterpolator());
		return outtoTop;
	}

	/**
	 * Inverse of the non-tablet Device conversion: 30 px at density 1.5 gives 20.0. Returning
	 * early at density 0 also avoids a division by zero.
	 */
	public static float pixelsToDp(float px) {
		float result = 0;
		if (Device.density == 0.0f) {
			return result;
		}
		result = px / Device.density;
		return result;
	}

	/**
	 * Walks the tree depth first. Each background's callback is cleared so the drawable no longer
	 * refers to its view, and children are handled before their parent empties itself. AdapterView
	 * is skipped for removeAllViews because it throws UnsupportedOperationException there, so its
	 * children stay attached. A null view is ignored.
	 */
	public static void removeAllView(View v) {
		if (v == null) {
			return;
		}
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				removeAllView(((ViewGroup) v).getChildAt(i));
			}
			if (!AdapterView.class.isInstance(v)) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}

	public static void setAnimationForView(Context context, View view,int idAnim, int state) {
		// Acts only when the visibility actually changes, so a repeat call with the same state
		// neither reloads nor restarts the animation. state is compared with getVisibility, so it
		// is View.VISIBLE, INVISIBLE or GONE.
		if (view != null && view.getVisibility() != state) {
			Animation animation = AnimationUtils.loadAnimation(context, idAnim);
			view.startAnimation(animation);
			view.setVisibility(state);
		}
	}

	public static void setAnimationForView(Context context, View view, Animation anim, int state) {
		// Same as the resource-id version, but with a ready-made Animation such as one from the
		// factory methods above.
		if (view != null && view.getVisibility() != state) {
			view.startAnimation(anim);
			view.setVisibility(state);
		}
	}

	/**
	 * An id of -1 clears that direction's animation instead of loading a resource. A null flipper
	 * is ignored.
	 */
	public static void setAnimationForViewFlipper(Context context, ViewFlipper viewFlipper, int idIn, int idOut) {
		if (viewFlipper != null) {
			if (idIn != -1) {
				viewFlipper.setInAnimation(context, idIn);
			} else {
				viewFlipper.setInAnimation(null);
			}
			if (idOut != -1) {
				viewFlipper.setOutAnimation(context, idOut);
			} else {
				viewFlipper.setOutAnimation(null);
			}
		}
	}

	public static void setFullScreen(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void setOrientation(Activity activity, int orientation) {
		if (orientation == Constants.ORIENTATION_LAND) {
			// The sensor variant still allows both directions of the chosen orientation, for
			// example upside-down landscape.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/*
	 * hide keyboard
	 */
	public static void setSoftKeyboardForView(Context context, EditText editText, boolean state) {
		// Both branches hide the keyboard. With state true, HIDE_IMPLICIT_ONLY hides it only if it
		// was not shown explicitly; with false it hides unconditionally. Either way, the field's
		// window token selects the window.
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (state) {
				imm.hideSoftInputFromWindow(editText.getWindowToken(),
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				return;
			}
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}


	public static void setTextColorListForView(TextView tv, int colorNormal, int colorSelect) {
		if (tv != null) {
			// ColorStateList uses the first state set that matches, so pressed and focused come
			// first. The empty set matches everything, so it must be last as the fallback.
			int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{}};
			int[] colors = new int[]{colorSelect, colorSelect, colorNormal};
			ColorStateList colorList = new ColorStateList(states, colors);
			tv.setTextColor(colorList);
		}
	}

	public static void setTextSizeForView(View v, int res) {
		// res is a pixel value. pixelsToDp turns it into dp, and setTextSize reads the float as
		// sp, so 30 at density 1.5 becomes 20 sp. While Device.density is 0 the size becomes 0.
		if (v instanceof TextView) {
			((TextView) v).setTextSize(pixelsToDp(res));
		} else if (v instanceof Button) {
			((Button) v).setTextSize(pixelsToDp(res));
		} else if (v instanceof EditText) {
			((EditText) v).setTextSize(pixelsToDp(res));
		}
	}


	/**
	 * Keeps the status bar shown even when the window is full screen.
	 */
	public static void showStatusBarOverlay(Activity activity) {
		final int flag = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		activity.getWindow().addFlags(flag);
	}

	/**
	 * A hide value of true asks for immersive mode and false asks to leave it. The current state
	 * is read only from the sticky immersive bit, and all three bits are flipped with XOR. From
	 * flags 0 with hide true, all three are set; a second call with hide true changes nothing.
	 */
	public static void toggleHideyBar(Activity activity, boolean hide) {
		final int isImmersiveModeEnabledFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		// Get the current state of the system bars
		int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();

		// True when the immersive bit is already set, since OR-ing it in leaves the value
		// unchanged.
		boolean immersiveModeEnabled = ((uiOptions | isImmersiveModeEnabledFlag) == uiOptions);
		if (immersiveModeEnabled) {
			CLog.i(tag, "Turning immersive mode mode off. ");
		} else {
			CLog.i(tag, "Turning immersive mode mode on.");
		}
		// Toggle only when the requested state differs from the current one
		if (hide && !immersiveModeEnabled || !hide
				&& immersiveModeEnabled) {

			// The new UI flags
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				uiOptions = uiOptions ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Toggle the status bar.
				uiOptions = uiOptions ^ View.SYSTEM_UI_FLAG_FULLSCREEN;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				uiOptions = uiOptions ^ isImmersiveModeEnabledFlag;
			}
			activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * The same walk as removeAllView. The public two-argument overload recurses through this one.
	 */
	private static void unbindDrawables(View v) {
		if (v == null) {
			return;
		}
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) v).getChildAt(i));
			}
			if (!AdapterView.class.isInstance(v)) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}

	/**
	 * Clears this view's background callback, then tears down its children through the
	 * one-argument version, exactly as removeAllView does.
	 */
	public static void unbindDrawables(View v, boolean recycle) {
		if (v == null) {
			return;
		}
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) v).getChildAt(i));
			}
			if (!AdapterView.class.isInstance(v)) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}
	
	public static void unlockOrientation(Activity activity) {
		Log.i("unlock orientation");
		// SCREEN_ORIENTATION_SENSOR lets the orientation sensor choose again, undoing
		// lockOrientation or setOrientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
