// Stand-in for the QRCodeLib scanner screen (io.github.xudaojie.qrcodelib.CaptureActivity), which
// no registry serves. A camera is a device, so there is no preview: the screen (layout qr_camera,
// ids from the app's R as the library's R is not there) reads a QR code from a picture picked
// through gallery_tv, decoding it with zxing core, and hands the text to handleResult(String),
// which subclasses override.
package io.github.xudaojie.qrcodelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veltatec.circo.main.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	private static final String TAG = "CaptureActivity";
	private static final int REQUEST_IMAGE = 0x5143;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_camera);
		findViewById(R.id.back_ibtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.gallery_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_IMAGE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String text = decode(data.getData());
		if (text == null)
			Toast.makeText(this, "No QR code found", Toast.LENGTH_SHORT).show();
		else
			handleResult(text);
	}

	/** The text of the QR code in the picture, or null when there is none. */
	private String decode(Uri uri) {
		Bitmap bitmap;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + uri, e);
			return null;
		}
		if (bitmap == null) return null;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (ReaderException e) {
			Log.i(TAG, "no QR code in " + uri);
			return null;
		}
	}

	/** What the library does with a result: hand it back to the caller. Subclasses override it. */
	protected void handleResult(String resultString) {
		Intent intent = new Intent();
		intent.putExtra("result", resultString);
		setResult(RESULT_OK, intent);
		finish();
	}
}
