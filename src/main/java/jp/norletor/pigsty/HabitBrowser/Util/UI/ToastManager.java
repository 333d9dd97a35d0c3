/*
 * Shows one short toast at a time through shared static state. Each call stamps id with the
 * current time, and every delayed callback checks that stamp, so only callbacks from the latest
 * call show or cancel the toast. If a toast is already present, it is cancelled and the new one
 * appears after 350 ms; otherwise the new one appears at once. In both cases it is cancelled 2500
 * ms after it appears, unless a newer call has taken over.
 */
package jp.norletor.pigsty.HabitBrowser.Util.UI;

import android.content.Context;
import android.widget.Toast;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;

public class ToastManager {
	private static Toast toast = null;
	private static long id = 0;

	public static void show(Context context, String text){
		final long i = System.currentTimeMillis();
		id = i;
		if (toast != null){
	        try{
	            if (toast != null){
	            	toast.cancel();
	        		toast = null;
	            }
	        }catch(Exception ex){}

	        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

	        App.getHandler().postDelayed(new Runnable(){
				public void run() {
					if (id == i && toast != null){
						toast.show();
						App.getHandler().postDelayed(new Runnable(){
							public void run() {
								if (id == i && toast != null){
							        try{
							            if (toast != null ){
							            	toast.cancel();
							        		toast = null;
							            }
							        }catch(Exception ex){}
								}
							}
						}, 2500);
					}
				}
			}, 350);
		}else{
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.show();
			App.getHandler().postDelayed(new Runnable(){
				public void run() {
					if (id == i && toast != null){
				        try{
				            if (toast != null ){
				            	toast.cancel();
				        		toast = null;
				            }
				        }catch(Exception ex){}
					}
				}
			}, 2500);
		}
	}
}
