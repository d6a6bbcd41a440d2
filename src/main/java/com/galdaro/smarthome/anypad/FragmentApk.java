/*
 * Shows download QR codes and address text for the iPhone and Android apps, in a layout chosen
 * from a theme file on storage. onCreateView reads the theme and inflates the layout, then
 * findViews binds the widgets and wires the browser button. setViews fills the widgets afterwards
 * and relies on findViews having run first. Each QR image is encoded at 300 by 300 from a
 * Constants string, and the back button pops this fragment off the back stack.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.galdaro.gateway.debugs.CreateQRImageTest;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.Constants;

/**
 * APK二维码
 * 
 */
public class FragmentApk extends Fragment{
	private View v;
	private ImageView img_ios_uri, img_android_uri;
	private ImageButton btn_back;
	private TextView apk_ios_uri, apk_android_uri;
	private Button apk_android_ap_uri;
	private String themeID;// 主题名称
	private Sdcardrw file_data;
	private App app;
	private Bitmap bitmap_and_uri = null;
	private ImageView img_middle;

	/**
	 * Pixel size handed to the QR encoder for both images.
	 */
	private int QR_WIDTH = 300;
	private int QR_HEIGHT = 300;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The theme file may be absent or hold "green" or "blue". Any other value uses the
		// default layout.
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			v = inflater.inflate(R.layout.fragment_apk, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.fragment_apk, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.fragment_apk_blue, container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_apk, container, false);
		}
		app = (App) getActivity().getApplication();
		findViews(v);
		setViews();
		return v;
	}

	private void findViews(View v) {
		img_ios_uri = (ImageView) v.findViewById(R.id.fimag_apk_ios_uri);
		img_android_uri = (ImageView) v.findViewById(R.id.fimag_apk_android_uri);
		btn_back = (ImageButton) v.findViewById(R.id.apk_btn_back);
		apk_ios_uri = (TextView) v.findViewById(R.id.apk_ios_uri);
		apk_android_uri = (TextView) v.findViewById(R.id.apk_android_uri);
		apk_android_ap_uri = (Button) v.findViewById(R.id.apk_android_ap_uri);
		// Fires an ACTION_VIEW intent for a fixed address, so the system chooses which app opens
		// it.
		apk_android_ap_uri.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri
						.parse("http://fir.im/f6kk");
				intent.setData(content_url);
				startActivity(intent);

			}
		});

	}

	/**
	 * The text views show the same strings that are encoded into the two images.
	 */
	private void setViews() {
		btn_back.setOnClickListener(backOnclick);
		img_android_uri.setImageBitmap(setQrCODE(Constants.ANDROIDDOWNLOAD_URI));
		img_ios_uri.setImageBitmap(setQrCODE(Constants.IPHONEDOWNLOAD_URI));
		apk_ios_uri.setText(Constants.IPHONEDOWNLOAD_URI);
		apk_android_uri.setText(Constants.ANDROIDDOWNLOAD_URI);
	}
	
	/**
	 * Returns null when the encoder throws WriterException, and setImageBitmap(null) then leaves
	 * the image view empty rather than failing.
	 */
	private Bitmap setQrCODE(String uri) {
		Bitmap bit = null;
		try {
			bit = CreateQRImageTest.Create2DCode(uri, QR_WIDTH,
					QR_HEIGHT);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bit;
	}

	/**
	 * popBackStack only queues the pop, and the fragment manager carries it out later.
	 */
	private View.OnClickListener backOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fm = FragmentApk.this.getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
