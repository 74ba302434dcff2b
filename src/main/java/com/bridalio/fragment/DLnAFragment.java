/*
 * Shows which renderer the app is casting to and whether it is playing, and lets the user end the
 * cast. onActivityCreated registers the fragment as an observer of renderer selection on the
 * shared DLnA.upnpServiceController. Both that observable and the renderer state call update(),
 * which goes through startControlPoint: it compares the selected renderer with the cached device
 * and, when they differ, builds a new state and command from DLnA.factory. updateControl then sets
 * the labels on the UI thread. onPause clears the cached device so that onResume rebuilds
 * everything, and onDestroy removes the selection observer.
 */
package com.bridalio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dlna.main.DLnA;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.utils.CLog;
import com.lsp.player.R;

import java.util.Observable;
import java.util.Observer;

import org.droidupnp.model.upnp.ARendererState;
import org.droidupnp.model.upnp.IRendererCommand;
import org.droidupnp.model.upnp.IRendererState;
import org.droidupnp.model.upnp.IUpnpDevice;

public class DLnAFragment extends Fragment implements View.OnClickListener,
		Observer {

	/**
	 * State and command are created together in startControlPoint, and device is the renderer they
	 * were built for; a mismatch with the selected renderer triggers a rebuild.
	 */
	private ARendererState rendererState;
	private IRendererCommand rendererCommand;
	private IUpnpDevice device;
	String tag = DLnA.class.getSimpleName();

	/**
	 * Registers this fragment as click listener of the cast controls
	 */
	private void initView() {
		View.OnClickListener l = this;
		getView().findViewById(R.id.rl_dlna).setOnClickListener(l);
		getView().findViewById(R.id.iv_close).setOnClickListener(l);
	}

	private void startControlPoint() {
		// without the controller, onActivityCreated has already given up casting
		if (DLnA.upnpServiceController == null)
			return;

		// No renderer is selected any more, so the cached one is forgotten and the host is told to
		// stop its stream.
		if (DLnA.upnpServiceController.getSelectedRenderer() == null) {
			if (device!=null) {
				CLog.i(tag, "Current renderer have been removed");
				device = null;
			}
			stopCurrentStream();
		} else {
			// A rebuild is needed when any of the three pieces is missing or another renderer is
			// now selected; after onPause, device is null, so this branch always runs on the next
			// call.
			if (device == null
					|| rendererState == null
					|| rendererCommand == null
					|| !device.equals(DLnA.upnpServiceController
							.getSelectedRenderer())) {
				device = DLnA.upnpServiceController.getSelectedRenderer();
				// The old command is paused and the old state unobserved before they are replaced;
				// otherwise the old state would keep calling update() next to the new one.
				stopFollowingRenderer();
				Log.i(tag,
						"Renderer changed !!! "
								+ DLnA.upnpServiceController.getSelectedRenderer()
										.getDisplayString());
				rendererState = DLnA.factory.createRendererState();
				rendererCommand = DLnA.factory.createRendererCommand(rendererState);

				if (rendererState == null || rendererCommand == null) {
					Log.e(tag, "Fail to create renderer command and/or state");
					stopCurrentStream();
					return;
				}
				// The command is resumed and the fragment subscribed before the full update is
				// requested, so the first complete state reaches update().
				rendererCommand.resume();
				rendererState.addObserver(this);
				// Force a first update for complete state
				rendererCommand.updateFull();

			}
			// Runs on every call, not only after a rebuild, so each state notification refreshes
			// the labels.
			updateControl();
		}
	}

	private void stopCurrentStream(){
		// When the fragment is detached, getActivity() is null and instanceof is false, so nothing
		// is stopped.
		if(getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).stopCurrentStream();
		
	}
	
	private void updateControl() {
		Log.v(tag, "updateControl");
		// Update UI component in UI thread
			if (rendererState != null) {
				{
					Activity activity = getActivity();

					if (activity != null) {
						// TextViews may only be touched on the UI thread, so the label update is
						// posted there.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A hidden or detached fragment has no view to fill, and without a
								// device there is no name to show.
								if (isVisible() && device != null) {
									TextView tvState = (TextView) getView()
											.findViewById(R.id.tv_now_casting);
									TextView tvDevice = (TextView) getView()
											.findViewById(R.id.tv_device);
									tvDevice.setText(device.getFriendlyName());
									IRendererState.State state = rendererState.getState();
									// Any state other than PLAY or STOP leaves the status label as
									// it was; PLAY requires Channel.currentChannel to be set.
									switch (state) {
									case PLAY:
										tvState.setText("Now Casting: "+Channel.currentChannel.getName());
										break;
									case STOP:
										tvState.setText("Idle");
										break;
									default:
										break;
									}
								}

							}

						});
						
						Log.v(tag, rendererState.toString());
					}
				}
			}

	}
	
	public void disconnect(){
		
	}

	public void dismiss(){
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.remove(this);
		// Allowing state loss lets the removal go through even after the activity has saved its
		// state; getActivity() must be non-null here.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DLnA.upnpServiceController != null) {
			// Paired with delSelectedRendererObserver in onDestroy.
			DLnA.upnpServiceController.addSelectedRendererObserver(this);
			
		} else {
			CLog.i(tag, "upnpServiceController was not ready !!!");
			stopCurrentStream();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Close stops the host stream and the renderer, clears the selected renderer, then removes
		// this fragment.
		case R.id.iv_close:
			stopCurrentStream();
			stopCasting();
			if (DLnA.upnpServiceController != null)
				DLnA.upnpServiceController.setSelectedRenderer(null);
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout's root layout parameters are not applied.
		return inflater.inflate(R.layout.dlna_layout, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DLnA.upnpServiceController != null)
			DLnA.upnpServiceController.delSelectedRendererObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing device makes the next startControlPoint() treat the renderer as changed and
		// rebuild state and command; until then the renderer's changes are not followed.
		device = null;
		stopFollowingRenderer();
	}

	// the current command and state stop reporting to this fragment
	private void stopFollowingRenderer() {
		if (rendererCommand != null)
			rendererCommand.pause();
		if (rendererState != null)
			rendererState.deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		startControlPoint();

		if (rendererCommand != null) {
			// This also resumes a command kept from earlier when no rebuild happened, for example
			// when no renderer is selected and the paused old command is still held.
			rendererCommand.resume();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	@Override
	public void update(Observable arg0, Object obj) {
		// Renderer-selection changes and renderer state changes both land here.
		startControlPoint();

	}

	public void stopCasting() {
		// Does nothing before a command has been built.
		if (rendererCommand != null)
			rendererCommand.commandStop();
	}

	
}
