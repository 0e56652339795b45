/*
 * An Android service that owns the running server handlers, holds optional wake and Wi-Fi locks,
 * and keeps an in-memory log. Log entries arrive as intents through addLogItem. They are stored as
 * string maps in logItems, rebuilt into TextViews inside logLayout by refreshLog under the current
 * filter, and trimmed to a configured size, with optional mailing first. Connectivity broadcasts
 * drive onNetworkChanged, which starts or stops servers tied to a Wi-Fi network. A bound screen
 * calls onBound, which acquires the locks, and setActivity; prepareView then wraps logLayout, and
 * startServers runs the boot or start-directly servers once.
 */
package com.seldetra.socksserverultimate;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class serviceAll  extends Service {
	
	Intent serviceIntent;
	Preferences settings;
	LinearLayout logLayout;
	
	PowerManager.WakeLock wakeLock;
	/**
	 * This default is replaced in onCreate by the package_name resource plus "update", and the log
	 * receiver is registered for that action.
	 */
	String updateAction = "com.seldetra.serverthreadupdate";
	
	private final IBinder binder = new LocalBinder(this);
	ServiceStateHolder serviceState = new ServiceStateHolder();
	
	String filterText = "";
	/**
	 * Set only while emailLog runs, so log entries added during the send do not start a second
	 * mail.
	 */
	boolean mailing = false;
	
	// Indicates that the service has been started.
    boolean started = false;
    
    /**
     * Once either onDeviceBooted or startAutoServers has run, startAutoServers returns at once.
     * startServers then takes the boot path only if this flag is still false.
     */
    boolean bootHandled = false;
    
    private BroadcastReceiver updateReceiver = new LogReceiver(this);
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    
    /**
     * This list holds references to all currently running threads.
     */
    ArrayList<ServerHandler> runningThreads = new ArrayList<ServerHandler>();
    /**
     * Entries are kept oldest first. Each map has the keys time, from, server_uniqueid,
     * server_name, server_type, connection_ip, data_type and data_message.
     */
    ArrayList<HashMap<String, String>> logItems = new ArrayList<HashMap<String, String>>();
    
    Context context = null;
    viewStart activity = null;
    /** The main screen's part of the service: the filter field above the log. */
    LinearLayout statusView;
    
    //wifi
    String wifiSsid = "-";
	/**
	 * These start as "-" rather than "", so the first disconnect seen after start still counts as
	 * losing a network: it logs the loss and runs the stop pass.
	 */
	String wifiBssid = "-";
    
	WifiManager.WifiLock wifiLock = null;
	String wakeLockTag="Demo Studio";
	String wifiLockTag="Demo Studio";
	
	/**
	 * Builds an intent shaped like any other log entry and feeds it straight to addLogItem. The
	 * task is used as both id and name, and the server type is the task with "1" appended, so
	 * "mail" becomes "mail1". The empty connection IP makes refreshLog leave the IP out of the
	 * line.
	 */
	private void addLogEntry(String log, String task, String type){
		Intent intent = new Intent();
		intent.putExtra("time", new Date().getTime());
		intent.putExtra("from", "ClassThreadWeb");
		intent.putExtra("server_uniqueid", task);
		intent.putExtra("server_name", task);
		intent.putExtra("server_type", task+1);
		intent.putExtra("connection_ip", "");
		intent.putExtra("data_type", type);
		intent.putExtra("data_message", log);
		addLogItem(intent);
	}

	/**
	 * Runs after every added entry, and does nothing until the log exceeds maxlogitems (500 by
	 * default).
	 */
	private void trimLog(){
		if(logItems.size()>settings.getInt("maxlogitems", 500)){
			// A failed mail logs its error, which comes back here; it is not mailed again.
			if(settings.getBoolean("mail_autosend", false) == true && !mailing){
				mailing = true;
				// A successful send clears logItems and adds one confirmation entry. That leaves
				// the log under the limit, so the loop below then removes nothing.
				emailLog();
				mailing = false;
			}
			
			// Each pass drops the oldest entry. For example, with a limit of 500 and 503 entries,
			// three passes leave 500.
			while(logItems.size()>settings.getInt("maxlogitems", 500)){
				Iterator<HashMap<String, String>> it = logItems.iterator();
				int counter = 0;
				if (it.hasNext()) {
					if(counter == 0){
						it.next();
						it.remove();
					}
		            counter++;
		        }
				
			}
			refreshLog();
		}
	}

	/**
	 * The mail body is every log entry joined by Utils.join. It is sent from the configured
	 * username to mail_to, with the app name plus " - LOG" as the subject. Only an exact "ok" from
	 * the sender counts as success and clears the log; any other reply, or any exception, becomes
	 * an error entry. Returns true only on success.
	 */
	private boolean emailLog(){
		boolean result = false;
		
		String mail_host = settings.getString("mail_host", "smtp.gmail.com");
		int mail_port = settings.getInt("mail_port", 465);
		String mail_username = settings.getString("mail_username", "mail@gmail.com");
		String mail_password = settings.getString("mail_password", "");
		String mail_to = settings.getString("mail_to", "");
		String mail_body = Utils.join(logItems);
		
		try{
			MailSender sender = new MailSender(mail_host, mail_port, mail_username, mail_password);
			String result_mail = sender.send(getResources().getString(R.string.app_name) + " - LOG", mail_body, mail_username, mail_to);
			if(result_mail.equals("ok")){
				logItems.clear();
				addLogEntry("The log has been emailed...", "mail", "update");
				result = true;
			}else{
				addLogEntry("Email log error: "+result_mail+"...", "mail", "error");
			}
		}catch (Exception e){
			addLogEntry("Error sending the logs...", "mail", "error");
		}
		
		return result;
	}
	
	public final void acquireLocks(){
		// Settings are loaded first, because the addLogEntry calls below reach trimLog, which
		// reads them.
		settings = new Preferences(this);
		// A context is needed before any log entry, since refreshLog writes into logLayout, which
		// setContext creates. A context already set by setActivity is kept.
		if(context == null){
	    	 setContext(this);
		}
		// The service itself is passed as the context here. "Service created" is logged only on
		// the first call, because started becomes true at the end.
		if(started == false)
			addLogEntry("Service created...", "system", "update");
		
    	// Do we need to acquire a wakelock?
	    boolean kalive = settings.getBoolean("keepdevicealive", true);
	    boolean kalivefull = settings.getBoolean("keepdevicealivefull", false);
	    boolean kWifiKeepAlive = settings.getBoolean("keepwifilock", true);
	    // The lock object is made once. A later change to keepdevicealivefull does not change its
	    // type until onDestroy clears it.
	    if (kalive) {
	    	// Yes; acquire the lock.
	    	if (this.wakeLock == null) {
                if(kalivefull)
                	addLogEntry("Full keep alive lock set...", "system", "update");
                else
                	addLogEntry("Keep alive lock set...", "system", "update");
	    		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	            if(kalivefull)
	            	wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
	            else
	            	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
	            // Without reference counting, calling acquire again on every bind does not stack,
	            // and the single release in onDestroy frees the lock.
	            wakeLock.setReferenceCounted(false);
	        }
	        wakeLock.acquire();
	    }
	    
	    if (kWifiKeepAlive) {
	    	if (wifiLock == null) {
	    		addLogEntry("Wifi lock set...", "system", "update");
	    	    WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	    wifiLock = manager.createWifiLock(wifiLockTag);
	            // The Wi-Fi lock is not reference counted either, so the single release in
	            // onDestroy frees it.
	            wifiLock.setReferenceCounted(false);
	        }
	        wifiLock.acquire();
	    }
	    
		started=true;
	}
    
    /**
     * Each call makes a fresh, empty logLayout. A statusView built earlier still holds the old
     * one, so prepareView must run again to show the new layout.
     */
    public final void setContext(Context mcontext){
    	context = mcontext;
    	logLayout = new LinearLayout(context);
    	logLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A missing time becomes "0". A missing string extra is stored as null, but refreshLog calls
     * methods on connection_ip and data_type, so every producer must set all of these extras.
     */
    public final void addLogItem(Intent it){
    	HashMap<String, String> mHashMap = new HashMap<String, String>();
    	//time
    	mHashMap.put("time", String.valueOf(it.getLongExtra("time", 0)));
    	//from
    	mHashMap.put("from", it.getStringExtra("from"));
    	mHashMap.put("server_uniqueid", it.getStringExtra("server_uniqueid"));
    	mHashMap.put("server_name", it.getStringExtra("server_name"));
    	mHashMap.put("server_type", it.getStringExtra("server_type"));
    	
    	mHashMap.put("connection_ip", it.getStringExtra("connection_ip"));
    	
    	//type and status
    	mHashMap.put("data_type", it.getStringExtra("data_type"));
    	mHashMap.put("data_message", it.getStringExtra("data_message"));
    	logItems.add(mHashMap);
        
    	// The view is refreshed before trimming, and trimLog refreshes again when it drops
    	// entries.
    	refreshLog();
    	
    	//Now we check the size of our log, to see if we need to delete some
    	trimLog();
    }

    public final void setFilter(String text){
    	filterText = text;
		refreshLog();
    }
    public final String getFilter(){
    	return filterText;
    }
	
	/**
	 * Only broadcasts about Wi-Fi are handled. The current connection state is then read from
	 * ConnectivityManager rather than from the intent.
	 */
	public final void onNetworkChanged(Intent it){
		NetworkInfo info = it.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    
	    if (info.getType() != ConnectivityManager.TYPE_WIFI)
	    	return;
	    if (this == null)
	    	return;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		if (!wifiNetworkInfo.isConnected()){
			// Once the stored network has been cleared to "", further disconnect broadcasts return
			// here without logging or stopping anything.
			if(wifiSsid.equals("") || wifiBssid.equals("")){
				return;
			}else{
				wifiBssid = "";
				wifiSsid = "";
				addLogEntry("Wifi connection was lost...", "wifi", "update");
				Iterator<ServerConfig> it2 = DataAccess.getInstance().servers.iterator();
			    while (it2.hasNext()) {
		    		ServerConfig server = it2.next();
		    		// Only servers that are started and set to auto-start on Wi-Fi are stopped.
		    		// Their handlers are found by matching the handler settings id to the server
		    		// id, then stopped and removed.
		    		if(server.started==true && server.wifiAutoStart==true){
		    			Log.e("TESTT","Stopping a: "+server.type);
		    			
		    	    	Iterator<ServerHandler> it3 = DataAccess.getInstance().service.runningThreads.iterator();
		    	    	while (it3.hasNext()) {
		    	    		ServerHandler serv = it3.next();
		    	    		if(serv.settings.id.equals(server.id)){
		    	    			serv.stop();
		    	    			it3.remove();
		    	    		}
		    	    	}
		    		}
			    }
			    DataAccess.getInstance().refresh(this);
			}
			return;  
		}
		String mBSSID = wifiInfo.getBSSID();
		String mSSID = wifiInfo.getSSID();

		// Only react when both the SSID and the BSSID differ from the last known network
		if(wifiSsid.equals(mSSID) || wifiBssid.equals(mBSSID)){
			// This is reached when the new SSID or the new BSSID equals the stored one. For
			// example, with "Lab" stored, a connection to "Lab" through a different BSSID returns
			// here without logging or starting servers.
			return;  
		}
		
		wifiBssid = mBSSID;
		wifiSsid = mSSID;
		addLogEntry("Wifi connected to network \""+mSSID+"\" ("+mBSSID+")...", "wifi", "update");
		
		// test for auto start
		Iterator<ServerConfig> it2 = DataAccess.getInstance().servers.iterator();
	    while (it2.hasNext()) {
    		ServerConfig server = it2.next();
    		// A server's stored Wi-Fi value may name either the BSSID or the SSID. It has to equal
    		// the exact string WifiInfo returns.
    		if(server.started==false && server.wifiAutoStart==true &&
    				(server.wifiSsid.equals(mBSSID) || server.wifiSsid.equals(mSSID))){
    			Log.e("TESTT","Starting: "+server.name);
    			
    			// The handler is started, recorded in runningThreads, and the shared data is
    			// refreshed after each server.
    			ServerHandler handler = new ServerHandler(serviceAll.this, server);
    			handler.start();
    			DataAccess.getInstance().service.runningThreads.add(handler);
    			DataAccess.getInstance().refresh(serviceAll.this);
    		}else if(server.started==true && server.wifiAutoStart==true && !server.wifiSsid.equals(mBSSID) && !server.wifiSsid.equals(mSSID)){
    			Log.e("TESTT","Stopping b: "+server.name);
    			
    	    	Iterator<ServerHandler> it3 = DataAccess.getInstance().service.runningThreads.iterator();
    	    	while (it3.hasNext()) {
    	    		ServerHandler serv = it3.next();
    	    		if(serv.settings.id.equals(server.id)){
    	    			serv.stop();
    	    			it3.remove();
    	    		}
    	    	}
    			DataAccess.getInstance().refresh(serviceAll.this);
    	    	
    		}
	    }
	}

	public final void refreshLog(){
    	// The copy is reversed so the newest entries appear first, while logItems itself stays
    	// oldest first. Every call rebuilds all rows, up to maxlogitems of them.
    	ArrayList<HashMap<String, String>> tmpArray = new ArrayList<HashMap<String, String>>(logItems);
        Collections.reverse(tmpArray);
        
    	logLayout.removeAllViews();
        Iterator<HashMap<String, String>> iter = tmpArray.iterator();
        while (iter.hasNext()) {
			HashMap<String, String> mHashMap = iter.next();

			//time
			long timeint = 0;
			try{
				// An unparseable time falls back to 0 and is shown as the epoch.
				timeint = Long.parseLong(mHashMap.get("time"));
			}catch(Exception e){}

			String from = mHashMap.get("from");
			
			String server_uniqueid = mHashMap.get("server_uniqueid");
			String server_name = mHashMap.get("server_name");
			String server_type = mHashMap.get("server_type");
			
			String connection_ip = mHashMap.get("connection_ip");
			
			String type = mHashMap.get("data_type");
			String message = mHashMap.get("data_message");
			
			Date date = new Date(timeint);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = sdf.format(date);
			
			TextView line = new TextView(context);
			// Lines read "<time> [server name] - message", or with the IP inserted before the
			// message when one is present.
			if(connection_ip.equals(""))
				line.setText(strDate+" [" + server_name + "] - " + message);
			else
				line.setText(strDate+" [" + server_name + "] - " + connection_ip + " - " + message);
			// Both "error" and "error_stop" entries are drawn in red.
			if(type.equals("error") || type.equals("error_stop"))
				line.setTextColor(0xFFFF0D00);
			boolean showit = false;
			
			// An empty filter shows every line. Otherwise each field is checked in turn for a
			// case-sensitive substring, and only the last test compares the whole line ignoring
			// case. For example, the filter "WIFI" matches no field of a "[wifi]" entry but does
			// match its lowercased line.
			if(filterText.equals("") || from.contains(filterText))
				showit=true;
			else if(filterText.equals("") || server_uniqueid.contains(filterText))
				showit=true;
			else if(filterText.equals("") || server_name.contains(filterText))
				showit=true;
			else if(filterText.equals("") || server_type.contains(filterText))
				showit=true;
			else if(filterText.equals("") || connection_ip.contains(filterText))
				showit=true;
			else if(filterText.equals("") || type.contains(filterText))
				showit=true;
			else if(filterText.equals("") || message.contains(filterText))
				showit=true;
			else if(filterText.equals("") || line.getText().toString().toLowerCase().contains(filterText.toLowerCase()))
				showit=true;
			
			if(showit==true)
				logLayout.addView(line);
		}  
    	
    }
	
    /**
     * Starts every stopped server marked startOnBoot, then sets bootHandled, so startAutoServers
     * will not also run its start-directly pass.
     */
    public final void onDeviceBooted(){
		addLogEntry("Device booted...", "system", "update");

		Iterator<ServerConfig> it2 = DataAccess.getInstance().servers.iterator();
	    while (it2.hasNext()) {
    		ServerConfig server = it2.next();
    		if(server.started==false && server.startOnBoot==true){
    			Log.e("TESTT","Starting: "+server.type);
    			
    			ServerHandler handler = new ServerHandler(serviceAll.this, server);
    			handler.start();
    			DataAccess.getInstance().service.runningThreads.add(handler);
    			DataAccess.getInstance().refresh(serviceAll.this);
    		}
	    }

		bootHandled=true;
    }
	
	/**
	 * Runs at most once per service instance. After a boot pass or an earlier call it returns
	 * without starting anything.
	 */
	public final void startAutoServers(){
		if(bootHandled==true)
			return;

		Iterator<ServerConfig> it2 = DataAccess.getInstance().servers.iterator();
	    while (it2.hasNext()) {
    		ServerConfig server = it2.next();
    		if(server.started==false && server.startDirectly==true){
    			Log.e("TESTT","Starting: "+server.type);
    			
    			ServerHandler handler = new ServerHandler(serviceAll.this, server);
    			handler.start();
    			DataAccess.getInstance().service.runningThreads.add(handler);
    			DataAccess.getInstance().refresh(serviceAll.this);
    		}
	    }

		bootHandled=true;
    }

	
	/** Called by the main screen once it is bound. */
	public final void onBound(){
		serviceState.bound = true;
		// Every bind runs acquireLocks again, and it reuses the same lock objects.
		acquireLocks();
	}

	/** The log is drawn in the bound activity from now on. */
	public final void setActivity(viewStart mactivity){
		activity = mactivity;
		// The log is now built with the activity's context in a new logLayout.
		setContext(mactivity);
	}

	/** Builds statusView: the log filter and the log, newest first. */
	public final void prepareView(){
		// The filter field is pre-filled with filterText, so the filter survives a rebuild. Each
		// edit calls setFilter, which redraws the whole log.
		statusView = UiFactory.createVerticalLayout(context);
		EditText filterField = UiFactory.createEditText(context, filterText);
		filterField.setHint("Filter the log");
		filterField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				setFilter(s.toString());
			}
		});
		statusView.addView(filterField);
		ScrollView logScroll = UiFactory.createScrollView(context);
		// logLayout must not already belong to another parent when it is added here.
		logScroll.addView(logLayout);
		statusView.addView(logScroll);
		refreshLog();
	}

	/** Opening the app clean: the boot servers when opened on boot, else the start-directly ones. */
	public final void startServers(){
		// The startonboot extra is the one set by viewBroadcastReceiver. Without it, or once the
		// boot pass has been handled, startAutoServers runs; that method itself returns once
		// bootHandled is set.
		if(activity != null && activity.getIntent().getBooleanExtra("startonboot", false) && !bootHandled)
			onDeviceBooted();
		else
			startAutoServers();
	}

	public final void refreshServers(){
		DataAccess.getInstance().refresh(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
        // Request that we be started again if we are killed for resources.
        return Service.START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        
		// The log receiver is registered under this action.
		updateAction = getResources().getString(R.string.package_name) + "update";
		serviceIntent = new Intent(updateAction);
		// Both lists are replaced, so any entries made before onCreate are dropped.
		runningThreads = new ArrayList<ServerHandler>();
    	logItems = new ArrayList<HashMap<String, String>>();
    	
    	try{
			// Registration failures are swallowed, and the service runs on without that receiver.
			this.registerReceiver(updateReceiver, new IntentFilter(updateAction));
    	}catch(Exception E){}
    	
    	try{
			this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	}catch(Exception E){}
    	
    	// Random ID for the foreground notification
    	Random generator = new Random();
    	// nextInt gives a value from 0 to 40753635, so the notification id falls between 5753636
    	// and 46507271.
    	int rand = generator.nextInt(40753636);
    	rand = rand +5753636;
    	
        try {
        	CharSequence text = "The service just started...";
        	Context context = getApplicationContext();
        	// The PendingIntent to launch our activity if the user selects this notification
        	CharSequence contentTitle = getResources().getString(R.string.app_name);
        	CharSequence contentText = "Running...";
        	
    	
        	Intent notifyIntent = new Intent(this, viewStart.class);
			// Tapping the notification brings up viewStart, reusing an existing instance instead
			// of stacking a new one.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        	Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setTicker(text)
        			.setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setContentText(contentText)
        			.setContentIntent(contentIntent).getNotification();
	        // This assignment replaces any flags the builder set with only FLAG_ONGOING_EVENT.
	        notification.flags = Notification.FLAG_ONGOING_EVENT;
			// If building or posting the notification throws, the service continues without
			// running in the foreground.
			startForeground(rand, notification);
        } catch (Exception e) {
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
			try {
                this.stopForeground(true);
			} catch (Exception e) {
			}
		
		// Every handler is stopped before the list is cleared, and then the shared data is
		// refreshed.
		Iterator<ServerHandler> it = runningThreads.iterator();
        while (it.hasNext()) { 
        	ServerHandler serv = it.next();
			serv.stop();
        }
        runningThreads.clear();
        
    	try {
    		DataAccess.getInstance().refresh(this);
		} catch (Exception e) {
		}

		try{
			this.unregisterReceiver(updateReceiver);
    	}catch(Exception E){}
    	
    	try{
			this.unregisterReceiver(connectivityReceiver);
    	}catch(Exception E){}
    	
    	// One release is enough because both locks are not reference counted. The fields are
    	// nulled so a later acquireLocks would create new locks.
    	if(wakeLock != null){
        	wakeLock.release();
        	wakeLock=null;
    	}
    	if(wifiLock != null){
        	wifiLock.release();
        	wifiLock=null;
    	}
    	
	}
}
