/*
 * Checks that ImageStateView shows the drawable mapped to a state. Setting a state with no entry
 * still records that state, but leaves the picture that was already shown.
 */
package com.bridalio.view.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;


import com.lsp.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ImageStateViewTest {
	@Test
	public void stateShowsItsDrawableAndAnUnknownStateKeepsThePicture() {
		// Keys are states and values are drawable resource ids, boxed as Object.
		HashMap<Integer, Object> states = new HashMap<Integer, Object>();
		states.put(1, R.drawable.ic_folder);
		ImageStateView view = new ImageStateView(RuntimeEnvironment.getApplication(), states);
		view.setState(1);
		Drawable shown = view.getDrawable();
		assertNotNull(shown);
		assertEquals(0x7f020170, R.drawable.ic_folder);
		view.setState(2);
		assertEquals(2, view.getCurrentState());
		// Same instance, not just an equal picture: the unknown state loaded no new drawable.
		assertSame(shown, view.getDrawable());
	}
}
