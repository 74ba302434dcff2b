/* Stand-in for the support library's MediaRouter (mediarouter-v7, not served): this device plus one cast device on this machine. */
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The routes media can play on: this device (the default route) and the stand-in cast device.
 * Callbacks are told, on the caller's thread, when a cast route is selected or given up.
 */
public final class MediaRouter {

	private static MediaRouter instance;

	private final RouteInfo defaultRoute = new RouteInfo("Phone");
	private final RouteInfo castRoute = new RouteInfo("Cast device on this machine");
	private final List<Callback> callbacks = new ArrayList<Callback>();
	private RouteInfo selected = defaultRoute;

	private MediaRouter() {
	}

	/**
	 * This stub works from any thread; the library's getInstance throws IllegalStateException when
	 * called off the main thread.
	 */
	public static synchronized MediaRouter getInstance(Context context) {
		if (instance == null) {
			instance = new MediaRouter();
		}
		return instance;
	}

	public List<RouteInfo> getRoutes() {
		return Arrays.asList(defaultRoute, castRoute);
	}

	public RouteInfo getDefaultRoute() {
		return defaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return selected;
	}

	public void selectRoute(RouteInfo route) {
		if (route == selected) {
			return;
		}
		RouteInfo old = selected;
		selected = route;
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			if (old != defaultRoute) {
				callback.onRouteUnselected(this, old);
			}
			if (route != defaultRoute) {
				callback.onRouteSelected(this, route);
			}
		}
	}

	/**
	 * This takes no selector, unlike the library's addCallback(selector, callback).
	 */
	public void addCallback(Callback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public static final class RouteInfo {

		private final String name;

		RouteInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public abstract static class Callback {

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}
}
