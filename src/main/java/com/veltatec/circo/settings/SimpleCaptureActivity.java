package com.veltatec.circo.settings;

import io.github.xudaojie.qrcodelib.CaptureActivity;

/**
 * Scans a circo's QR code. The text is handed over through QRcodename, which AddCircoPage and
 * AddCircoDevicePage2 read in onResume (they ignore the activity result) and clear when done.
 */
public class SimpleCaptureActivity extends CaptureActivity {
	public static String QRcodename = "";

	@Override
	protected void handleResult(String resultString) {
		// The field is static, so the text stays after this activity finishes until a reader
		// clears it.
		QRcodename = resultString;
		finish();
	}
}
