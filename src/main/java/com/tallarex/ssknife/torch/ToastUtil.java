package com.tallarex.ssknife.torch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread: a short-lived thread posts the work to the main-looper handler,
 * where the shared toast is created or updated.
 */
public class ToastUtil {
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static  Object toastLock = new Object();
	private static Toast toast = null;
	public static void show(final Context context, final String message, final int duration){
    	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mainHandler.post(new Runnable() {
					
					
					@Override
					public void run() {
						// reuse a single toast so repeated messages replace each other
						synchronized (toastLock) {
							if (toast != null) {
								toast.setText(message);
								toast.setDuration(duration);
							} else {
								// The first toast is built from the application context because it
								// is kept in a static field; later calls reuse it and ignore their
								// own context.
								toast = Toast.makeText(context.getApplicationContext(), message, duration);
							}
							toast.show();
						}
					}
				});
				
			}
		}).start();
    }
}
