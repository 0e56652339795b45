/*
 * Decides on each run whether to show the rate-the-app dialog. It keeps a launch counter, the
 * first-launch time and an opt-out flag in the private "apprater" preferences file. The dialog
 * appears once the count reaches 2 and two days have passed since the first recorded launch. Its
 * three buttons share the dialog, and the "No, thanks" listener also receives this run's editor.
 */
package com.seldetra.socksserverultimate;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class RateAppRunnable implements Runnable {
    final viewStart activity;
    RateAppRunnable(viewStart activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
		final AppRaterHelper ar = activity.appRater;
		Context context = activity;
		 SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	        // An opted-out user returns here before the counter is incremented, so the stored
	        // count stops changing.
	        if (prefs.getBoolean("dontshowagain", false)) { return ; }
	        
	        int APP_LAUNCH_TIMES = 2;
	    	int APP_DAYS_UNTIL_PROMPT = 2;
	    	
	        SharedPreferences.Editor editor = prefs.edit();
	        
	        // Increment launch counter
	        long launch_count = prefs.getLong("launch_count", 0) + 1;
	        editor.putLong("launch_count", launch_count);

	        // Get date of first launch
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	        // A stored 0 means no first launch was recorded yet, so the current time becomes the
	        // start of the waiting period.
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }

	        // Wait at least n days before opening
	        if (launch_count >= APP_LAUNCH_TIMES) {
	            // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, which fits in an int. For example, on
	            // a second run one day after the first, the count check passes but this check
	            // fails, so the dialog waits for a later run.
	            if (System.currentTimeMillis() >= date_firstLaunch + 
	                    (APP_DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
	                final Dialog dialog = new Dialog(context);
	                dialog.setTitle("Rate " + context.getResources().getString(R.string.app_name));
	                
	                LinearLayout l = ar.viewFactory.createVerticalLayout(context);
	                LinearLayout ll = ar.viewFactory.createVerticalLayout(context);
	        		ScrollView sv = ar.viewFactory.createScrollView(context);
	        		sv.addView(l);
	        		ll.addView(sv);
	                
	                TextView tv = new TextView(context);
	                tv.setText("If you enjoy using " + context.getResources().getString(R.string.app_name) + ", please take a moment to rate it. Thanks for your support! For questions you can always contact us at contact@vendor.example");
	                tv.setWidth(240);
	                tv.setPadding(4, 0, 4, 10);
	                l.addView(tv);

	                Button rateButton = new Button(context);
	                rateButton.setText("Rate " + context.getResources().getString(R.string.app_name));
	                rateButton.setOnClickListener(new RateAppClickListener(ar, context, dialog));     
	                l.addView(rateButton);

	                Button laterButton = new Button(context);
	                laterButton.setText("Remind me later");
	                laterButton.setOnClickListener(new DismissDialogClickListener(ar, dialog));
	                l.addView(laterButton);

	                Button noThanksButton = new Button(context);
	                noThanksButton.setText("No, thanks");
	                noThanksButton.setOnClickListener(new RateNoThanksListener(ar, editor, dialog));
	                l.addView(noThanksButton);

	                dialog.setContentView(ll);        
	                dialog.show();  
	            }
	        }

	        // Runs whether or not the dialog was shown, saving the new count and, on the first
	        // run, the first-launch time.
	        editor.commit();
	}
}
