/*
 * Runs on a background thread and fetches a list of named update URLs for a viewServerDyDNS screen
 * using two HTTP POSTs. The second entry of the first reply gives the address the second POST
 * reads the list from. The parsed names and URLs are written into the owner's presetNames and
 * presetUrls, and every outcome ends by calling finishLoading.
 */
package com.seldetra.socksserverultimate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class DataLocationsLoader
  implements Runnable
{
  final viewServerDyDNS owner;

  DataLocationsLoader(viewServerDyDNS activity)
  {
    this.owner = activity;
  }
  
  @Override
  public final void run()
  {
     try {
      	List params = new ArrayList(2);
  			params.add(new BasicNameValuePair("platform", "android"));
  			params.add(new BasicNameValuePair("app", this.owner.getResources().getString(R.string.app_name)));
  			DefaultHttpClient httpclient = new DefaultHttpClient();
  			String url_messages = HttpHelper.post(params, "http://www.socksapps.example/ext_api/android/" + this.owner.getResources().getString(R.string.web_unique) + "/data_locations.html", httpclient);
  			// Complete responses end with the 10-character marker "!()()()()!"
  			if(url_messages.endsWith("!()()()()!")) {
  			// Strips the end marker; for example, the 18-character reply "x@####@y!()()()()!"
  			// becomes the 8 characters "x@####@y".
  			url_messages = url_messages.substring(0, url_messages.length()-10);
  			if(!url_messages.startsWith("err_") && !url_messages.startsWith("errquit_")) {
  				String[] list_messages = Utils.split(url_messages, "@####@");
          // Fewer than two entries means there is no list address, so loading ends and the presets
          // are left untouched.
          if (list_messages.length < 2)
          {
            this.owner.runOnUiThread(new EmptyLocationsTask(this));
            return;
          } 

          // The second entry holds the URL of the preset list
          List params2 = new ArrayList(2);
    			params2.add(new BasicNameValuePair("platform", "android"));
    			params2.add(new BasicNameValuePair("app", this.owner.getResources().getString(R.string.app_name)));
    			DefaultHttpClient httpclient2 = new DefaultHttpClient();
    			String url_messages2 = HttpHelper.post(params, list_messages[1], httpclient2);
    			if(url_messages2.endsWith("!()()()()!")) {
    			url_messages2 = url_messages2.substring(0, url_messages2.length()-10);
    			if(!url_messages2.startsWith("err_") && !url_messages2.startsWith("errquit_")) {
    				String[] list_messages2 = Utils.split(url_messages2, "@####@");
	          // A list reply with one entry or fewer leaves the old presets in place, but
	          // LocationsLoadedTask still runs.
	          if (list_messages2.length > 1) 
	          {
	            ArrayList names = new ArrayList();
	            ArrayList urls = new ArrayList();
	            String[] entries = list_messages2;
	            int count = entries.length;
	            int i = 0;
	            // Entries that are empty, lack a URL part or have an empty name are skipped. This
	            // way names and urls grow together, and index i refers to the same pair in both.
	            do
	            {
	              if (i >= count) {
	                break;
	              }
	              String entry = entries[i];
	              if (!entry.equals(""))
	              {
	                String[] parts = Utils.split(entry, "*()()()*");
	                if ((parts.length > 1) && (!parts[0].equals(""))) {
	                  names.add(parts[0]);
	                  urls.add(parts[1]);
	                }
	              }
	              i += 1;
   		        } while(true);
   		        this.owner.presetNames = ((String[])names.toArray(new String[names.size()]));
	            this.owner.presetUrls = ((String[])urls.toArray(new String[urls.size()]));
	          }
   		      this.owner.runOnUiThread(new LocationsLoadedTask(this));
  			  } else {
  			    this.owner.runOnUiThread(new LocationsErrorTask(this));
  			  } } else {
  			this.owner.runOnUiThread(new LocationsErrorTask(this));
      	} } else {
  			this.owner.runOnUiThread(new LocationsErrorTask(this));
      	}
      } else {
  		this.owner.runOnUiThread(new LocationsNetErrorTask(this));
    	} } catch (Exception e) {
			// Any exception, including a failed request, ends loading directly on this thread
			// rather than through runOnUiThread.
			this.owner.finishLoading();
    	}
  }
}
