package jp.norletor.pigsty.HabitBrowser.Component.View.CropImage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.IOException;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;

/**
 * Crop screen. Shows the image at extra "image-path" with a crop rectangle; Save writes the part
 * inside it to "output-path" and returns RESULT_OK with that path as "image-path".
 * <ul>
 * <li>"aspectX", "aspectY": ratio kept by the rectangle; 0 leaves it free.</li>
 * <li>"outputX", "outputY": size of the written image when both are given. A larger crop is
 * scaled down to it; a smaller one is scaled up only when "scale" is true.</li>
 * </ul>
 * A ".jpg" or ".jpeg" output is written as JPEG, anything else as PNG.
 */
public class CropImage extends Activity {

	/** 表示用画像の長辺の上限 */
	private static final int MAX_DISPLAY_SIZE = 2048;

	private String imagePath = null;
	private String outputPath = null;
	private int outputX = 0;
	private int outputY = 0;
	private boolean scale = false;

	/** 表示用画像 */
	private Bitmap bitmap = null;
	/** 表示用画像の縮小率 */
	private int sampleSize = 1;
	/** 元画像のサイズ */
	private int imageWidth = 0;
	private int imageHeight = 0;

	private CropImageView cropImageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.applyActivityTheme(this, false);
		OrientationManager.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.component_cropimage);
		setTitle(App.getStrings(R.string.dialog_list_trimming));

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("image-path");
		outputPath = intent.getStringExtra("output-path");
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		scale = intent.getBooleanExtra("scale", false);

		bitmap = readImage();
		// An image that cannot be read ends the screen as cancelled.
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		cropImageView = (CropImageView) findViewById(R.id.image);
		cropImageView.setImageBitmap(bitmap, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Reads the image, halved until its longer side fits MAX_DISPLAY_SIZE.
	 */
	private Bitmap readImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		imageWidth = options.outWidth;
		imageHeight = options.outHeight;
		while (Math.max(imageWidth, imageHeight) / sampleSize > MAX_DISPLAY_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(imagePath, options);
	}

	/**
	 * Cuts the rectangle out of the original file at full resolution, sizes it and writes it.
	 */
	private void save() {
		Rect crop = cropImageView.getCropRect();
		Rect src = new Rect(crop.left * sampleSize, crop.top * sampleSize,
				Math.min(crop.right * sampleSize, imageWidth), Math.min(crop.bottom * sampleSize, imageHeight));

		Bitmap result;
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);
			result = decoder.decodeRegion(src, null);
			decoder.recycle();
		} catch (IOException e) {
			// Formats the region decoder cannot read are cut from the displayed image.
			result = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
		}

		if (outputX > 0 && outputY > 0 && (scale || result.getWidth() > outputX || result.getHeight() > outputY)) {
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		}

		String name = outputPath.toLowerCase();
		Bitmap.CompressFormat format = (name.endsWith(".jpg") || name.endsWith(".jpeg"))
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		ImageUtil.saveBitmap(result, new File(outputPath), format, 100);

		Intent data = new Intent();
		data.putExtra("image-path", outputPath);
		setResult(RESULT_OK, data);
		finish();
	}
}
