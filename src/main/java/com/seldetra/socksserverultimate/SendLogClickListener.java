/*
 * Emails the service's log when clicked. It reads host, port, user, password and recipient from
 * the log settings screen and joins DataAccess's service.logItems into the body. It sends with
 * MailSender, using the mail user as sender, and reports the outcome in a message dialog.
 */
package com.seldetra.socksserverultimate;

import android.view.View;

final class SendLogClickListener implements View.OnClickListener {
    final viewSettingsLog activity;
    SendLogClickListener(viewSettingsLog activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
		String mailhost = activity.mailHostInput.getText().toString();
		
		// 465 stays if the port field is empty or not a number, such as "abc"; a field of "587"
		// replaces it.
		int mailport = 465;
		try {
			mailport = Integer.parseInt(activity.mailPortInput.getText().toString());
		} catch(Exception e) {
			// keep the default port
		}
		
		String mailuser = activity.mailUserInput.getText().toString();
		
		String mailpassword = activity.mailPasswordInput.getText().toString();
		
		String mailto = activity.mailToInput.getText().toString();
		
    	try {
			String mailhead = activity.getResources().getString(R.string.app_name) + " - LOG";
			
			String mailbody = Utils.join(DataAccess.getInstance().service.logItems);
			         
			MailSender sender = new MailSender(
					mailhost, 
					mailport,
	                mailuser,
	                mailpassword);
			
			String send = sender.send(
					mailhead, 
					mailbody, 
					mailuser, // from 
					mailto); // to
			// send() reports success with the exact string "ok"; any other text is shown to the
			// user as the error.
			if(send.equals("ok")) {
				Utils.showMessage(activity, "Information", "The log has been emailed!");	
			} else {
				Utils.showMessage(activity, "Error", "The log couldn't be emailed, please check all the settings. Error: " + send);	
			}
			
		} catch(Exception e) {
			Utils.showMessage(activity, "Error", "An error occured while sending the log: " + e.getMessage());	
		}
    }
}
