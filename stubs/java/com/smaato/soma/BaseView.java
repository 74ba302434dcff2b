/* Stand-in for the Smaato SOMA ad SDK: no ad network is reachable here. */
package com.smaato.soma;

import android.content.Context;
import android.view.View;

/**
 * A view that shows banners.
 */
public class BaseView extends View {

	public BaseView(Context context) {
		super(context);
	}
}
