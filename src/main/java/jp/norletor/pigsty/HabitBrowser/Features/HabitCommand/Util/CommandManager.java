/*
 * Chooses an icon bitmap for a command URL. The URL is matched, ignoring case, against six fixed
 * habit: URLs, and the chosen drawable and the given color are passed to
 * ImageUtil.getIconSizeImage. Any other URL, including null, gets the default drawable.
 */
package jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Util;

import android.graphics.Bitmap;

import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;

public class CommandManager {
	
	public static Bitmap getCommandIcon(String url, int color) {
		// The literal is on the left, so a null url returns false here instead of throwing, and it
		// ends up in the default branch.
		if ("habit:bookmarks".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_11, color);
		}
		else if("habit:historys".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_22, color);
		}
		else if("habit:downloads".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_24, color);
		}
		else if("habit:settings".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_18, color);
		}
		else if("habit:home".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_21, color);
		}
		else if("habit:archives".equalsIgnoreCase(url)) {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_76, color);
		}
		else {
			return ImageUtil.getIconSizeImage(R.drawable.ic_quickmenu_0, color);
		}
	}
}
