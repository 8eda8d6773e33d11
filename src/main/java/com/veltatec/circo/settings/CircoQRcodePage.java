/*
 * Shows a QR code on screen, encoding either an id passed in the launching Intent or the contact
 * name saved for the user's own mobile number, with the same text printed below it. onCreate
 * records analytics events and then calls bindComponent. bindComponent sizes an offscreen bitmap
 * from the display width, shows that bitmap in the ImageView, picks the text from the static
 * ischeck flag, encodes it and passes the module grid to drawQRCode. A caller that wants the
 * Intent path sets ischeck to 1 before starting the page, and onDestroy clears the flag again.
 */
package com.veltatec.circo.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatec.circo.main.CircoApp;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.veltatec.circo.main.UserInfo;
import com.veltatec.circo.utils.UI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelStartEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import org.magiclen.magicqrcode.QRCodeEncoder;

public class CircoQRcodePage extends Activity {
	private CircoApp application;
	private Tracker mTracker;
	private Bitmap bg;
	private Canvas canvas;
	private ImageView iv;
	private Bitmap bitmap = null;
	private QRCodeEncoder qr;
	private int vWidth;
	private int vHeight;
	private int centerX;
	private int centerY;
	private TextView txtPhone;
	/**
	 * Flag shared with callers across launches: only the value 1 makes bindComponent read the
	 * "InitId" extra, and any other value encodes the contact name.
	 */
	public static int ischeck=-1;
	private String initId="";
	private LinearLayout linearLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fabric is set up with Answers before Answers.getInstance() is used on the following
		// lines.
		Fabric.with(this, new Answers());
		setContentView(R.layout.circo_qrcode_page);
		Answers.getInstance().logLevelStart(new LevelStartEvent()
				.putLevelName("QRcodePage"));
		application = (CircoApp) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName("QRcodePage");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.enableAutoActivityTracking(false);
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.enableExceptionReporting(true);
		mTracker.send(new HitBuilders.EventBuilder().setCategory("QRcodePage")
				.setAction("enter").setLabel("welcome").build());
		bindComponent();
	}
	
	private void bindComponent() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_back_bar);
		((TextView) actionBar.getCustomView().findViewById(R.id.barText))
				.setText(getString(R.string.CircoQRcodePage_title));
		iv = (ImageView) findViewById(R.id.iv);
		txtPhone = (TextView) findViewById(R.id.textView_phone);
		((ImageButton) getActionBar().getCustomView()
				.findViewById(R.id.btnBack))
				.setOnClickListener(onClickListener);

		iv = (ImageView) findViewById(R.id.iv);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		Log.i(MainPage.MAINPAGELOG, size.x + " " + size.y);
		Log.e(MainPage.MAINPAGELOG, "x= "+size.x+" y= "+size.y);
		// The bitmap side follows the display width. A 720-pixel-wide screen gives 512, and a
		// 1080-wide screen gives 1024, which drawQRCode then draws with its 50-pixel margin.
		if (size.x < 1024) {
			vWidth = 512;
			vHeight = 512;
		} else {
			vWidth = 1024;
			vHeight = 1024;
		}

		bg = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bg);
		
		// The canvas draws into bg itself, so what drawQRCode paints shows in the ImageView that
		// holds bg.
		iv.setImageBitmap(bg);

		Log.e("QRDebug", "ischeck = "+ischeck);
		// The Intent path expects the launching Intent to carry extras with an "InitId" string.
		if (ischeck == 1) {

			initId = getIntent().getExtras().getString("InitId");
			qr = new QRCodeEncoder(initId);
			txtPhone.setText(initId);
		} else {
			// The same contact-name lookup feeds both the encoder and the label, so the label
			// always matches what a scanner reads.
			qr = new QRCodeEncoder(UI.getContactName(this,
					UserInfo.getUserMobileNo(this))); // qr code instance
			txtPhone.setText(UI.getContactName(this,
					UserInfo.getUserMobileNo(this)));
		}

		// A higher error-correction level makes the code denser for the same text, which gives
		// smaller modules on the fixed bitmap.
		qr.setErrorCorrect(QRCodeEncoder.ErrorCorrect.MAX);

		// drawQRCode reads this grid as square and paints true cells dark.
		boolean[][] qrData = qr.encode(); // generate qr code data.

		drawQRCode(canvas, qrData); // draw to your canvas
		
	}
	
	/**
	 * Paints the whole canvas white, then draws every true cell as a black square of a whole
	 * number of pixels, centred on the canvas. The first index gives x and the second gives y.
	 * Integer division leaves some pixels over, and these go into the offsets.
	 */
	public static void drawQRCode(Canvas canvas, boolean[][] qrData) {
		Paint paint;

		paint = new Paint();

		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Log.e("QRDebug", "width= "+width+"  height= "+height);

		int size = Math.min(width, height);
		int qrSize;
		
		int offsetImageX;
		int offsetImageY;
		// clear canvas
		paint.setColor(Color.WHITE);
		canvas.drawRect(new Rect(0, 0, width, height), paint);

		// The margin is chosen from the canvas width alone, while the module size uses the smaller
		// side.
		if (width<600){
			// The code fills the canvas inside a margin of at least 15 pixels and is centred.
			// Example: a 512 canvas and 33 modules give (512-30)/33 = 14 pixels per module;
			// qrImgSize is 14*33 = 462, and the offset is (512-462)/2 = 25.
			qrSize = (size - 2 * (5*3)) / qrData.length;
			
			int qrImgSize = qrSize * qrData.length;
			offsetImageX = (width - qrImgSize) / 2;
			offsetImageY = (height - qrImgSize) / 2;
		}else{
			// The same inside a margin of at least 50 pixels. Example: a 1024 canvas and 33
			// modules give (1024-100)/33 = 28 pixels per module; qrImgSize = 924 and the offset
			// = (1024-924)/2 = 50, so the code spans 50 to 974.
			qrSize = (size - 2 * (50)) / qrData.length;
			
			int qrImgSize = qrSize * qrData.length;
			offsetImageX = (width - qrImgSize) / 2;
			offsetImageY = (height - qrImgSize) / 2;
		}
		Log.e("QRDebug", "offsetImageX= "+offsetImageX+"  offsetImageY=  "+offsetImageY);
		paint.setColor(Color.BLACK);

		// Both loops are bounded by qrData.length, so a grid that is not square would not be drawn
		// in full.
		for (int i = 0; i < qrData.length; ++i) {
			for (int j = 0; j < qrData.length; ++j) {
				if (qrData[i][j]) {
					int x = i * qrSize + offsetImageX;
					int y = j * qrSize + offsetImageY;
						canvas.drawRect(new Rect(x, y, x + qrSize, y + qrSize),
							paint);
				}
			}
		}
	}

	/**
	 * Only the back button is handled. It logs the click to both analytics services and then
	 * closes the page.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				Answers.getInstance().logLevelStart(new LevelStartEvent()
						.putLevelName("Back"));
				mTracker.setScreenName("QRcodePage");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				mTracker.enableAutoActivityTracking(false);

				mTracker.enableAdvertisingIdCollection(true);
				mTracker.enableExceptionReporting(true);

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("QRcodePage").setAction("Click")
						.setLabel("QRcodePage Back").build());
				// finish leads to onDestroy, which resets ischeck.
				finish();
				break;
			default:
				break;
			}
		}

	};
	@Override
	protected void onDestroy() {
		// Resetting here makes the next launch use the contact name unless a caller sets ischeck
		// to 1 again.
		ischeck=-1;
		super.onDestroy();
	}
}
