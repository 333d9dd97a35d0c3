/*
 * Static helpers that decode images from files, app resources, byte arrays or a URL into Bitmaps,
 * recolor them pixel by pixel, scale them into thumbnails and encode them back to PNG bytes or
 * files. Recoloring either replaces every visible pixel's RGB with one color while keeping its
 * alpha, or blends a color over each pixel's brightness; fillColor and overlayColor first copy
 * into the shared colorConfig format, while fillColorSrc edits its argument. File thumbnails take
 * two steps: a power-of-two subsampled decode, then an exact scale merged with the JPEG EXIF
 * rotation or flip by createMatrix. Most methods catch exceptions and return null or a default
 * instead of throwing.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.Http.HttpGetRunnable;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Model.HttpResponse;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * イメージ操作ユーティリティ<br>
 */
public class ImageUtil {
	/** 色加工時のビットマップ設定 */
	private static Bitmap.Config colorConfig = Bitmap.Config.ARGB_4444;
	/** メニューアイコンサイズ */
	private static final int menuIconSize = UIUtil.convertDpPx(32);

	/**
	 * カラー値補正メソッド<br>
	 * <p>色の値がはみ出す場合（-・・・255　以上の場合等）あり、
	 * その場合これを利用して補正を行います。<br>
	 *
	 * @param value カラー値<br>
	 *
	 * @return 補正後の値<br>
	 */
	private static int clamp(int value) {
		// Keeps a channel inside 0..255 so it fits in 8 bits when shifted into a packed color, for
		// example 300 becomes 255 and -12 becomes 0.
		int ret = value;
		if (ret < 0) {
			ret = 0;
		} else if (ret > 255) {
			ret = 255;
		}
		return ret;
	}

	/**
	 * ビットマップ→byte[]変換<br>
	 * <p>ビットマップを、byte[]（PNG）に変換します。<br>
	 *
	 * @param bitmap ビットマップ<br>
	 *
	 * @return byte[]<br>
	 */
	public static byte[] convertBitmapBytes(Bitmap bitmap) {
		// A null bitmap, or a compress call that throws, both give null, because the exception is
		// swallowed and binary keeps its initial value. PNG is lossless, so the quality argument
		// of 100 has no effect on the output.
		byte[] binary = null;
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			binary = baos.toByteArray();
		} catch (Exception ex) {
		} finally {
			IOUtil.close(baos);
		}
		return binary;
	}

	/**
	 * byte[]→ビットマップ変換<br>
	 * <p>byte[]を、ビットマップに変換します。<br>
	 * ビットマップに変換に失敗したらnull。<br>
	 *
	 * @param binary byte[]<br>
	 *
	 * @return ビットマップ<br>
	 */
	public static Bitmap convertBytesBitmap(byte[] binary) {
		Bitmap bitmap = null;
		// Null or empty input returns null without calling the decoder; a decode failure also ends
		// in null, either from the decoder's own null or from the swallowed exception.
		if ((binary == null) || (binary.length == 0)) {
			return bitmap;
		}
		try {
			bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length, createReadImageOption());
		} catch (Exception ex) {
		}
		return bitmap;
	}

	/**
	 * 画像→byte[]変換<br>
	 * <p>Drawableを、byte[]（PNG）に変換します。<br>
	 *
	 * @param drawable Drawable<br>
	 *
	 * @return byte[]<br>
	 */
	public static byte[] convertDrawableBytes(Drawable drawable) {
		byte[] binary = null;
		if (drawable == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Only a BitmapDrawable can be encoded; any other Drawable throws ClassCastException
			// here, which is caught, so the method returns null.
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			binary = baos.toByteArray();
		} catch (Exception ex) {
		} finally {
			IOUtil.close(baos);
		}
		return binary;
	}

	/**
	 * Bitmap操作用Matrix作成<br>
	 * <p>Bitmap操作用Matrixを生成します。<br>
	 * Exifを元にマトリクスを生成します。<br>
	 *
	 * @param scale スケール<br>
	 * @param orientation Exif情報<br>
	 *
	 * @return Matrix<br>
	 */
	private static Matrix createMatrix(float scale, int orientation) {
		// Returns null when there is nothing to do (scale 1 and orientation normal or undefined),
		// which callers take as a sign to reuse the bitmap unchanged. Otherwise the scale is
		// applied first and each orientation step is post-concatenated after it; for scale 0.5
		// with ROTATE_90 the image is halved and then turned 90 degrees. Orientation values not
		// listed in the switch get the scale alone.
		Matrix matrix = null;
		if ((scale != 1) || ((orientation != ExifInterface.ORIENTATION_NORMAL) && (orientation != ExifInterface.ORIENTATION_UNDEFINED))) {
			matrix = new Matrix();
			matrix.postScale(scale, scale);
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:		// 水平
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					matrix.postScale(1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:		// 鉛直
					matrix.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:			// 右90度＋水平
					matrix.postRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					matrix.postScale(1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:		// 左90度＋水平
					matrix.postRotate(270);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					matrix.postScale(1, 1);
					break;
			}
		}
		return matrix;
	}

	/**
	 * Bitmap読み込みオプション作成<br>
	 * <p>Bitmapの読み込みオプションを生成します。<br>
	 *
	 * @return Bitmapの読み込みオプション<br>
	 */
	public static BitmapFactory.Options createReadImageOption() {
		// Decoding paths in this file share these options, except the subsampled file decode and
		// the URL decode, which build their own or none; false lets the decoder favor speed over
		// quality.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferQualityOverSpeed = false;
		return options;
	}

	/**
	 * ビットマップ色彩変更メソッド<br>
	 * <p>ビットマップを指定した色で塗りつぶします。<br>
	 * 塗りつぶし時、アルファ値を維持します。<br>
	 *
	 * @param bitmap 画像<br>
	 * @param color 塗りつぶし色<br>
	 *
	 * @return 色塗りつぶし後の画像<br>
	 */
	public static Bitmap fillColor(Bitmap bitmap, int color) {
		// Works on a mutable copy in colorConfig, so the source bitmap is left as it was and the
		// caller owns the returned copy; ARGB_4444 stores 4 bits per channel, so colors and alpha
		// are quantized. A null bitmap throws inside the try and yields null.
		Bitmap image = null;
		try {
			image = bitmap.copy(colorConfig, true);

			// 塗りつぶし色の分解
			int fr = (color >> 16 & 0xFF) << 16;
			int fg = (color >> 8 & 0xFF) << 8;
			int fb = color & 0xFF;

			// 画像サイズの取得
			int width = image.getWidth();
			int height = image.getHeight();
			// Pixels are read with a row stride equal to width, so the pixel at (x, y) sits at
			// offset y * width + x.
			int[] pixels = new int[width * height];

			// ピクセルデータを1次元配列に読み込む
			image.getPixels(pixels, 0, width, 0, 0, width, height);

			// カラーフィルター
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					int offset = (y * width) + x;
					int col0 = pixels[offset];

					// アルファ値の取得
					int alpha = (col0 >> 24) & 0xFF;

					// Fully transparent pixels are left alone, which keeps the shape's outline;
					// for fill 0xFF336699 a pixel 0x80FFFFFF becomes 0x80336699.
					if (alpha > 0) {
						pixels[offset] = (alpha << 24) | fr | fg | fb;
					}
				}
			}

			// ピクセルデータの1次元配列を画像データに設定
			image.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception exp) {
			image = null;
		}
		return image;
	}

	/**
	 * ビットマップ色彩変更メソッド<br>
	 * <p>ビットマップを指定した色で塗りつぶします。<br>
	 * アルファ値を維持します。<br>
	 *
	 * @param image 画像<br>
	 * @param color 塗りつぶし色<br>
	 *
	 * @return 色塗りつぶし後の画像<br>
	 */
	public static Bitmap fillColorSrc(Bitmap image, int color) {
		// 塗りつぶし色の分解
		int fr = (color >> 16 & 0xFF) << 16;
		int fg = (color >> 8 & 0xFF) << 8;
		int fb = color & 0xFF;

		// Same fill as fillColor, but written back into the given bitmap, so it must be mutable;
		// setPixels on an immutable bitmap throws IllegalStateException, and that or a null image
		// is caught and gives null.
		try {
			// 画像サイズの取得
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = new int[width * height];

			// ピクセルデータを1次元配列に読み込む
			image.getPixels(pixels, 0, width, 0, 0, width, height);

			// カラーフィルター
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					int offset = (y * width) + x;
					int col0 = pixels[offset];

					// アルファ値の取得
					int alpha = (col0 >> 24) & 0xFF;

					if (alpha > 0) {
						pixels[offset] = (alpha << 24) | fr | fg | fb;
					}
				}
			}

			// ピクセルデータの1次元配列を画像データに設定
			image.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception exp) {
			image = null;
		}
		return image;
	}

	/**
	 * イメージフォーマット取得メソッド<br>
	 * <p>イメージファイルのフォーマットを取得します。<br>
	 * JPGの場合「jpg」、それ以外は「png」が返ります。<br>
	 *
	 * @param src イメージファイル<br>
	 *
	 * @return 画像フォーマット<br>
	 */
	public static String getFormat(File src) {
		// inJustDecodeBounds reads only the header; an outMimeType such as "image/jpeg" ends in
		// "jpeg" and gives "jpg". Any other type, including non-PNG ones, stays "png", and an
		// unreadable file leaves outMimeType null, whose NPE is logged before "png" is returned.
		String ret = "png";
		try {
			// 画像読み込みオプションの作成
			BitmapFactory.Options options = createReadImageOption();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(src.getAbsolutePath(), options);

			String format = options.outMimeType.toLowerCase();
			if (format.endsWith("jpg") || format.endsWith("jpeg")) {
				ret = "jpg";
			}
		} catch (Exception exp) {
			Log.d(App.getAppName(), "getFormat", exp);
		}
		return ret;
	}

	/**
	 * アイコンサイズ画像取得メソッド<br>
	 * <p>アイコンサイズの画像を取得します。<br>
	 *
	 * @param resId リソースID<br>
	 *
	 * @return アイコンサイズ画像<br>
	 */
	public static Bitmap getIconSizeImage(int resId) {
		// The longer side is scaled to menuIconSize with expansion on, so small icons grow too; a
		// 64x32 source with a menuIconSize of 96 becomes 96x48. The decoded original is recycled
		// only if scaling produced a new object, since getThumbnauilBitmap returns its argument
		// when the scale is 1.
		Bitmap image = null;
		try {
			BitmapFactory.Options options = createReadImageOption();

			// イメージの読み込み
			Bitmap bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resId, options);
			image = ImageUtil.getThumbnauilBitmap(bitmap, menuIconSize, true);
			if (System.identityHashCode(bitmap) != System.identityHashCode(image)) {
				bitmap.recycle();
			}
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
		}
		return image;
	}

	/**
	 * アイコンサイズ画像取得メソッド<br>
	 * <p>アイコンサイズの画像を取得します。<br>
	 *
	 * @param resId リソースID<br>
	 * @param color 塗りつぶし色<br>
	 *
	 * @return アイコンサイズ画像<br>
	 */
	public static Bitmap getIconSizeImage(int resId, int color) {
		Bitmap image = null;
		try {
			BitmapFactory.Options options = createReadImageOption();

			// イメージの読み込み
			Bitmap bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resId, options);
			// fillColor copies, so the decoded bitmap can be recycled right after; the filled copy
			// is then recycled only if scaling returned a different object.
			Bitmap filled = ImageUtil.fillColor(bitmap, color);
			bitmap.recycle();
			image = ImageUtil.getThumbnauilBitmap(filled, menuIconSize, true);
			if (System.identityHashCode(filled) != System.identityHashCode(image)) {
				filled.recycle();
			}
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
		}
		return image;
	}

	/**
	 * イメージファイルサイズ取得メソッド<br>
	 * <p>イメージファイルのピクセル単位のサイズを取得します。<br>
	 * 取得に失敗した場合は「0」が設定されます。<br>
	 *
	 * @param src イメージファイル<br>
	 *
	 * @return サイズ<br>
	 */
	public static Point getSize(File src) {
		// Reads only the header, so no pixel memory is allocated. If an exception is thrown the
		// point stays (0, 0); the decoder itself reports -1 for width and height when it cannot
		// read the header.
		Point size = new Point();
		try {
			// 画像読み込みオプションの作成
			BitmapFactory.Options options = createReadImageOption();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(src.getAbsolutePath(), options);

			size.x = options.outWidth;
			size.y = options.outHeight;
		} catch (Exception exp) {
			Log.d(App.getAppName(), "getSize", exp);
		}
		return size;
	}

	/**
	 * サムネイル画像の生成（ビットマップ）<br>
	 * <p>画像からサムネイルを作成します。<br>
	 *
	 * @param srcImage サムネなし画像<br>
	 * @param size サムネイルサイズ<br>
	 * @param isExpand 拡大するか？（trueの場合拡大されます）<br>
	 *
	 * @return サムネイル画像<br>
	 */
	public static Bitmap getThumbnauilBitmap(Bitmap srcImage, int size, boolean isExpand) {
		// The scale comes from the longer side, and a square image uses its height. With isExpand
		// false an image that already fits keeps scale 1 and the same object is returned, so
		// callers must compare identity before recycling the source. Example: 200x100 with size 50
		// gives scale 0.25 and a 50x25 result; 40x20 with size 50 is returned as is unless
		// isExpand is true, which gives scale 1.25 and 50x25.
		Bitmap destImage;

		// サイズ取得
		float width = srcImage.getWidth();
		float height = srcImage.getHeight();

		// リサイズ率の決定
		float scale = 1;
		if (width > height) {
			if ((isExpand == true) || (width > size)) {
				scale = (float)size / width;
			}
		} else {
			if ((isExpand == true) || (height > size)) {
				scale = (float)size / height;
			}
		}
		if (scale != 1) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			destImage = Bitmap.createBitmap(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), matrix, true);
		} else {
			destImage = srcImage;
		}

		return destImage;
	}

	/**
	 * サムネイル画像の生成（ビットマップ）<br>
	 * <p>画像からサムネイルを作成します。<br>
	 *
	 * @param src サムネなし画像<br>
	 * @param size サムネイルサイズ<br>
	 *
	 * @return サムネイル画像<br>
	 */
	private static Bitmap getThumbnauilBitmap(File src, int size) {
		// The first decode only fills outWidth and outHeight, and its null result is overwritten
		// by the second decode.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// サムネなし画像を読み込み
		Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);

		// 画像のサイズ取得
		float width = options.outWidth;
		float height = options.outHeight;

		// リサイズ率の決定
		float scale = 1;
		if (width > height) {
			if (width > size) {
				// The ratio is truncated to an int sample size, and the decoder rounds it down to
				// a power of two, so the result is only roughly near size. For 4000x3000 with size
				// 1000 the ratio is 4 and the result is 1000x750; for 3000x2000 the ratio 3 is
				// used as 2, giving 1500x1000, and the caller's exact scale finishes the job.
				scale = width / size;
			}
		} else {
			if (height > size) {
				scale = height / size;
			}
		}
		options.inSampleSize = (int)scale;
		options.inJustDecodeBounds = false;

		// A sample size below 1 decodes the file at full resolution with default options.
		if (options.inSampleSize < 1) {
			bitmap = BitmapFactory.decodeFile(src.getAbsolutePath());
		} else {
			bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
		}

		return bitmap;
	}

	/**
	 * 透過カラー生成メソッド<br>
	 * <p>指定したカラーの透過カラーを生成します。<br>
	 *
	 * @param color カラー<br>
	 * @param alpha 透過カラー<br>
	 *
	 * @return アルファをセットしたカラー<br>
	 */
	public static int getTransparentColot(int color, int alpha) {
		// 地の色の分解
		int sr = (color >> 16 & 0xFF) << 16;
		int sg = (color >> 8 & 0xFF) << 8;
		int sb = color & 0xFF;
		return (alpha << 24) | sr | sg | sb;
	}

	/**
	 * カラー値オーバーレイメソッド<br>
	 * <p>オーバーレイした際のカラー値を返却します。<br>
	 *
	 * @param overlay オーバーレイ用カラー値<br>
	 * @param color カラー<br>
	 *
	 * @return オーバーレイ後のカラー値<br>
	 */
	private static int overlay(int overlay, int color) {
		// Integer overlay blend of one channel, where the base is the pixel brightness. For a base
		// below 128 it darkens: overlay 200 over 100 gives 200*100*2/255 = 156. Otherwise it
		// lightens: overlay 100 over 200 gives (300 - 78) * 2 - 255 = 189. clamp keeps both
		// branches in 0..255.
		return ((color >= 128) ? (clamp((((overlay + color) - ((overlay * color) / 255)) * 2) - 255)) : (clamp(((overlay * color) * 2) / 255)));
	}

	/**
	 * ビットマップ色彩変更メソッド<br>
	 * <p>ビットマップを指定した色でオーバーレイします。<br>
	 *
	 * @param image 画像<br>
	 * @param color カラー<br>
	 *
	 * @return カラーオーバーレイ後の画像<br>
	 */
	public static Bitmap overlayColor(Bitmap image, int color) {
		// Like fillColor it works on a colorConfig copy and leaves transparent pixels alone, but
		// each visible pixel keeps its shading: the fill color is blended over the pixel's grey
		// level rather than copied.
		Bitmap result = null;
		try {
			result = image.copy(colorConfig, true);

			// 塗りつぶし色の分解
			int fr = color >> 16 & 0xFF;
			int fg = color >> 8 & 0xFF;
			int fb = color & 0xFF;

			// 画像サイズの取得
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];

			// ピクセルデータを1次元配列に読み込む
			result.getPixels(pixels, 0, width, 0, 0, width, height);

			// カラーフィルター
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					int offset = (y * width) + x;
					int col0 = pixels[offset];

					// アルファ値の取得
					int alpha = (col0 >> 24) & 0xFF;

					if (alpha > 0) {
						int br = (col0 >> 16) & 0xFF;
						int bg = (col0 >> 8) & 0xFF;
						int bb = col0 & 0xFF;

						// Weighted grey level with weights 2, 4 and 1 over 7, so green counts
						// most; the largest value is (510 + 1020 + 255) / 7 = 255. White stays
						// white under any fill and black stays black, while mid grey 128 under a
						// red of 200 gives 201.
						int brightness = clamp(((br * 2) + (bg * 4) + bb) / 7);
						int r = ImageUtil.overlay(fr, brightness) << 16;
						int g = ImageUtil.overlay(fg, brightness) << 8;
						int b = ImageUtil.overlay(fb, brightness);

						pixels[offset] = (alpha << 24) | r | g | b;
					}
				}
			}

			// ピクセルデータの1次元配列を画像データに設定
			result.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception exp) {
			result = null;
		}
		return result;
	}

	/**
	 * ビットマップドロワブル生成<br>
	 * <p>ビットマップドロワブルを生成します。<br>
	 *
	 * @param image ビットマップ<br>
	 *
	 * @return ドロワブル<br>
	 */
	public static BitmapDrawable readBitmapDrawableBitmap(Bitmap image) {
		BitmapDrawable drawable = null;
		try {
			// Bounds are set to the bitmap's size so the drawable draws at its natural size; a
			// null image fails on getWidth and returns null.
			drawable = new BitmapDrawable(App.getResource(), image);
			drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
		} catch (Exception ex) {
			drawable = null;
		}
		return drawable;
	}

	/**
	 * ビットマップドロワブル生成<br>
	 * <p>ビットマップドロワブルを生成します。<br>
	 *
	 * @param file イメージファイル<br>
	 *
	 * @return ドロワブル<br>
	 */
	public static BitmapDrawable readBitmapDrawableFile(File file) {
		BitmapDrawable drawable = null;
		try {
			// Bounds come from a second, header-only read of the same file through getSize, so a
			// failed header read leaves 0x0 bounds.
			drawable = new BitmapDrawable(App.getContext().getResources(), file.getAbsolutePath());
			Point size = getSize(file);
			drawable.setBounds(0, 0, size.x, size.y);
		} catch (Exception ex) {
			drawable = null;
		}
		return drawable;
	}

	/**
	 * ビットマップドロワブル生成<br>
	 * <p>ビットマップドロワブルを生成します。<br>
	 *
	 * @param drawableId リソースID<br>
	 *
	 * @return ドロワブル<br>
	 */
	public static BitmapDrawable readBitmapDrawableResource(int drawableId) {
		BitmapDrawable drawable = null;
		try {
			BitmapFactory.Options options = ImageUtil.createReadImageOption();

			// イメージの読み込み
			Bitmap bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), drawableId, options);
			// If the resource cannot be decoded, bitmap is null and getWidth throws; the exception
			// is logged and null is returned.
			drawable = new BitmapDrawable(App.getResource(), bitmap);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
			drawable = null;
		}
		return drawable;
	}

	/**
	 * ビットマップドロワブル生成<br>
	 * <p>ビットマップドロワブルを生成します。<br>
	 *
	 * @param drawableId リソースID<br>
	 * @param color 描画色<br>
	 *
	 * @return ドロワブル<br>
	 */
	public static Drawable readBitmapDrawableResourceFillColor(int drawableId, int color) {
		BitmapDrawable drawable = null;
		try {
			BitmapFactory.Options options = ImageUtil.createReadImageOption();

			// イメージの読み込み
			Bitmap bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), drawableId, options);
			Bitmap filled = ImageUtil.fillColor(bitmap, color);
			drawable = new BitmapDrawable(App.getResource(), filled);
			drawable.setBounds(0, 0, filled.getWidth(), filled.getHeight());
			// The drawable holds the filled copy, not the decoded original, so the original can be
			// recycled once the drawable is built.
			bitmap.recycle();
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
			drawable = null;
		}
		return drawable;
	}

	/**
	 * ビットマップ生成<br>
	 * <p>ビットマップを生成します。<br>
	 *
	 * @param file イメージファイル<br>
	 *
	 * @return ビットマップ<br>
	 */
	public static Bitmap readBitmapFile(File file) {
		Bitmap bitmap = null;
		try {
			// Exceptions are swallowed with no log; a file the decoder cannot read also gives
			// null.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), createReadImageOption());
		} catch (Exception ex) {
		}
		return bitmap;
	}

	/**
	 * ビットマップ生成<br>
	 * <p>ビットマップを生成します。<br>
	 *
	 * @param resId リソースID<br>
	 *
	 * @return ビットマップ<br>
	 */
	public static Bitmap readBitmapResource(int resId) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), resId, createReadImageOption());
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * ビットマップ生成<br>
	 * <p>ビットマップを生成します。<br>
	 *
	 * @param drawableId リソースID<br>
	 * @param color 描画色<br>
	 *
	 * @return ビットマップ<br>
	 */
	public static Bitmap readBitmapResourceFillColor(int drawableId, int color) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = ImageUtil.createReadImageOption();

			// イメージの読み込み
			Bitmap image = BitmapFactory.decodeResource(App.getContext().getResources(), drawableId, options);
			// The returned bitmap is fillColor's ARGB_4444 copy; the full-color decode is recycled
			// because nothing else refers to it.
			bitmap = ImageUtil.fillColor(image, color);
			image.recycle();
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * アイコンファイル読み込みメソッド<br>
	 * <p>URLからアイコンを読み込みます。<br>
	 * 取得に失敗した場合はnullが返ります。<br>
	 *
	 * @param srcUrl アイコンURL<br>
	 *
	 * @return ファビコン<br>
	 */
	public static Bitmap readIcoFromUrl(String srcUrl) {
		// A one-element array lets the anonymous listener store its result in a local the method
		// can return. run() is invoked directly on the calling thread and the slot is read right
		// after it returns, so anything not stored by then, including errors ignored by onError,
		// comes back as null.
		final Bitmap[] bitmap = new Bitmap[]{ null };
		new HttpGetRunnable(srcUrl, null, new HttpGetRunnable.OnHttpGetRunnableListener() {
			@Override
			public void onError(Exception exp) { }
			@Override
			public void onResponse(HttpResponse result) throws Exception {
				if (result != null) {
					BufferedInputStream stream = null;
					try {
						stream = new BufferedInputStream(result.content);
						bitmap[0] = BitmapFactory.decodeStream(stream);
					} catch (Exception ex) {
						Util.LogError(ex);
					} finally {
						IOUtil.close(stream);
					}
				}
			}
		}).run();
		return bitmap[0];
	}

	/**
	 * ビットマップ保存<br>
	 * <p>ビットマップを保存します。<br>
	 *
	 * @param bitmap ビットマップ<br>
	 * @param destFile 保存先ファイル<br>
	 *
	 * @return なし<br>
	 */
	public static void saveBitmap(Bitmap bitmap, File destFile) {
		// Defaults to lossless PNG; the quality value has no effect for PNG.
		saveBitmap(bitmap, destFile, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * ビットマップ保存<br>
	 * <p>ビットマップを保存します。<br>
	 *
	 * @param bitmap ビットマップ<br>
	 * @param destFile 保存先ファイル<br>
	 * @param type 保存タイプ<br>
	 * @param quality 圧縮率<br>
	 *
	 * @return なし<br>
	 */
	public static void saveBitmap(Bitmap bitmap, File destFile, Bitmap.CompressFormat type, int quality) {
		BufferedOutputStream out = null;
		try {
			// The stream creates or truncates destFile before compress runs, so a failure
			// (including a null bitmap) is only logged and can leave an empty or partial file; the
			// finally block closes the stream on both paths.
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			bitmap.compress(type, quality, out);
		} catch (Exception ex) {
			Util.LogError(ex);
		} finally {
			IOUtil.close(out);
		}
	}

	/**
	 * サムネイル画像の生成（ファイル）<br>
	 * <p>画像からサムネイルを作成します。<br>
	 *
	 * @param srcFile サムネなし画像<br>
	 * @param size サムネイルサイズ（幅・高さの最大）<br>
	 * @param isExpand 拡大するか？（trueの場合拡大されます）<br>
	 *
	 * @return ビットマップ<br>
	 */
	public static Bitmap thumbnail(File srcFile, int size, boolean isExpand) {
		Bitmap destBitmap;
		// A missing file, or one the decoder cannot read, returns null. The format is guessed from
		// the source name and used only to decide whether to read EXIF.
		if (srcFile.exists() == false) {
			return null;
		}

		// 画像フォーマット
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		if (srcFile.getName().toLowerCase().endsWith(".jpg") || srcFile.getName().toLowerCase().endsWith(".jpeg")) {
			format = Bitmap.CompressFormat.JPEG;
		}

		// リサイズイメージの生成（画像サイズで）
		Bitmap resizeBitmap = getThumbnauilBitmap(srcFile, size);
		if (resizeBitmap == null) {
			return null;
		}

		// サイズ取得
		float width = resizeBitmap.getWidth();
		float height = resizeBitmap.getHeight();

		// リサイズ率の決定
		float scale = 1;
		if (width > height) {
			if ((isExpand == true) || (width > size)) {
				scale = (float)size / width;
			}
		} else {
			if ((isExpand == true) || (height > size)) {
				scale = (float)size / height;
			}
		}

		// Orientation stays normal for non-JPEG names or when EXIF cannot be read, and the failure
		// is logged.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (format == Bitmap.CompressFormat.JPEG) {
			try {
				ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (Exception exp) {
				Log.d(App.getAppName(), "exif", exp);
			}
		}
		Matrix matrix = createMatrix(scale, orientation);
		if (matrix != null) {
			// With ROTATE_90 the 1000x750 example comes out as 750x1000. When createMatrix returns
			// null the subsampled bitmap itself is returned.
			destBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
		} else {
			destBitmap = resizeBitmap;
		}

		return destBitmap;
	}

	/**
	 * サムネイル画像の生成（ファイル）<br>
	 * <p>画像からサムネイルを作成します。<br>
	 *
	 * @param srcFile サムネなし画像<br>
	 * @param destFile サムネイル画像<br>
	 * @param size サムネイルサイズ（幅・高さの最大）<br>
	 * @param isExpand 拡大するか？（trueの場合拡大されます）<br>
	 *
	 * @return なし<br>
	 */
	public static void thumbnail(File srcFile, File destFile, int size, boolean isExpand) {
		Bitmap destBitmap;

		// 画像フォーマット
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		// The output format follows the destination name, and EXIF orientation is read from the
		// source only when that destination name ends in .jpg or .jpeg. There is no exists check;
		// an unreadable source makes resizeBitmap null and nothing is written.
		if (destFile.getName().toLowerCase().endsWith(".jpg") || destFile.getName().toLowerCase().endsWith(".jpeg")) {
			format = Bitmap.CompressFormat.JPEG;
		}

		// リサイズイメージの生成（画像サイズで）
		Bitmap resizeBitmap = getThumbnauilBitmap(srcFile, size);
		if (resizeBitmap == null) {
			return;
		}

		// サイズ取得
		float width = resizeBitmap.getWidth();
		float height = resizeBitmap.getHeight();

		// リサイズ率の決定
		float scale = 1;
		if (width > height) {
			if ((isExpand == true) || (width > size)) {
				scale = (float)size / width;
			}
		} else {
			if ((isExpand == true) || (height > size)) {
				scale = (float)size / height;
			}
		}

		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (format == Bitmap.CompressFormat.JPEG) {
			try {
				ExifInterface exif = new ExifInterface(srcFile.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (Exception exp) {
				Log.d(App.getAppName(), "exif", exp);
			}
		}
		Matrix matrix = createMatrix(scale, orientation);
		if (matrix != null) {
			destBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
		} else {
			destBitmap = resizeBitmap;
		}

		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(destFile));
			destBitmap.compress(format, 100, out);
			// Flushes before the finally block closes the stream, so the buffered bytes reach the
			// file before it is closed.
			out.flush();
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
		} finally {
			IOUtil.close(out);
		}
		// Both bitmaps are released because the caller gets no result. When no matrix was needed
		// destBitmap is the same object as resizeBitmap, so the isRecycled check stops the second
		// recycle; each step has its own try so one failure does not skip the other.
		try {
			if (resizeBitmap.isRecycled() == false) {
				resizeBitmap.recycle();
			}
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
		}
		try {
			if (destBitmap.isRecycled() == false) {
				destBitmap.recycle();
			}
		} catch (Exception exp) {
			Log.d(App.getAppName(), "", exp);
		}
	}
}
