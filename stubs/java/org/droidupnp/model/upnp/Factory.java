/* Stand-in for DroidUPnP's model (org.droidupnp.model.upnp, on Cling): one renderer on this machine instead of UPnP discovery. */
package org.droidupnp.model.upnp;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * The factory for this machine: its controller knows one renderer, LocalRenderer.
 */
public class Factory implements IFactory {

	private ServiceController controller;

	@Override
	public IUpnpServiceController createUpnpServiceController(Context context) {
		if (controller == null) {
			controller = new ServiceController();
		}
		return controller;
	}

	@Override
	public ARendererState createRendererState() {
		return new ARendererState() {
		};
	}

	@Override
	public IRendererCommand createRendererCommand(IRendererState state) {
		if (controller == null || !(controller.getSelectedRenderer() instanceof LocalRenderer)
				|| !(state instanceof ARendererState)) {
			return null;
		}
		return new RendererCommand((LocalRenderer) controller.getSelectedRenderer(), (ARendererState) state);
	}

	private static class ServiceController extends Observable implements IUpnpServiceController {

		private IUpnpDevice selected;

		@Override
		public Collection<IUpnpDevice> getRenderers() {
			// Only LocalRenderer is listed, while the library's controller lists the renderers
			// that UPnP discovery finds on the network.
			return Collections.<IUpnpDevice>singletonList(LocalRenderer.INSTANCE);
		}

		@Override
		public IUpnpDevice getSelectedRenderer() {
			return selected;
		}

		@Override
		public void setSelectedRenderer(IUpnpDevice renderer) {
			selected = renderer;
			setChanged();
			notifyObservers();
		}

		@Override
		public void addSelectedRendererObserver(Observer observer) {
			addObserver(observer);
		}

		@Override
		public void delSelectedRendererObserver(Observer observer) {
			deleteObserver(observer);
		}
	}

	private static class RendererCommand implements IRendererCommand, Observer {

		private final LocalRenderer renderer;
		private final ARendererState state;

		RendererCommand(LocalRenderer renderer, ARendererState state) {
			this.renderer = renderer;
			this.state = state;
		}

		@Override
		public void resume() {
			renderer.addObserver(this);
		}

		@Override
		public void pause() {
			renderer.deleteObserver(this);
		}

		@Override
		public void updateFull() {
			state.report(renderer.getState());
		}

		@Override
		public void update(Observable renderer, Object data) {
			updateFull();
		}

		@Override
		public void launchItem(String url) {
			renderer.load(url);
			renderer.play();
		}

		@Override
		public void commandPlay() {
			renderer.play();
		}

		@Override
		public void commandPause() {
			renderer.pause();
		}

		@Override
		public void commandStop() {
			renderer.stop();
		}
	}
}
