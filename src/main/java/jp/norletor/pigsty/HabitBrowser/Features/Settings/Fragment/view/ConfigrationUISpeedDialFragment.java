/*
 * Configures the speed dial screen: bounds its two count sliders by the window size, and lets the
 * user pick, crop and store a background image shown as an entry's icon. Picking takes two
 * activity round trips: the chooser result (request 3001) is resolved to a file path and sent to
 * CropImage with output to backgroundimage.tmp, and the crop result (request 3004) is shrunk into
 * backgroundimage. Both files live in the speeddialbackground directory, which setBackgroundImage
 * reads to refresh the icon.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.Preference;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage;
import jp.norletor.pigsty.HabitBrowser.Component.View.Preference.SeekBarPreference;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationCommonFragment;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationUISpeedDialFragment extends AbstractConfigrationCommonFragment
{
  @Override
  protected int getTitleResourceId()
  {
    return R.string.conf_ui_speeddial_title;
  }

  @Override
  protected int getViewResourceId()
  {
    return R.xml.configration_ui_speeddial;
  }

  @Override
  protected void init()
  {
    super.init();

    // Each step is the pixel value returned for 80 dp; v_count is capped by window width and
    // h_count by height, each rounded down, e.g. 1080 px / 240 px gives 4.
    final int MinWidth = UIUtil.convertDpPx(80);
    final Point point = App.getWindowSize();

    SeekBarPreference pref = (SeekBarPreference)this.findPreference("conf_ui_speeddial_v_count");
    pref.setMaxValue(point.x / MinWidth);

    pref = (SeekBarPreference)this.findPreference("conf_ui_speeddial_h_count");
    pref.setMaxValue(point.y / MinWidth);

    // Runs last so the icon reflects whatever image is already stored when the screen opens.
    this.setBackgroundImage();
  }

  /**
   * Shows the stored background as the entry's icon, or clears the icon when no file exists or it
   * cannot be decoded into a bitmap.
   */
  private void setBackgroundImage()
  {
    final Preference pref = this.findPreference("conf_speeddial_select_background_image");
    File imageFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage");
    if (imageFile.exists() == false)
    {
      pref.setIcon(null);
    }
    else
    {
      Bitmap bmp = ImageUtil.readBitmapFile(imageFile);
      if (bmp != null)
      {
        BitmapDrawable dr = new BitmapDrawable(bmp);
        pref.setIcon(dr);
      }
      else
      {
        pref.setIcon(null);
      }
    }
  }

  @Override
  public boolean onPreferenceClick(final Preference preference)
  {
    boolean res = false;

    final String key = preference.getKey();

    if (key == null || key.length() == 0)
    {
      res = super.onPreferenceClick(preference);
    }
    else if ("conf_speeddial_select_background_image".equals(key))
    {
      final Intent intent = new Intent();
      // API 19 and above use ACTION_OPEN_DOCUMENT, older versions ACTION_GET_CONTENT; both are
      // limited to image types and wrapped in a chooser.
      if (Build.VERSION.SDK_INT >= 19) // Build.VERSION_CODES.KITKAT
      {
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
      }
      else
      {
        intent.setAction(Intent.ACTION_GET_CONTENT);
      }
      intent.setType("image/*");
      this.startActivityForResult(Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), 3001);

      res = true;
    }
    else
    {
      res = super.onPreferenceClick(preference);
    }
    return res;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode)
    {
    case 3001:
      if ((Activity.RESULT_OK == resultCode) && (intent != null))
      {
        try
        {
          // If no path can be obtained the crop step is skipped; exceptions are logged.
          final String path = App.getContentFilePath(intent.getData());
          if (!Is.isBlank(path))
          {
            final File tmpFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage.tmp"); //$NON-NLS-1$

            final Intent crop = new Intent(this.getActivity(), CropImage.class);
            crop.putExtra("image-path", path); //$NON-NLS-1$
            crop.putExtra("output-path", tmpFile.getAbsolutePath()); //$NON-NLS-1$
            crop.putExtra("aspectX", 0); //$NON-NLS-1$
            crop.putExtra("aspectY", 0); //$NON-NLS-1$
            // The crop result arrives back in onActivityResult under 3004.
            this.startActivityForResult(crop, 3004);
          }
        }
        catch (final Exception ex)
        {
          Util.LogError(ex);
        }
      }
      break;
    case 3004:
      if ((Activity.RESULT_OK == resultCode) && (intent != null))
      {
        final String path = intent.getStringExtra("image-path"); //$NON-NLS-1$
        // The returned image-path is checked only for being non-blank; the image itself is read
        // from the temporary file the crop step was told to write.
        if (!Is.isBlank(path))
        {
          final File tmpFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage.tmp"); //$NON-NLS-1$
          final File outFile = new File(IOUtil.getDirectory("speeddialbackground"), "backgroundimage"); //$NON-NLS-1$
          try
          {
            ImageUtil.getSize(tmpFile);

            final Point windowSize = App.getWindowSize();
            // The thumbnail's limit is half the window's longer side, e.g. 1080 x 1920 gives 960.
            int maxSize = Math.max(windowSize.x, windowSize.y);
            maxSize /= 2;

            ImageUtil.thumbnail(tmpFile, outFile, maxSize, false);

            // The icon is refreshed only after the thumbnail is written. An exception skips the
            // refresh, and the temporary file is deleted either way.
            tmpFile.delete();

            this.setBackgroundImage();
          }
          catch (final Exception ex)
          {
            Util.LogError(ex);
            tmpFile.delete();
          }
        }
      }
      break;
    default:
      break;
    }

  }

  @Override
  protected void setFragmentTransaction()
  {
  }

}
