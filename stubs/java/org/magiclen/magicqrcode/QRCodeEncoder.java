// Stand-in for MagicQRCode (org.magiclen.magicqrcode.QRCodeEncoder), which no registry serves:
// hands the encoding to zxing core and returns the module matrix, [x][y], true = dark, no quiet zone.
package org.magiclen.magicqrcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeEncoder {

	public enum ErrorCorrect {
		MAX(ErrorCorrectionLevel.H);

		final ErrorCorrectionLevel level;

		ErrorCorrect(ErrorCorrectionLevel level) {
			this.level = level;
		}
	}

	private final String text;
	private ErrorCorrectionLevel level = ErrorCorrectionLevel.L;

	public QRCodeEncoder(String text) {
		this.text = text;
	}

	public void setErrorCorrect(ErrorCorrect errorCorrect) {
		level = errorCorrect.level;
	}

	public boolean[][] encode() {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		ByteMatrix matrix;
		try {
			matrix = Encoder.encode(text, level, hints).getMatrix();
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
		for (int x = 0; x < matrix.getWidth(); x++)
			for (int y = 0; y < matrix.getHeight(); y++)
				modules[x][y] = matrix.get(x, y) == 1;
		return modules;
	}
}
