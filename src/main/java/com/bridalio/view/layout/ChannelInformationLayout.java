/*
 * Builds a stream information panel: a monospace block of resolution, bitrate, decoder and codecs,
 * a decoder spinner whose choice is sent to the MainActivity, and a "More" link that opens a
 * dialog with channel details. The children stack vertically by id: the text block (1), the
 * decoder row (3) below it, and the link below that. It reads the static Global.decodingType to
 * label and preselect the decoder and Channel.currentChannel when the link is tapped.
 */
package com.bridalio.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.activity.MainActivity;
import com.bridalio.data.Channel;
import com.bridalio.data.Constants;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.utils.Dialog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Tools;
import com.bridalio.view.control.TintSpinner;
import com.bridalio.view.screen.ScreenView;
import com.lsp.player.R;

public class ChannelInformationLayout extends RelativeLayout {
	Context context = null;
	MainActivity controller = null;

	public ChannelInformationLayout(Context context, int width, int height, int bitrate, String videoCodec, String audioCodec, MainActivity controller, ScreenView screen) {
		super(context);
		this.context = context;
		this.controller = controller;

		int ID_CONTENT = 1;
		int ID_TEXT = 2;

		TextView content = new TextView(context);
		String resolution = width + " x " + height;
		String fDecoder;
		// The decoder label is GPU for full hardware decoding; otherwise it depends on the CPU
		// type, Neon for ARMv7 with NEON and VFP for anything else.
		if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
			fDecoder = "GPU";
		} else if (Device.cpuType == Constants.CPU_ARMV7_NEON) {
			fDecoder = "Neon";
		} else {
			fDecoder = "VFP";
		}
		final String sContent = "Resolution  : " + resolution + "\nBitrate     : " + bitrate + " Kbit/s\nDecoder     : "
				+ fDecoder + "\nVideo Codec : " + videoCodec + "\nAudio Codec : " + audioCodec;

		content.setText(sContent);
		content.setId(ID_CONTENT);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setTextColor(Color.WHITE);
		content.setShadowLayer(DisplayUtils.dpToPixels(1), 0, 0, Color.BLACK);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(13));
		content.setTypeface(Typeface.MONOSPACE);

		LayoutParams lpContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpContent.addRule(CENTER_HORIZONTAL);
		addView(content, lpContent);

		// Decoder Text Layout
		RelativeLayout rlDecoding = new RelativeLayout(context);
		// Id 3 is what the "More" link anchors to with BELOW, so changing it breaks that
		// placement.
		rlDecoding.setId(3);

		TextView tvDecoding = new TextView(context);
		tvDecoding.setId(ID_TEXT);
		tvDecoding.setGravity(Gravity.CENTER_VERTICAL);
		tvDecoding.setTextColor(Color.WHITE);
		tvDecoding.setShadowLayer(DisplayUtils.dpToPixels(1), 0, 0, Color.BLACK);
		tvDecoding.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(13));
		tvDecoding.setTypeface(Typeface.MONOSPACE);
		tvDecoding.setText(R.string.decoder);
		tvDecoding.setPadding(0, 0, DisplayUtils.dpToPixels(5), 0);

		LayoutParams lpTxt = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTxt.addRule(CENTER_VERTICAL);
		rlDecoding.addView(tvDecoding, lpTxt);

		// Decoder Spinner Layout
		TintSpinner sDecoding = new TintSpinner(context);

		String[] items;
		// Only the modes the device supports are offered: H/W+ needs hardware decoding, H/W needs
		// OpenGL ES 2.0, and S/W is always present as the last item.
		if (Tools.isHardwareDecodeAvailable() && Tools.isOpenGL20Available(context)) {
			items = new String[] { "H/W+", "H/W", "S/W" };
		} else if (Tools.isHardwareDecodeAvailable()) {
			items = new String[] { "H/W+", "S/W" };
		} else if (Tools.isOpenGL20Available(context)) {
			items = new String[] { "H/W", "S/W" };
		} else {
			items = new String[] { "S/W" };
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		sDecoding.setAdapter(adapter);

		// Maps the chosen label back to a decoding constant; the spinner also reports its initial
		// selection after layout, so this can fire once with the current mode without a user tap.
		sDecoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String item = adapter.getItem(position);

				if (item.equals("H/W+")) {
					if (controller != null) {
						controller.onSettingChangeDecodingType(Constants.DECODING_FULL_HARDWARE);
					}
				} else if (item.equals("H/W")) {
					if (controller != null) {
						controller.onSettingChangeDecodingType(Constants.DECODING_HARDWARE);
					}
				} else if (item.equals("S/W")) {
					if (controller != null) {
						controller.onSettingChangeDecodingType(Constants.DECODING_SOFTWARE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// getPosition returns -1 when the current mode is not among the offered items, for example
		// H/W on a device without OpenGL ES 2.0; the spinner then keeps its first item.
		int selection;
		if (Global.decodingType == Constants.DECODING_FULL_HARDWARE) {
			selection = adapter.getPosition("H/W+");
		} else if (Global.decodingType == Constants.DECODING_HARDWARE) {
			selection = adapter.getPosition("H/W");
		} else {
			selection = adapter.getPosition("S/W");
		}

		if (selection != -1) {
			sDecoding.setSelection(selection);
		}

		LayoutParams lpSpinner = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSpinner.addRule(RIGHT_OF, ID_TEXT);
		lpSpinner.addRule(CENTER_VERTICAL);
		rlDecoding.addView(sDecoding, lpSpinner);

		LayoutParams lpDecoding = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Placing the decoder row below the text block and centering it lines it up under the
		// stats.
		lpDecoding.topMargin = DisplayUtils.dpToPixels(5);
		lpDecoding.addRule(BELOW, ID_CONTENT);
		lpDecoding.addRule(CENTER_HORIZONTAL);
		addView(rlDecoding, lpDecoding);

		// More Info Button
		final TextView bMore = new TextView(context);
		bMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPixels(18));
		bMore.setTextColor(0xFF317DD4);
		bMore.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

		// The underline span over the whole word makes the plain TextView look like a link.
		final SpannableString sStr = new SpannableString("More");
		sStr.setSpan(new UnderlineSpan(), 0, sStr.length(), 0);
		bMore.setText(sStr);

		LayoutParams lpMore = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpMore.addRule(BELOW, 3);
		lpMore.addRule(CENTER_HORIZONTAL);
		addView(bMore, lpMore);

		bMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a current channel a tap does nothing; with one, the link hides itself
				// and the overlay's video info is hidden before the dialog opens.
				if (Channel.currentChannel != null) {
					bMore.setVisibility(View.GONE);

					Channel channel = Channel.currentChannel;
					// The dialog text repeats the panel's stream stats and adds the channel's
					// name, code, description, last online time, likes, views, creator and display
					// URL.
					String sContent = " * Resolution : " + resolution + "\n * Bitrate : " + bitrate + " Kbit/s\n * Decoder : " + fDecoder
							+ "\n * Video Codec : " + videoCodec + "\n * Audio Codec : " + audioCodec + "\n\n * Name : " + channel.getName()
							+ "\n * Stream Code : " + channel.getCode() + "\n * Description : " + channel.getDescription() + "\n * Last Online : "
							+ channel.getLastOnline() + "\n * Likes : " + channel.getLikeCount() + "\n * Views : " + channel.getViewByAll() + "\n * Creator : "
							+ channel.getUserName() + "\n * Link :\n" + channel.getDisplayUrl();

					screen.hideVideoInfo();
					Dialog.showDialog(context, 2, sContent, channel.getName(), R.drawable.ic_launcher);
				}
			}
		});
	}
}
