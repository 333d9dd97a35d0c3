/*
 * Runs as a dialog-styled activity that lets the user pick an installed app entry and hands it
 * back to the caller as an IntentInfo under the "intentinfo" result extra. A caller starts it
 * through showAll or showAppShortcut with a KIND extra, and onCreate turns that into a menu of
 * list types. Each list method queries PackageManager on a worker thread, sorts the entries by
 * label in natural order, and posts back to build a list dialog whose rows take icons from a
 * byte-bounded LRU cache filled by async loads. A pick serializes an explicit intent with toUri,
 * tags it with a kind number (0 launcher, 1 shortcut, 2 share, 3 web view), clears any stored icon
 * for that URI, sets the result and finishes through doFinish, which empties the cache. Shortcuts
 * take an extra round trip through the provider activity and onActivityResult.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;

public class ApplicationSelectDialog extends AbstractDialogActivity {
	
	/**
	 * Request code the show methods pass to startActivityForResult; the caller's onActivityResult
	 * sees RESULT_OK with an IntentInfo under "intentinfo" when an entry was picked.
	 */
	public static final int REQUEST_SELECT_APPLICATION = 3001;
	/**
	 * Request code for the shortcut provider this activity starts itself; it is handled in
	 * onActivityResult here and never reaches the caller.
	 */
	private static final int REQUEST_CREATE_SHORTCUT = 256;
	
	/**
	 * Icon bitmaps keyed by activity class name, bounded by total bytes rather than entry count: 5
	 * * 1024 * 1024 = 5,242,880 bytes.
	 */
	private LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(5 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, Bitmap value)
		{
			// Bytes held by one bitmap; a 96x96 ARGB_8888 icon has 384 row bytes, 384 * 96 =
			// 36,864, so about 142 such icons fit before the least recently used are evicted.
			return value.getRowBytes() * value.getHeight();
		}
	};
	
	/**
	 * Orders entries by label in natural order: ASCII letters compare without case and runs of
	 * digits compare by length and then digit by digit, so "App9" sorts before "App10".
	 */
	class RunAppIntentInfoComparator implements Comparator<RunAppIntentInfo>
	{
		/**
		 * Only A-Z are folded; when both chars are uppercase they compare as they are, since
		 * shifting both keeps the order. Example 'B' vs 'a': 'B' becomes 'b', which is above 'a',
		 * giving 1. Against a non-letter the upper letter is still folded, so 'A' vs '_' compares
		 * 'a' (97) with 95 and gives 1.
		 */
		private int compareChar(final char px, final char py)
		{
			// 大文字は小文字に変換して比較。文字は１文字のみ
			//
			// px &gt; py : 1
			// px == py : 0
			// px &lt; py : -1
			//
			final boolean xIsLarge = 'A' <= px && px <= 'Z';
			final boolean yIsLarge = 'A' <= py && py <= 'Z';
			final int toSmall = 'a' -  'A'; 
			int ret = 0;
			if ( xIsLarge && !yIsLarge )
			{
				final int sx = (px + toSmall);
				if ( sx > py )
				{
					ret = 1;
				} 
				else if ( sx < py )
				{
					ret = -1;
				} 
			}
			else if ( !xIsLarge && yIsLarge )
			{
				final int sy = (py + toSmall);
				if ( px > sy )
				{
					ret = 1;
				} 
				else if ( px < sy )
				{
					ret = -1;
				}
			} 
			else {
				if ( px > py )
				{
					ret = 1;
				} 
				else if ( px < py )
				{
					ret = -1;
				} 
			}
			return ret;
		}
		
		/**
		 * Returns negative, zero or positive like compareTo. It first skips the prefix the two
		 * strings share under compareChar, then walks both in alternating runs of digits and
		 * non-digits, starting with the type of the first differing character.
		 */
		private int strCmpLogical(final String x, final String y)
		{
			if ( x.length() == 0 && y.length() == 0 )
			{
				return 0;
			}
			// 前方比較
			int i = 0;
			int j = 0;
			final int iMax = x.length();
			final int jMax = y.length();
			while( i < iMax && j < jMax && compareChar(x.charAt(i),y.charAt(j)) == 0 )
			{
				++i;
				++j;
				if ( i >= iMax || j > jMax )
				{
					break;
				}
			}
			// One string ran out inside the shared prefix, so the shorter sorts first: "ab" vs
			// "abc" ends with i = 2 = iMax, giving 0 - 1 = -1; equal strings give 0.
			if ( i >= iMax || j >= jMax )
			{
				return (i < iMax ? 1 : 0) - (j < jMax ? 1 : 0);
			}
			// in and jn mark the exclusive end of the current run in each string; the flags record
			// whether that run is digits.
			int in = i+1;
			int jn = j+1;
			boolean xIsDec = ( '0' <= x.charAt(i) && x.charAt(i) <= '9' ); 
			boolean yIsDec = ( '0' <= y.charAt(j) && y.charAt(j) <= '9' );
			// Each pass compares one run of x with one run of y; a run grows while characters keep
			// the same digit or non-digit type.
			while ( i < iMax )
			{
				// x は残、y は末尾
				if ( j >= jMax )
				{
					// x still has characters but y is used up, so x sorts after y.
					return 1;
				}
				// 注目している文字の次のポインタを取得
				while ( in < iMax && (
						(xIsDec)?  ( '0' <= x.charAt(in) && x.charAt(in) <= '9' ) :  // 次の文字も数値なので値を比較する
							( '0' > x.charAt(in) || x.charAt(in) > '9')              // 次の文字は数字でないので文字を比較する
							) 
						)
				{
					++in;
				}
				while ( jn < jMax && (
						(yIsDec)?  ( '0' <= y.charAt(jn) && y.charAt(jn) <= '9' ) :  // 次の文字も数値なので値を比較する(文字と文字の場合があるので)
									( '0' > y.charAt(jn) || y.charAt(jn) > '9')              // 次の文字は数字でないので文字を比較する
									) 
						)
				{
					++jn;
				}
				
		        // Run lengths. For two digit runs the longer one wins, leading zeros included, so
		        // "a10" beats "a9" (2 > 1) and "a007" beats "a7" (3 > 1).
		        long lenx = in - i;
		        long leny = jn - j;
		        if ( xIsDec && yIsDec )
		        {
		            if (lenx>leny)
		            {
		                return 1;
		            }
		            else if (lenx<leny)
		            {
		                return -1;
		            }
		            // Digit runs of equal length compare from the left, which matches numeric
		            // order; "a25" vs "a31" returns -1 at '2' vs '3'.
		            while(i!=in)
		            {
		                if (x.charAt(i)>y.charAt(j))
		                {
		                    return 1;
		                }
		                else if (x.charAt(i)<y.charAt(j))
		                {
		                    return -1;
		                }
		                ++i;
		                ++j;
		            }
		        }
		        else
		        {
		        	// At least one run is text: characters are compared with compareChar over the
		        	// length of the shorter run, and the first difference decides.
		        	int d;
		            if ( lenx < leny )
		            { 
		                while(i != in)
		                {
			            	d = compareChar(x.charAt(i), y.charAt(j));
			            	if ( d != 0 )
		                    {
		                        return d;
		                    }
		                    ++i;
		                    ++j;
		                }
		            } 
		            else 
		            {
		                while (j != jn)
		                {
			            	d = compareChar(x.charAt(i), y.charAt(j));
			            	if ( d != 0 )
		                    {
		                        return d;
		                    }
		                    ++i;
		                    ++j;
		                }
		            }
		        }
		        
		        // Flip both flags for the next pass, since the run that follows in each string is
		        // of the other type.
		        xIsDec = (!xIsDec);
		        yIsDec = (!yIsDec);
			}
			
			// x is used up: equal when y is too, otherwise x sorts first.
			if ( j >= jMax )
			{
				return 0;
			}
			return -1;
		}	
		
		/**
		 * Falls back to String.compareTo if the natural comparison throws for any reason.
		 */
		public int compare(RunAppIntentInfo x, RunAppIntentInfo y) 
		{
			int ret = 0; 
			try
			{
				ret = strCmpLogical(x.getApplicationName(), y.getApplicationName());
			} 
			catch( Exception e ) 
			{
				ret = x.getApplicationName().compareTo(y.getApplicationName());
			}
		    return ret;
		}
	}
	

	/**
	 * Wraps one resolved activity together with the PackageManager used to load its label;
	 * setResolveInfo and setPm must be called before any getter.
	 */
	class RunAppIntentInfo
	{
		private ResolveInfo resolveInfo;
		private PackageManager pm = null;
		private String applicationName = null;
		private String activityPath = null;

		/**
		 * Fully qualified activity class name, cached on first use; it is the key into iconCache.
		 */
		private String getActivityPath()
		{
			if ( this.activityPath != null )
			{
				return this.activityPath;
			}
			this.activityPath = this.resolveInfo.activityInfo.name;
			return this.activityPath;
		}
		
		/**
		 * Loads the label once and keeps it; if loading throws, null is returned and the next call
		 * tries again, since only a non-null label is kept.
		 */
		public String getApplicationName()
		{
			if ( this.applicationName != null )
			{
				return this.applicationName;
			}
			try
			{
				this.applicationName = getResolveInfo().loadLabel(getPm()).toString();
			}
			catch( Exception e )
			{
				// NOP
			}
			return this.applicationName;
		}
		
		/**
		 * Returns the activity icon only when it is a BitmapDrawable; other drawable types fail
		 * the cast and give null, as does any load error. Nothing is cached here.
		 */
		public Bitmap getIcon() {
			Bitmap bitmap = null;
			try
			{
				bitmap = ((BitmapDrawable) getResolveInfo().loadIcon(getPm())).getBitmap();
			} 
			catch (Exception e)
			{
				// NOP
			}
			return bitmap;
		}
		public PackageManager getPm() {
			return pm;
		}
		public ResolveInfo getResolveInfo() {
			return resolveInfo;
		}
		public void setPm(PackageManager pm) {
			this.pm = pm;
		}
		
		public void setResolveInfo(ResolveInfo resolveInfo) {
			this.resolveInfo = resolveInfo;
		}
	}

	
	/**
	 * Every exit path runs through here, so cached icon bitmaps are dropped before the activity
	 * finishes.
	 */
	private void doFinish()
	{
		iconCache.evictAll();
		finish();
	}
	
	/**
	 * Lets anonymous listeners and runnables pass this activity as a Context, where a bare this
	 * would name the inner object.
	 */
	private ApplicationSelectDialog getActivity()
	{
		return this;
	}
	
	/**
	 * Dialog id 1: the four-choice menu. Positions map to list types in the order of the
	 * conf_array_runapp entries, so reordering that array changes which list opens.
	 */
	private Dialog show()
	{
		final String[] kinds = App.getResourceArrayStringsValue(R.array.conf_array_runapp);
		AlertDialog.Builder kindBuilder = new AlertDialog.Builder(this);
		kindBuilder.setTitle( App.getStrings(R.string.dialog_runapp_kind_title) );
		kindBuilder.setCancelable(true);
		kindBuilder.setItems( kinds , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 0 launcher apps, 1 shortcut providers, 2 share targets, 3 web link viewers; the
				// menu closes on the tap but the activity stays until the chosen list ends it.
				if ( which == 0 )
				{
					showChoiceRunAppApplicationList();
				}
				else if ( which == 1 )
				{
					showChoiceRunAppShortcutList();
				}
				else if ( which == 2 )
				{
					showChoiceRunAppShareList();
				}
				else if ( which == 3 )
				{
					showChoiceRunAppViewList();
				}
			}
		});
		// Cancel, back and a touch outside (enabled below) all end the activity without setting a
		// result.
		kindBuilder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doFinish();
			}
		});
		kindBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doFinish();
			}
		});
		AlertDialog dialog = kindBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * KIND 0 opens the four-choice menu; the reply reaches context's onActivityResult with
	 * REQUEST_SELECT_APPLICATION.
	 */
	public static void showAll(Activity context)
	{
		Intent intent = new Intent(context,ApplicationSelectDialog.class);
		intent.putExtra("KIND" , 0 );
		context.startActivityForResult(intent, REQUEST_SELECT_APPLICATION);
	}

	/**
	 * Same menu, but the reply is delivered to the fragment's onActivityResult.
	 */
	public static void showAll(Activity context , Fragment fragment)
	{
		Intent intent = new Intent(context,ApplicationSelectDialog.class);
		intent.putExtra("KIND" , 0 );
		fragment.startActivityForResult(intent, REQUEST_SELECT_APPLICATION);
	}
	
	/**
	 * KIND 1 opens the two-choice menu, apps and shortcuts only.
	 */
	public static void showAppShortcut(Activity context)
	{
		Intent intent = new Intent(context,ApplicationSelectDialog.class);
		intent.putExtra("KIND" , 1 );
		context.startActivityForResult(intent, REQUEST_SELECT_APPLICATION);
	}

	public static void showAppShortcut(Activity context , Fragment fragment)
	{
		Intent intent = new Intent(context,ApplicationSelectDialog.class);
		intent.putExtra("KIND" , 1 );
		fragment.startActivityForResult(intent, REQUEST_SELECT_APPLICATION);
	}
	
	/**
	 * Dialog id 0: like show() but with two choices, in the order of conf_array_runapp_shortcut.
	 */
	private Dialog showApplicationShortcut()
	{
		final String[] kinds = App.getResourceArrayStringsValue(R.array.conf_array_runapp_shortcut);
		AlertDialog.Builder kindBuilder = new AlertDialog.Builder(this);
		kindBuilder.setTitle( App.getStrings(R.string.dialog_runapp_kind_title) );
		kindBuilder.setCancelable(true);
		kindBuilder.setItems( kinds , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ( which == 0 )
				{
					showChoiceRunAppApplicationList();
				}
				else if ( which == 1 )
				{
					showChoiceRunAppShortcutList();
				}
			}
		});
		kindBuilder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doFinish();
			}
		});
		kindBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doFinish();
			}
		});
		AlertDialog dialog = kindBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * Builds one row per entry: the icon from iconCache or from an async load, plus the label.
	 */
	class ApplicationListAdapter extends ArrayAdapter<RunAppIntentInfo>
	{
		public ApplicationListAdapter( Context context, List<RunAppIntentInfo> list )
		{
			super( context, R.layout.dialog_applicationselect_applicationlist_item, list );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// convertView is reused when given, so its ImageView may still be tied to a load
			// started for an earlier row.
			if( convertView == null )
				convertView =
					(View) App.inflate(
							ApplicationSelectDialog.this, R.layout.dialog_applicationselect_applicationlist_item,
							parent, false );

			final RunAppIntentInfo item = getItem( position );
			final ImageView imageView = (ImageView) convertView.findViewById(R.id.DialogLayoutApplicationSelectApplicationListItemImageView);
			
			Bitmap icon = iconCache.get(item.getActivityPath());
			// Cache miss: the task fetches the icon, falls back to a default drawable tinted with
			// the theme foreground, and stores the result so later rows for this activity hit the
			// cache.
			if ( icon == null )
			{
				AsyncImageViewLoader.loadImage( App.getHandler() , imageView , new IImageLoadTask() {
					private boolean isCancel = false;
					// cancel() only records the request; isCancel() reports it.
					public void cancel() {
						this.isCancel = true;
					}
					public boolean isCancel() {
						return this.isCancel;
					}
					public Bitmap loadImage() {
						// タスクで取得
						Bitmap bitmap = IntentManager.getAppIconFromPath(item.getResolveInfo());
						if ( bitmap == null )
						{
							bitmap = ImageUtil.readBitmapResourceFillColor( R.drawable.ic_quickmenu_0, ThemeManager.getSelectThemeInfo().getThemeForeground() );
						}
						iconCache.put(item.getActivityPath(),bitmap);
						return bitmap;
					}
				});
			} 
			else
			{
				// Cache hit: any pending load on this reused ImageView is cancelled first, or it
				// could later overwrite the right icon with the previous row's.
				AsyncImageViewLoader.cancelTask(imageView);
				imageView.setImageBitmap(icon);
			}
			
			final TextView appNameTextView = (TextView)convertView.findViewById(R.id.DialogLayoutApplicationSelectApplicationListItemTextView);
			appNameTextView.setText(item.getApplicationName());
			
			return convertView;
		}
	}
	
	/**
	 * The spinner cannot be cancelled, so the user waits until the worker posts back. The worker
	 * lists launcher activities, wraps and sorts them, and posts through the app handler, where
	 * the list dialog is built.
	 */
	private void showChoiceRunAppApplicationList()
	{
		final ProgressDialog loadingDialog =  new ProgressDialog(this);
		loadingDialog.setMessage(App.getStrings(R.string.browser_title_loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		new Thread(new Runnable(){
			public void run() {
				
				final PackageManager pm = App.getContext().getPackageManager();
				final Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
				
				final List<RunAppIntentInfo> list = new ArrayList<RunAppIntentInfo>();
				for( final ResolveInfo resolveInfo : apps )
				{
					RunAppIntentInfo f = new RunAppIntentInfo();
					f.setResolveInfo(resolveInfo);
					f.setPm(pm);
					list.add(f);
				}
				
		        // Sorting calls getApplicationName on the entries it compares, so those labels are
		        // loaded and kept on the worker thread rather than while rows are drawn.
		        Collections.sort(list, new RunAppIntentInfoComparator() );
		        
				App.getHandler().post(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						
						// The adapter and the click listener share one list, so which indexes the
						// tapped entry.
						final ApplicationListAdapter adapter = new ApplicationListAdapter(getActivity(), list);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle( App.getStrings(R.string.dialog_runapp_kind_app_title) );
						builder.setCancelable(true);
						builder.setAdapter( adapter , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final RunAppIntentInfo info = list.get(which);
								
								// Explicit launcher intent for the chosen component; NEW_TASK
								// makes the target open in its own task when the stored intent is
								// run.
								final Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.setClassName( info.getResolveInfo().activityInfo.packageName , info.getResolveInfo().activityInfo.name);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								// Kind 0 marks a launcher entry. The intent is stored as its
								// toUri(0) string, and that same string keys IntentManager's
								// stored icons, so any icon kept under it is deleted before the
								// result is returned.
								IntentInfo intentInfo = new IntentInfo();
								intentInfo.setKind(0);
								intentInfo.setIntent(intent.toUri(0));
								intentInfo.setName(info.getApplicationName());
								
								final Intent result = new Intent();
								result.putExtra("intentinfo",intentInfo);
								
								IntentManager.deleteAppIconFromUri(intentInfo.getIntent());
								
								setResult(RESULT_OK,result);
								doFinish();
							}
						});
						builder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doFinish();
							}
						});
						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								doFinish();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
				
			}
		}).start();
	}

	/**
	 * Same flow as the launcher list, over activities that accept ACTION_SEND of text/plain; the
	 * result is kind 2, named by formatting the label into other_quickmenu_share_name.
	 */
	private void showChoiceRunAppShareList()
	{
		final ProgressDialog loadingDialog =  new ProgressDialog(this);
		loadingDialog.setMessage(App.getStrings(R.string.browser_title_loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		new Thread(new Runnable(){
			public void run() {

				
				final PackageManager pm = App.getContext().getPackageManager();
				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

				final List<RunAppIntentInfo> list = new ArrayList<RunAppIntentInfo>();
				for( final ResolveInfo resolveInfo : apps )
				{
					RunAppIntentInfo f = new RunAppIntentInfo();
					f.setResolveInfo(resolveInfo);
					f.setPm(pm);
					list.add(f);
				}
				
		        Collections.sort(list, new RunAppIntentInfoComparator());
		        
				App.getHandler().post(new Runnable() {
					public void run() {
						final ApplicationListAdapter adapter = new ApplicationListAdapter(getActivity(), list);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						loadingDialog.dismiss();
						builder.setTitle( App.getStrings(R.string.dialog_runapp_kind_share_title) );
						builder.setCancelable(true);
						builder.setAdapter( adapter , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final RunAppIntentInfo info = list.get(which);
								
								// The rebuilt intent keeps the action and the text/plain type next
								// to the component, as in the query.
								final Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setClassName( info.getResolveInfo().activityInfo.packageName , info.getResolveInfo().activityInfo.name);
								intent.setType("text/plain");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								IntentInfo intentInfo = new IntentInfo();
								intentInfo.setKind(2);
								intentInfo.setIntent(intent.toUri(0));
								intentInfo.setName( String.format(App.getStrings(R.string.other_quickmenu_share_name), info.getApplicationName() ));
								
								final Intent result = new Intent();
								result.putExtra("intentinfo",intentInfo);
								
								IntentManager.deleteAppIconFromUri(intentInfo.getIntent());
								
								setResult(RESULT_OK,result);
								doFinish();
							}
						});
						builder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doFinish();
							}
						});
						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								doFinish();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
				
			}
		}).start();
	}
	
	/**
	 * Lists activities that answer ACTION_CREATE_SHORTCUT; picking one does not return at once but
	 * starts that provider for a result, which onActivityResult finishes.
	 */
	private void showChoiceRunAppShortcutList()
	{
		final ProgressDialog loadingDialog =  new ProgressDialog(this);
		loadingDialog.setMessage(App.getStrings(R.string.browser_title_loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		new Thread(new Runnable(){
			public void run() {
				
				final PackageManager pm = App.getContext().getPackageManager();
				
				final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

				final List<RunAppIntentInfo> list = new ArrayList<RunAppIntentInfo>();
				for( final ResolveInfo resolveInfo : apps )
				{
					RunAppIntentInfo f = new RunAppIntentInfo();
					f.setResolveInfo(resolveInfo);
					f.setPm(pm);
					list.add(f);
				}
				
		        Collections.sort(list, new RunAppIntentInfoComparator());
		        
				App.getHandler().post(new Runnable() {
					public void run() {
						final ApplicationListAdapter adapter = new ApplicationListAdapter(getActivity(), list);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						loadingDialog.dismiss();
						builder.setTitle( App.getStrings(R.string.dialog_runapp_kind_sc_title) );
						builder.setCancelable(true);
						builder.setAdapter( adapter , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final RunAppIntentInfo info = list.get(which);
								
								final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
								intent.setClassName( info.getResolveInfo().activityInfo.packageName , info.getResolveInfo().activityInfo.name);
								
								// The list dialog closes on the tap, but the activity stays open
								// until the provider replies.
								startActivityForResult(intent, REQUEST_CREATE_SHORTCUT );
								
							}
						});
						builder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doFinish();
							}
						});
						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								doFinish();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
				
			}
		}).start();
	}
	
	/**
	 * Queries activities that handle ACTION_VIEW for an http URL, that is, apps able to open web
	 * links; the result is kind 3.
	 */
	private void showChoiceRunAppViewList()
	{
		final ProgressDialog loadingDialog =  new ProgressDialog(this);
		loadingDialog.setMessage(App.getStrings(R.string.browser_title_loading));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		
		new Thread(new Runnable(){
			public void run() {
				
				final PackageManager pm = App.getContext().getPackageManager();
				
				final Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.google.com"));
				final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
				
				final List<RunAppIntentInfo> list = new ArrayList<RunAppIntentInfo>();
				for( final ResolveInfo resolveInfo : apps )
				{
					RunAppIntentInfo f = new RunAppIntentInfo();
					f.setResolveInfo(resolveInfo);
					f.setPm(pm);
					list.add(f);
				}
				
		        Collections.sort(list, new RunAppIntentInfoComparator());
		        
				App.getHandler().post(new Runnable() {
					public void run() {
						final ApplicationListAdapter adapter = new ApplicationListAdapter(getActivity(), list);
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						loadingDialog.dismiss();
						builder.setTitle( App.getStrings(R.string.dialog_runapp_kind_other_title) );
						builder.setCancelable(true);
						builder.setAdapter( adapter , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final RunAppIntentInfo info = list.get(which);
								
								// The stored intent carries only the action and the chosen
								// component, no data URI; the name is formatted with
								// other_quickmenu_view_name.
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setClassName( info.getResolveInfo().activityInfo.packageName , info.getResolveInfo().activityInfo.name);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								IntentInfo intentInfo = new IntentInfo();
								intentInfo.setKind(3);
								intentInfo.setIntent(intent.toUri(0));
								intentInfo.setName( String.format(App.getStrings(R.string.other_quickmenu_view_name), info.getApplicationName() ));
								
								final Intent result = new Intent();
								result.putExtra("intentinfo",intentInfo);
								
								
								IntentManager.deleteAppIconFromUri(intentInfo.getIntent());
								
								setResult(RESULT_OK,result);
								doFinish();
							}
						});
						builder.setNegativeButton( App.getStrings(R.string.dialog_cancel) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doFinish();
							}
						});
						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								doFinish();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				});
				
			}
		}).start();
	}
	
	/**
	 * Only the shortcut provider's reply is handled. On RESULT_OK it packs the returned shortcut
	 * intent and name as kind 1 and stores its icon; on any other code no result is set, so the
	 * caller sees the default canceled result. The activity finishes either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode == REQUEST_CREATE_SHORTCUT )
		{
			if( resultCode == RESULT_OK ) {
				final Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				final String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				
				IntentInfo intentInfo = new IntentInfo();
				intentInfo.setKind(1);
				intentInfo.setIntent(intent.toUri(0));
				intentInfo.setName(name);
				
				final Intent result = new Intent();
				result.putExtra("intentinfo",intentInfo);

				// キャッシュ削除
				IntentManager.deleteAppIconFromUri(intentInfo.getIntent());
				
				// The icon comes either as a bitmap extra or as a resource reference in the
				// provider's package; the bitmap extra is taken when present.
				Bitmap bitmap = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				if ( bitmap == null )
				{
	                Intent.ShortcutIconResource iconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
	                if ( iconRes != null )
	                {
	                	try
	                	{
		                    final PackageManager pm = App.getContext().getPackageManager();
		                    Resources foreignResources = pm.getResourcesForApplication(iconRes.packageName);
		                    // getIdentifier works with a null type and package because
		                    // resourceName is in the full "package:type/name" form; any lookup or
		                    // decode failure leaves bitmap null and no icon is saved.
		                    int id = foreignResources.getIdentifier(iconRes.resourceName, null, null);
		                    bitmap = BitmapFactory.decodeResource(foreignResources, id);
	                	}
	                	catch(Exception e)
	                	{
	                		// NOP
	                	}
	                }
				}
				// The save follows the delete above under the same URI key, so the new icon
				// replaces any old one.
				if( bitmap != null ) {
					// ファイルへ保存
					IntentManager.saveUriIcon(intentInfo.getIntent(),bitmap);
				}
				
				setResult(RESULT_OK,result);
			}
			doFinish();
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, where a theme change
		// still affects the window.
		ThemeManager.applyDialogTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_common_layout);
		
		int kind = 0;
		Intent intent = getIntent();
		if ( intent != null )
		{
			kind = intent.getIntExtra("KIND", 0);
		}
		
		// KIND 1 maps to dialog id 0 (two choices); any other value, including a missing extra,
		// maps to id 1 (four choices).
		switch( kind )
		{
		case 1:
			showDialog(0);
			break;
		default:
			showDialog(1);
			break;
		}
		
		
	}
	
	/**
	 * showDialog calls this the first time an id is used and reuses that dialog afterwards; an
	 * unknown id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id )
		{
		case 1:
			dialog = show();
			break;
		case 0:
			dialog = showApplicationShortcut();
			break;
		}
		return dialog;
	}
	
}
