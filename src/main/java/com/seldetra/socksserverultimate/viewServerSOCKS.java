/*
 * Edits one SOCKS server's settings on a tabbed screen and writes them back to the stored server
 * list. onCreate finds the ServerConfig whose id came in the intent extra and copies its values
 * into plain fields. It then builds the settings, IP, users, proxies and SSL panels from those
 * fields, and updateTabs shows only the tabs that the checkboxes turn on. The plain fields keep
 * the loaded values, so onBackPressed can compare every widget against them and the dirty flag,
 * then leave or offer to save. saveServer checks the form and replaces the old entry with a
 * ServerConfig under a new id that carries the DataAccess lists. It then saves, reloads DataAccess
 * and closes the screen.
 */
package com.seldetra.socksserverultimate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.net.ServerSocket;
import java.util.Iterator;

/**
 * The widget fields below are assigned only in onCreate, so updateTabs, saveServer and
 * onBackPressed must not run before it has finished.
 */
public class viewServerSOCKS extends Activity {
	
	UiFactory uiFactory = new UiFactory();
	
    /**
     * Containers built in onCreate. Each *ListLayout comes from ButtonBarFactory, and each
     * *ButtonBar is the view with id linearLayout_buttonbar_1 found inside it.
     */
    LinearLayout rootLayout;
    LinearLayout settingsContainer;
    LinearLayout settingsLayout;
    LinearLayout sslLayout;
    LinearLayout sslSettingsLayout;
    LinearLayout ipButtonBar;
    LinearLayout ipPanel;
    LinearLayout ipListLayout;
    LinearLayout userButtonBar;
    LinearLayout userPanel;
    LinearLayout userListLayout;
    LinearLayout proxyButtonBar;
    LinearLayout proxyPanel;
    LinearLayout proxyListLayout;
    /**
     * Widgets are created in onCreate from the loaded values further down. saveServer reads them
     * to build the new config, and onBackPressed compares them against those values.
     */
    EditText serverNameField;
    EditText wifiSsidField;
    EditText portField;
    CheckBox loggingCheckBox;
    CheckBox logErrorsCheckBox;
    CheckBox onlyAllowIpsCheckBox;
    CheckBox useProxiesCheckBox;
    CheckBox sslCheckBox;
    CheckBox startDirectlyCheckBox;
    EditText idleTimeoutField;
    EditText acceptTimeoutField;
    EditText udpTimeoutField;
    EditText datagramSizeField;
    CheckBox wifiAutoStartCheckBox;
    CheckBox useOwnCertCheckBox;
    CheckBox vibrateCheckBox;
    CheckBox startOnBootCheckBox;
    CheckBox respawnCheckBox;
    EditText keystoreFileField;
    Spinner keystoreTypeSpinner = null;
    EditText keystorePasswordField;
    EditText keymanagerPasswordField;
    Button getSsidButton;
    Button getBssidButton;
    ListView ipListView;
    ListView userListView;
    ListView proxyListView;
    /**
     * The specs are kept in fields because updateTabs clears the TabHost and adds them again each
     * time the set of visible tabs changes.
     */
    TabHost tabHost;
    TabHost.TabSpec settingsTab;
    TabHost.TabSpec ipTab;
    TabHost.TabSpec usersTab;
    TabHost.TabSpec sslTab;
    TabHost.TabSpec proxiesTab;
	Spinner authenticatorSpinner;
    
	int authenticatorInitCount = 0;
	/**
	 * Id of the server being edited, read from the intent extra. An empty id marks a new server:
	 * it keeps the defaults, gets a random port, and has no old entry to remove on save.
	 */
	String serverId = "";
	
	/**
	 * Shared by showFileBrowser, which resets its activity, selection and path on every call, and
	 * by onCreate, which uses it to build the info dialog.
	 */
	FileBrowser fileBrowser = new FileBrowser();
	
	/**
	 * Values loaded from the edited ServerConfig in onCreate, or these defaults for a new server.
	 * Widgets start from them, and onBackPressed treats any widget that differs from them as an
	 * unsaved change.
	 */
	String serverName = "";
	String wifiSsid = "";
	int port = 2121;
	int idleTimeout = 180;
	int acceptTimeout = 180;
	int udpTimeout = 180;
	int datagramSize = 65535;
	boolean loggingEnabled = false;
	boolean logErrorsOnly = false;
	boolean onlyAllowIps = false;
	boolean useProxies = false;
	boolean sslEnabled = false;
	boolean startDirectly = false;
	boolean vibrate = false;
	/**
	 * Read in onBackPressed. While it is true, the save prompt appears even if every widget
	 * matches its loaded value.
	 */
	boolean dirty = false;
	boolean startOnBoot = false;
	boolean respawn = false;
	boolean wifiAutoStart = false;
	
	/**
	 * Defaults to true, so a new server opens with the keystore file, browse button, type spinner
	 * and both password fields disabled.
	 */
	boolean useOwnCert = true;
	String keystoreFile = "";
	int keystoreTypeIndex = 0;
	String keystorePassword = "";
	String keymanagerPassword = "";
	
	int authenticatorIndex = 0;
	
	/**
	 * Choices for the keystore type spinner. The selected position is stored as keystoreTypeIndex,
	 * not the string.
	 */
	String[] keystoreTypes = { "BKS", "PKCS12" };
	
	int selectedIpPosition = 0;
	int selectedUserPosition = 0;
	int selectedProxyPosition = 0;
	
	/**
	 * Read at the end of onCreate to decide whether the information dialog is shown.
	 */
	Preferences prefs;
	
	/**
	 * browseButton is disabled together with the other keystore widgets when our own certificate
	 * is used. fileDialog holds the dialog that showFileBrowser last opened.
	 */
	Button browseButton = null;
	AlertDialog fileDialog = null;

	/**
	 * Rebuilds the tab row from the checkboxes. Settings comes first, IP and Proxies follow only
	 * when their boxes are checked, Users is always added, and SSL comes last when enabled. For
	 * example, with only SSL checked the row is Settings, Users, SSL. clearAllTabs drops every
	 * tab, so each visible spec has to be added again from the fields.
	 */
	public final void updateTabs() {
		tabHost.clearAllTabs();
		tabHost.addTab(settingsTab);
		
		if(onlyAllowIpsCheckBox.isChecked())
			tabHost.addTab(ipTab);
		if(useProxiesCheckBox.isChecked())
			tabHost.addTab(proxiesTab);
		
    	tabHost.addTab(usersTab);
    	if(this.sslCheckBox.isChecked())
    		tabHost.addTab(sslTab);
	}	
	
    /**
     * Binding a ServerSocket to port 0 lets the system pick a free port. That port is written into
     * the field and the socket is closed, so the server can bind it later. The local port hides
     * the field of the same name, so the loaded value stays as it was. The field text now differs
     * from it, and leaving the screen will ask to save.
     */
    public final void pickRandomPort() {
		try {
			ServerSocket server = new ServerSocket(0);
			server.setReuseAddress(true);
			int port = server.getLocalPort(); 
			this.portField.setText(""+port);
			server.close();
		} catch (Exception e) {
			// If the socket cannot be opened, the field falls back to 2121, the default used
			// everywhere else in this class.
			this.portField.setText("2121");
		}
    }
    
	/**
	 * Builds and shows a file picker dialog that starts at the filesystem root. The browser's
	 * activity, selection and path are reset on each call, so an earlier pick does not carry over.
	 * The list is filled by loadDirectory before the layout is handed to the builder. Item clicks
	 * and cancel go to listeners that are given this activity.
	 */
	public final void showFileBrowser() {
		fileBrowser.activity=this;
		fileBrowser.selectedFile=null;
		fileBrowser.currentPath="/";
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(fileBrowser.activity);
	    builder.setTitle("Select file");
   
	    fileBrowser.layout = new LinearLayout(fileBrowser.activity);
	    fileBrowser.layout.setOrientation(LinearLayout.VERTICAL);
	    
	    //create labels
	    fileBrowser.titleView = new TextView(fileBrowser.activity);
	    fileBrowser.titleView.setId(1001); 
		
	    //create and set listView
	    fileBrowser.listView = new ListView(fileBrowser.activity);
	    // A transparent cache colour hint keeps the list from drawing a solid colour behind its
	    // rows while scrolling.
	    fileBrowser.listView.setCacheColorHint(Color.TRANSPARENT);
	    fileBrowser.layout.addView(fileBrowser.listView);
	    
	    fileBrowser.loadDirectory(fileBrowser.currentPath);
	    builder.setView(fileBrowser.layout);

	    //listener for item click
	    fileBrowser.listView.setOnItemClickListener(new FileBrowserItemClickListener(this));

	    //set a cancel listener
	    builder.setOnCancelListener(new CancelToastListener(this));
  
	    // show() both creates and displays the dialog, and the returned instance is kept in
	    // fileDialog.
	    fileDialog = builder.show();
	}
    
    /**
     * Checks the form and, if every check passes, stores it as a new ServerConfig in place of the
     * edited one, then leaves the screen. The checks run in order, and each failure shows a
     * message and returns without writing anything. A save fails on an empty name, or when SSL
     * with a custom keystore is chosen and KeystoreValidator rejects the path. It also fails on a
     * name another server uses or a reserved name, on an IP or proxy restriction with an empty
     * list, or on a port that Utils.isPortValid rejects or another server uses.
     */
    public final void saveServer() {
        // Load the current servers
        ServerList serverList = Utils.loadServerList(this);
        String newServerName = serverNameField.getText().toString();

		// Sanity check. Don't proceed if they haven't given a
		// reasonable server name.

		if (newServerName.equals("")) {
			Utils
					.showMessage(this, "Error",
							"You need to fill in a name for the server.");
			return;
		}
		
		// The keystore path is checked only when SSL is on and our own certificate is not used.
		// Otherwise its value does not matter.
		if(this.sslCheckBox.isChecked() && !this.useOwnCertCheckBox.isChecked() && !KeystoreValidator.isValid(keystoreFileField.getText().toString())) {
			Utils.showMessage(this, "Error",
			"The keystore file could not be found, please select a valid keystore.");
			return;
		}
		
        // See if the user is changing the server name. If so,
        // check to make sure that each server has a unique name.
        // If they are changing the name, but the name doesn't
        // conflict, that's ok too.

        boolean nameInUse = false;
        
        Iterator<ServerConfig> iter = DataAccess.getInstance().servers.iterator();
    	while (iter.hasNext()) {
        	ServerConfig tmp = iter.next();

    		// Names are compared lower-cased, and the edited server's own entry is skipped.
    		// Renaming "Home" to "HOME" is therefore allowed, but a second server called "home" is
    		// refused.
    		if (tmp.name.toLowerCase().equals(newServerName.toLowerCase()) && !tmp.id.equals(serverId)) {
    			nameInUse = true;
    			break;
    		}
        }
 
		// Reserved names are also compared lower-cased, so "Mail" or "WIFI" is refused just like
		// "mail" or "wifi".
		if (nameInUse || newServerName.toLowerCase().equals("mail") || newServerName.toLowerCase().equals("ftp") || newServerName.toLowerCase().equals("system") || newServerName.toLowerCase().equals("dydns") || newServerName.toLowerCase().equals("system") || newServerName.toLowerCase().equals("wifi")) {
			Utils.showMessage(this, "Error",
					"The name for the server is already in use or not allowed.");
			return;
		}
        
		// only allow access from certain ip's needs to have at least one option here
        if (this.onlyAllowIpsCheckBox.isChecked() == true) {
			// allowedIps holds the IPs loaded for this server in onCreate plus any added on the IP
			// tab. With the restriction on and the list empty, saving is blocked.
			if(DataAccess.getInstance().allowedIps.size()==0) {
				Utils.showMessage(this, "Error", "You need to add at least one IP before you can save.");
				return;
        	}
        }
		
        // if use proxies has to have at least one option here
        if (this.useProxiesCheckBox.isChecked() == true) {
			if(DataAccess.getInstance().proxies.size()==0) {
				Utils.showMessage(this, "Error", "You need to add at least one proxy before you can save.");
				return;
        	}
        }

		// Sanity check. Make sure the user entered a port and it is
		// not currently in use. If the port can't be parsed, use the
		// default port instead.
		
		int p = 2121;
		// A port that does not parse, such as an empty field or "12ab", leaves p at 2121, which is
		// then checked like any other value.
		try {
			p = Integer.parseInt(this.portField.getText().toString());
		} catch (Exception e) {}

		if (!Utils.isPortValid(p)) {
			Utils.showMessage(this, "Error",
				"The port you entered is not valid, try another one (this normally happens because Android doesn't allow a server on that port or another app is using the port).");
			return;
		} else {
			// If the user changed this servers port
			// number, make sure no other servers is using
			// it.
	
			nameInUse = false;
			// nameInUse is reused here as a port-clash flag. The edited server's own entry is
			// skipped, so keeping its current port is allowed, while any other server on port p
			// blocks the save.
			Iterator<ServerConfig> iterX = serverList.servers.iterator();
			while (iterX.hasNext()) {
				ServerConfig tmp = iterX.next();
	
				if (!tmp.id.equals(this.serverId)) {
					if (tmp.port == p) {
						nameInUse = true;
						break;
					}
				}
			}
	
			if (nameInUse) {
				Utils.showMessage(this, "Error",
						"The port you entered is already in use by another server, try another one.");
				return;
			}
		}

		// Remove the old server, if necessary
		if (!this.serverId.equals("")) {
			// Removing through the iterator deletes entries during the loop without a
			// ConcurrentModificationException. Every entry with the edited id is removed.
			iter = serverList.servers.iterator();
			while (iter.hasNext()) {
				ServerConfig tmp = iter.next();

				if (tmp.id.equals(this.serverId)) {
					iter.remove();
				}
			}
		}

		// Generate a server ID
		String id = Utils.generateServerId();
	
		// Just in case, let's see if this id is already in use. If
		// so, generate another id.
	
		if (DataAccess.getInstance().servers.size() > 0) {
			// The id is always newly generated, so saving an edited server gives it a new id. Its
			// old entry was removed above.
			Iterator<ServerConfig> it = DataAccess.getInstance().servers.iterator();
			while(it.hasNext()) {
				ServerConfig tmp = it.next();
				if (tmp.id.equals(id)) {
					id = Utils.generateServerId();
					break;
    			}
    		}
		}
		
		// The fields are read again here. Each number that fails to parse falls back to its
		// default: 2121 for the port, 180 for each timeout, and 65535 for the datagram size.
		String sName = this.serverNameField.getText().toString();
		String wifiSsid = this.wifiSsidField.getText().toString();
		int enteredPort=2121;
		try {
			enteredPort = Integer.parseInt(this.portField.getText().toString());
		} catch (Exception e) {}
		
		int idleTimeout = 180;
		try {
			idleTimeout = Integer.parseInt(this.idleTimeoutField.getText().toString());
		} catch (Exception e) {}

		int acceptTimeout = 180;
		try {
			acceptTimeout = Integer.parseInt(this.acceptTimeoutField.getText().toString());
		} catch (Exception e) {}

		int udpTimeout = 180;
		try {
			udpTimeout = Integer.parseInt(this.udpTimeoutField.getText().toString());
		} catch (Exception e) {}
		
		int datagramSize = 65535;
		try {
			datagramSize = Integer.parseInt(this.datagramSizeField.getText().toString());
		} catch (Exception e) {}
		
		// The type string is fixed to "socks1". The IP, user, rule and proxy lists are passed as
		// DataAccess holds them. The keystore type and the authenticator are stored as spinner
		// positions.
		serverList.servers.add(new ServerConfig(id, sName, "socks1",
				this.wifiAutoStartCheckBox.isChecked(),
				wifiSsid,
				enteredPort,
				this.loggingCheckBox.isChecked(),
				this.logErrorsCheckBox.isChecked(),
				this.onlyAllowIpsCheckBox.isChecked(),
				this.useProxiesCheckBox.isChecked(),
				this.vibrateCheckBox.isChecked(),
				DataAccess.getInstance().allowedIps,
				DataAccess.getInstance().users,
				DataAccess.getInstance().ipRules,
				DataAccess.getInstance().proxies,
				this.startOnBootCheckBox.isChecked(),
				this.respawnCheckBox.isChecked(),
				this.sslCheckBox.isChecked(),
				this.useOwnCertCheckBox.isChecked(),
				this.keystoreFileField.getText().toString(),
				this.keystoreTypeSpinner.getSelectedItemPosition(),
				this.keystorePasswordField.getText().toString(),
				this.keymanagerPasswordField.getText().toString(),
				this.startDirectlyCheckBox.isChecked(),
				idleTimeout,
				acceptTimeout,
				udpTimeout,
				datagramSize,
				this.authenticatorSpinner.getSelectedItemPosition()));
		
		// The server list is written first, then DataAccess reloads it.
		Utils.saveServerList(this, serverList);
		DataAccess.getInstance().reload(this);
		
		// Calling the inherited onBackPressed skips this class's change check. That check would
		// still compare against the old loaded values and ask to save again.
		super.onBackPressed();
    }
    
    /**
     * Leaves at once only when every widget still equals its loaded value and dirty is false;
     * otherwise it asks whether to save. Timeouts and datagram size are compared as text, so
     * changing 180 to "0180" counts as a change. The port is parsed first, so "02121" matches a
     * stored 2121. Yes runs saveServer, No leaves without saving, and cancelling the dialog keeps
     * the screen open.
     */
    @Override
    public void onBackPressed() {
		// A port that does not parse is taken as 2121. Clearing the field of a server stored on
		// 2121 therefore still counts as unchanged.
		int enteredPort=2121;
		try {
			enteredPort = Integer.parseInt(this.portField.getText().toString());
		} catch (Exception e) {}
    	
    	if(
			serverNameField.getText().toString().equals(serverName) &&
			wifiSsidField.getText().toString().equals(wifiSsid) &&
			keymanagerPasswordField.getText().toString().equals(keymanagerPassword) &&
			keystorePasswordField.getText().toString().equals(keystorePassword) &&
			keystoreFileField.getText().toString().equals(keystoreFile) &&
			this.port==enteredPort &&
			this.authenticatorIndex==authenticatorSpinner.getSelectedItemPosition() &&
			this.keystoreTypeIndex==keystoreTypeSpinner.getSelectedItemPosition() &&
			this.sslEnabled==sslCheckBox.isChecked() &&
			this.useOwnCert==useOwnCertCheckBox.isChecked() &&
			this.loggingEnabled==loggingCheckBox.isChecked() &&
			this.logErrorsOnly==logErrorsCheckBox.isChecked() &&
			this.onlyAllowIps==onlyAllowIpsCheckBox.isChecked() &&
			this.vibrate==vibrateCheckBox.isChecked() &&
			this.startOnBoot==startOnBootCheckBox.isChecked() &&
			this.respawn==respawnCheckBox.isChecked() &&
			this.useProxies==useProxiesCheckBox.isChecked() &&
			idleTimeoutField.getText().toString().equals(String.valueOf(idleTimeout)) &&
			acceptTimeoutField.getText().toString().equals(String.valueOf(acceptTimeout)) &&
			udpTimeoutField.getText().toString().equals(String.valueOf(udpTimeout)) &&
			datagramSizeField.getText().toString().equals(String.valueOf(datagramSize)) &&
			this.wifiAutoStart==wifiAutoStartCheckBox.isChecked() &&
			this.dirty==false &&
			this.startDirectly==startDirectlyCheckBox.isChecked()
		) {
    		super.onBackPressed();
    	} else {
    		//okay something changed
    		new AlertDialog.Builder(this).setTitle("Choice").setMessage(
    				"Do you want to save the settings?"
				).setPositiveButton("Yes",new SaveClickListener(this)).setNegativeButton("No",new LeaveClickListener(this)).setCancelable(true).create().show();
    	}
    }
    
    
	/**
	 * Closes the screen with edits discarded. It calls the activity's inherited onBackPressed
	 * through the qualified super, which skips the change check that would otherwise show the
	 * prompt again.
	 */
	public class LeaveClickListener implements DialogInterface.OnClickListener {
		viewServerSOCKS activity = null;
		
		LeaveClickListener(viewServerSOCKS activity) {
			super();
			this.activity = activity;
        }
		
		// leave without saving
	    public void onClick(DialogInterface dialog, int choice) {
	    	viewServerSOCKS.super.onBackPressed();
	    }
    }
	
	/**
	 * Runs saveServer. If a check fails there, a message is shown and the screen stays open with
	 * the edits intact.
	 */
	public class SaveClickListener implements DialogInterface.OnClickListener {
		viewServerSOCKS activity = null;
		
		SaveClickListener(viewServerSOCKS activity) {
			super();
			this.activity = activity;
        }
		
	    public void onClick(DialogInterface dialog, int choice) {
	    	activity.saveServer();
	    }
    }

 	
	/**
	 * Builds the whole screen in code. It first copies the edited server's stored values into the
	 * fields, then creates each panel from those values and registers the tab specs, which
	 * updateTabs shows. Next it loads this server's IPs, users and proxies into DataAccess.
	 * Finally it disables the keystore widgets when our own certificate is used, picks a random
	 * port for a new server, requests ads and may show a one-time information dialog.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is called further down, or
        // the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        prefs = new Preferences(this);
        
        
        // An empty id leaves every field at its default, and the loop below is skipped.
        serverId = this.getIntent().getExtras().getString("_server_uniqueid");
        if(!serverId.equals("")) {
			// Copies each stored setting of the matching server into the fields that the widgets
			// start from and that onBackPressed compares against.
			Iterator<ServerConfig> it = DataAccess.getInstance().servers.iterator();
			while(it.hasNext()) {
				ServerConfig current = it.next();
	        	if (current.id.equals(serverId)) {
	    			this.serverName=current.name;
	    			this.port=current.port;
	    			this.loggingEnabled=current.logging;
	    			this.logErrorsOnly=current.logErrorsOnly;
	    			this.onlyAllowIps=current.onlyAllowIps;
	    			this.useProxies=current.useProxies;
	    			this.vibrate=current.vibrate;
	    			this.startOnBoot=current.startOnBoot;
	    			this.respawn=current.respawn;
	    			this.wifiAutoStart=current.wifiAutoStart;
	    			this.wifiSsid=current.wifiSsid;
	    			this.sslEnabled=current.sslEnabled;
	    			this.idleTimeout=current.idleTimeout;
	    			this.acceptTimeout=current.acceptTimeout;
	    			this.udpTimeout=current.udpTimeout;
	    			this.datagramSize=current.datagramSize;
	    			this.authenticatorIndex=current.authenticatorIndex;
	    			this.useOwnCert=current.useOwnCert;
	    			this.keystoreFile=current.keystoreFile;
	    			this.keystoreTypeIndex=current.keystoreTypeIndex;
	    			this.keystorePassword=current.keystorePassword;
	    			this.keymanagerPassword=current.keymanagerPassword;
	    			this.startDirectly=current.startDirectly;
				}
			}
        }
        
        rootLayout = UiFactory.createVerticalLayout(this);
        rootLayout.setBackgroundResource(R.drawable.bg_repeat_3_xml);
       
        tabHost = new TabHost(this, null);
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        tabHost.addView(layout);
        
        TabWidget widget = new TabWidget(this);
        widget.setId(android.R.id.tabs);
        layout.addView(widget);

        FrameLayout tabContent = new FrameLayout(this);
        tabContent.setId(android.R.id.tabcontent);
        tabContent.setPadding(5, 5, 5, 5);
        layout.addView(tabContent);
        
		// setup() finds the tab strip and the content frame by the ids android.R.id.tabs and
		// android.R.id.tabcontent. So it must run after both views are added and before any tab is
		// added.
		tabHost.setup();
        
        /*
		 * Settings
		 */
		
        settingsLayout = UiFactory.createVerticalLayout(this);
		// settingsLayout holds the setting widgets and is wrapped in a ScrollView inside
		// settingsContainer, so the long form can scroll.
		settingsContainer = UiFactory.createVerticalLayout(this);
		ScrollView sv = UiFactory.createScrollView(this);
		sv.addView(settingsLayout);
		settingsContainer.addView(sv);

		settingsLayout.addView(UiFactory.createTitleTextView(this, "Server name"));
		this.serverNameField = UiFactory.createEditText(this, this.serverName);
		settingsLayout.addView(this.serverNameField);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Run on port"));
		this.portField = UiFactory.createNumberEditText(this, port, 1, 999999);
		settingsLayout.addView(this.portField);

		LinearLayout randomPortLayout = UiFactory.createHorizontalLayout(this);
		Button randomPortButton = UiFactory.createButton(this);
		randomPortButton.setText("Get random port");
		randomPortButton.setOnClickListener(new RandomPortClickListener(this));
		randomPortLayout.addView(randomPortButton);
		randomPortLayout.addView(UiFactory.createHiddenButton(this));
		randomPortLayout.addView(UiFactory.createHiddenButton(this));
		settingsLayout.addView(randomPortLayout);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Authentication type"));
		settingsLayout.addView(UiFactory.createTextView(this, "To disable authentication remove all users."));
		authenticatorSpinner = new Spinner(this);
        // Positions 0 and 1 of this list are the values stored as authenticatorIndex.
        String[] authenticators = { "Username / Password authenticator", "Ident authenticator" };
        
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
        		this, android.R.layout.simple_spinner_item, authenticators);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authenticatorSpinner.setAdapter(adapter);
        authenticatorSpinner.setSelection(0);
        settingsLayout.addView(authenticatorSpinner);
        authenticatorSpinner.setOnItemSelectedListener(new AuthenticatorSelectedListener(this));
        // The loaded index is applied after the listener is registered, so the listener is in
        // place when the stored choice is selected.
        authenticatorSpinner.setSelection(this.authenticatorIndex);
        
		this.onlyAllowIpsCheckBox = UiFactory.createCheckBox(this, "Only allow access from certain IP(s)", this.onlyAllowIps);
        settingsLayout.addView(this.onlyAllowIpsCheckBox);
        this.onlyAllowIpsCheckBox.setOnCheckedChangeListener(new ServerOptionChangedListener(this));
        
        this.useProxiesCheckBox = UiFactory.createCheckBox(this, "Use proxies for the socks server", this.useProxies);
        settingsLayout.addView(this.useProxiesCheckBox);
        this.useProxiesCheckBox.setOnCheckedChangeListener(new ServerSettingChangedListener(this));
        
		sslCheckBox = UiFactory.createCheckBox(this, "Enable SSL", this.sslEnabled);
		settingsLayout.addView(sslCheckBox);
		sslCheckBox.setOnCheckedChangeListener(new SslOptionListener(this));
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Idle timeout (sec)"));
		this.idleTimeoutField = UiFactory.createNumberEditText(this, idleTimeout, 0, 999999);
		settingsLayout.addView(this.idleTimeoutField);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Accept timeout (sec)"));
		this.acceptTimeoutField = UiFactory.createNumberEditText(this, acceptTimeout, 0, 999999);
		settingsLayout.addView(this.acceptTimeoutField);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "UDP timeout (sec)"));
		this.udpTimeoutField = UiFactory.createNumberEditText(this, udpTimeout, 0, 999999);
		settingsLayout.addView(this.udpTimeoutField);
		
		settingsLayout.addView(UiFactory.createTitleTextView(this, "Datagram size (bytes)"));
		this.datagramSizeField = UiFactory.createNumberEditText(this, datagramSize, 0, 9999999);
		settingsLayout.addView(this.datagramSizeField);
		
		// created but not shown
        this.vibrateCheckBox = UiFactory.createCheckBox(this, "Vibrate on new connection", this.vibrate);
        
		this.loggingCheckBox = UiFactory.createCheckBox(this, "Enable logging", this.loggingEnabled); 
		this.loggingCheckBox.setOnCheckedChangeListener(new ToggleEnabledListener(this));
		settingsLayout.addView(this.loggingCheckBox);
		
		this.logErrorsCheckBox = UiFactory.createCheckBox(this, "Only log errors", this.logErrorsOnly);
		settingsLayout.addView(this.logErrorsCheckBox);
		// "Only log errors" starts disabled when logging is off. Later changes are left to the
		// listener registered on the logging box.
		if(this.loggingEnabled==false) {
			this.logErrorsCheckBox.setEnabled(false);
		}
		
		this.startOnBootCheckBox = UiFactory.createCheckBox(this, "Start on boot", this.startOnBoot); 
		this.startOnBootCheckBox.setOnCheckedChangeListener(new BootOptionListener(this));
		settingsLayout.addView(this.startOnBootCheckBox);
		
		this.startDirectlyCheckBox = UiFactory.createCheckBox(this, "Start directly when app starts clean", this.startDirectly); 
		this.startDirectlyCheckBox.setOnCheckedChangeListener(new StartOnOpenListener(this));
		settingsLayout.addView(this.startDirectlyCheckBox);
		
		this.respawnCheckBox = UiFactory.createCheckBox(this, "Respawn (auto restart when server crashed)", this.respawn);
		settingsLayout.addView(this.respawnCheckBox);
		
		this.wifiAutoStartCheckBox = UiFactory.createCheckBox(this, "Start server when connected to selected wifi network and stop when disconnected", this.wifiAutoStart);
		this.wifiAutoStartCheckBox.setOnCheckedChangeListener(new SocksWifiToggleListener(this));
		settingsLayout.addView(this.wifiAutoStartCheckBox);
		this.wifiSsidField = UiFactory.createEditText(this, this.wifiSsid);		
		settingsLayout.addView(this.wifiSsidField);
		
		LinearLayout wifiButtonLayout = UiFactory.createHorizontalLayout(this);
		this.getSsidButton = UiFactory.createButton(this);
		this.getSsidButton.setText("Get current SSID");
		this.getSsidButton.setOnClickListener(new SocksSsidClickListener(this));
		wifiButtonLayout.addView(this.getSsidButton);
		this.getBssidButton = UiFactory.createButton(this);
		this.getBssidButton.setText("Get current BSSID");
		this.getBssidButton.setOnClickListener(new SocksBssidClickListener(this));
		wifiButtonLayout.addView(this.getBssidButton);
		settingsLayout.addView(wifiButtonLayout);
		// The SSID field and both Get buttons start disabled unless Wi-Fi auto start was stored as
		// on.
		if(!this.wifiAutoStart) {
			this.wifiSsidField.setEnabled(false);
			this.getSsidButton.setEnabled(false);
			this.getBssidButton.setEnabled(false);
		}
		

		/*
		 * IP
		 */
		ipPanel = UiFactory.createVerticalLayout(this);
		
		// Each list panel comes from ButtonBarFactory, whose layout contains a bar with id
		// linearLayout_buttonbar_1. The Add button is placed there between two spacers.
		ButtonBarFactory ipBarFactory = new ButtonBarFactory();
		this.ipListLayout = ipBarFactory.create(this, ipPanel, getWindowManager());
		this.ipButtonBar = (LinearLayout) this.ipListLayout.findViewById(R.id.linearLayout_buttonbar_1);

		this.ipButtonBar.addView(UiFactory.createSpacer(this));
		this.ipButtonBar.addView(UiFactory.createImageButtonWithLabel(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new AllowIpButtonListener(this)));
		this.ipButtonBar.addView(UiFactory.createSpacer(this));
		
		ipPanel.addView(this.ipListLayout);
		
		// Add an ad to the UI based on properties in DataAccess
		AdView ipAdView = null;
		// A banner goes below the button bar only when DataAccess has ads enabled. The AdView is
		// kept so it can be loaded at the end of onCreate under the same condition, which is why
		// it is never null there.
		if (DataAccess.getInstance().adsEnabled) {
			LinearLayout adLayout = new LinearLayout(this);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout adButtonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lpa.gravity=Gravity.CENTER_HORIZONTAL;
			adButtonLayout.setLayoutParams(lpa);
			
			ipAdView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
			adButtonLayout.addView(ipAdView);
			
			adLayout.addView(adButtonLayout);
			ipPanel.addView(adLayout);
		}
		
		// Must run before the next line reads ipListView from DataAccess.
		DataAccess.getInstance().initIpList(this);
		
        // The list view belongs to DataAccess and is created by initIpList. This activity only
        // attaches its click listener and adds the view to the IP panel.
        this.ipListView = DataAccess.getInstance().ipListView;
        this.ipListView.setOnItemClickListener(new AllowIpItemClickListener(this));
		this.ipPanel.addView(this.ipListView);

		
		/*
		 * User
		 */
		userPanel = UiFactory.createVerticalLayout(this);
		
		ButtonBarFactory userBarFactory = new ButtonBarFactory();
		this.userListLayout = userBarFactory.create(this, userPanel, getWindowManager());
		this.userButtonBar = (LinearLayout) this.userListLayout.findViewById(R.id.linearLayout_buttonbar_1);

		this.userButtonBar.addView(UiFactory.createSpacer(this));
		this.userButtonBar.addView(UiFactory.createImageButtonWithLabel(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new UsersButtonListener(this)));
		this.userButtonBar.addView(UiFactory.createSpacer(this));
		
		userPanel.addView(this.userListLayout);
		
		// Add an ad to the UI based on properties in DataAccess
		AdView userAdView = null;
		if (DataAccess.getInstance().adsEnabled) {
			LinearLayout adLayout = new LinearLayout(this);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout adButtonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lpa.gravity=Gravity.CENTER_HORIZONTAL;
			adButtonLayout.setLayoutParams(lpa);
			
			userAdView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
			adButtonLayout.addView(userAdView);
			
			adLayout.addView(adButtonLayout);
			userPanel.addView(adLayout);
		}
		
		// Must run before userListView is read on the next line, because it creates that view in
		// DataAccess.
		DataAccess.getInstance().initUserList(this);
		
        this.userListView = DataAccess.getInstance().userListView;
        this.userListView.setOnItemClickListener(new UserItemClickListener(this));
		this.userPanel.addView(this.userListView);


		/*
		 * Proxies
		 */
		proxyPanel = UiFactory.createVerticalLayout(this);
		
		ButtonBarFactory proxyBarFactory = new ButtonBarFactory();
		this.proxyListLayout = proxyBarFactory.create(this, proxyPanel, getWindowManager());
		this.proxyButtonBar = (LinearLayout) this.proxyListLayout.findViewById(R.id.linearLayout_buttonbar_1);

		this.proxyButtonBar.addView(UiFactory.createSpacer(this));
		this.proxyButtonBar.addView(UiFactory.createImageButtonWithLabel(this, "Add", R.drawable.add_unsel, R.drawable.add_sel, new ProxiesButtonListener(this)));
		this.proxyButtonBar.addView(UiFactory.createSpacer(this));
		
		proxyPanel.addView(this.proxyListLayout);
		
		// Add an ad to the UI based on properties in DataAccess
		AdView proxyAdView = null;
		if (DataAccess.getInstance().adsEnabled) {
			LinearLayout adLayout = new LinearLayout(this);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout adButtonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lpa.gravity=Gravity.CENTER_HORIZONTAL;
			adButtonLayout.setLayoutParams(lpa);
			
			proxyAdView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
			adButtonLayout.addView(proxyAdView);
			
			adLayout.addView(adButtonLayout);
			proxyPanel.addView(adLayout);
		}
		
		// Must run before proxyListView is read on the next line, because it creates that view in
		// DataAccess.
		DataAccess.getInstance().initProxyList(this);
		
        this.proxyListView = DataAccess.getInstance().proxyListView;
        this.proxyListView.setOnItemClickListener(new ProxyItemClickListener(this));
		this.proxyPanel.addView(this.proxyListView);
		
		
		/*
		 * SSL
		 */
        this.sslSettingsLayout = UiFactory.createVerticalLayout(this);

        // The SSL widgets sit in a ScrollView inside sslLayout, and the optional ad banner is
        // added below the scroll view.
        sslLayout = UiFactory.createVerticalLayout(this);
		sv = UiFactory.createScrollView(this);
		sv.addView(sslSettingsLayout);
		sslLayout.addView(sv);
		
        // Add an ad to the UI based on properties in DataAccess
		AdView sslAdView = null;
		if (DataAccess.getInstance().adsEnabled) {
			LinearLayout adLayout = new LinearLayout(this);
			adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			adLayout.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout adButtonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity=Gravity.CENTER_HORIZONTAL;
			adButtonLayout.setLayoutParams(lp);
			
			sslAdView = new AdView(this, AdSize.BANNER, DataAccess.getInstance().adUnitId);
			adButtonLayout.addView(sslAdView);
			
			adLayout.addView(adButtonLayout);
			sslLayout.addView(adLayout);
		}
		
		
		this.useOwnCertCheckBox = UiFactory.createCheckBox(this, "Use our SSL certificate", this.useOwnCert);
		this.useOwnCertCheckBox.setOnCheckedChangeListener(new InverseToggleListener(this));
		this.sslSettingsLayout.addView(this.useOwnCertCheckBox);
		
		this.sslSettingsLayout.addView(UiFactory.createTitleTextView(this, "Keystore file"));
		this.keystoreFileField = UiFactory.createEditText(this, this.keystoreFile);		
		this.sslSettingsLayout.addView(this.keystoreFileField);

		LinearLayout browseLayout = UiFactory.createHorizontalLayout(this);
		this.browseButton = UiFactory.createButton(this);
		this.browseButton.setText("Browse");
		this.browseButton.setOnClickListener(new BrowseClickListener(this));
		browseLayout.addView(this.browseButton);
		browseLayout.addView(UiFactory.createHiddenButton(this));
		this.sslSettingsLayout.addView(browseLayout);
		
		
		this.sslSettingsLayout.addView(UiFactory.createTitleTextView(this, "Keystore type"));
        this.keystoreTypeSpinner = new Spinner(this);
        ArrayAdapter<CharSequence> keystoreTypeAdapter = new ArrayAdapter<CharSequence>(
        		this, android.R.layout.simple_spinner_item, this.keystoreTypes);
        keystoreTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.keystoreTypeSpinner.setAdapter(keystoreTypeAdapter);
        this.sslSettingsLayout.addView(this.keystoreTypeSpinner);
        // Applies the stored keystore type index, which is a position in keystoreTypes.
        this.keystoreTypeSpinner.setSelection(this.keystoreTypeIndex);
		
		this.sslSettingsLayout.addView(UiFactory.createTitleTextView(this, "Keystore password"));
		this.keystorePasswordField = UiFactory.createEditText(this, this.keystorePassword);	
		// The password transformation shows each typed character as a dot. The text itself is
		// unchanged, so saveServer and onBackPressed still read the real value.
		this.keystorePasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.sslSettingsLayout.addView(this.keystorePasswordField);
		
		this.sslSettingsLayout.addView(UiFactory.createTitleTextView(this, "Keymanager password"));
		this.keymanagerPasswordField = UiFactory.createEditText(this, this.keymanagerPassword);	
		this.keymanagerPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.sslSettingsLayout.addView(this.keymanagerPasswordField);
		
        
 		// Each spec is created once with a fixed tag and a content factory that is given this
 		// activity. The stored specs are what updateTabs adds back whenever it rebuilds the row.
 		TabHost.TabSpec tabSettings = tabHost.newTabSpec("Tsettings");
 		tabSettings.setIndicator("Settings");
 		tabSettings.setContent(new SettingsTabFactory(this));
 		this.settingsTab=tabSettings;

 		TabHost.TabSpec tabIp = tabHost.newTabSpec("Tip");
 		tabIp.setIndicator("IP");
 		tabIp.setContent(new IpTabFactory(this));
 		this.ipTab=tabIp;
  		
 		TabHost.TabSpec tabUsers = tabHost.newTabSpec("Tusers");
 		tabUsers.setIndicator("Users");
 		tabUsers.setContent(new UsersTabFactory(this));
 		this.usersTab=tabUsers;
 		
 		TabHost.TabSpec tabSsl = tabHost.newTabSpec("Tssl");
 		tabSsl.setIndicator("SSL");
 		tabSsl.setContent(new SslTabFactory(this));
 		this.sslTab=tabSsl;

 		TabHost.TabSpec tabProxies = tabHost.newTabSpec("Tproxies");
 		tabProxies.setIndicator("Proxies");
 		tabProxies.setContent(new ProxiesTabFactory(this));
 		this.proxiesTab=tabProxies;
        
 		// Runs after all five specs are stored, since updateTabs adds tabs from those fields.
 		updateTabs();
 		
        rootLayout.addView(tabHost);
        setContentView(rootLayout);
        
        // Attempt to read in ips, users and proxies
        DataAccess.getInstance().loadAllowedIps(this, this.serverId);
        DataAccess.getInstance().loadUsers(this, this.serverId);
        DataAccess.getInstance().loadProxies(this, this.serverId);

		
		// With our own certificate, every keystore widget is disabled, matching the check in
		// saveServer that ignores the keystore path in that case.
		if(this.useOwnCert) {
			this.keystoreFileField.setEnabled(false);
			this.browseButton.setEnabled(false);
			this.keystoreTypeSpinner.setEnabled(false);
			this.keystorePasswordField.setEnabled(false);
			this.keymanagerPasswordField.setEnabled(false);
        }
		
		if (serverId.equals("")) {
			// onCreate runs on the UI thread, so runOnUiThread executes RandomPortTask right away
			// instead of posting it for later.
			this.runOnUiThread(new RandomPortTask(this));
		}
		
		// Prepare the ads (if enabled) to start fetching ads
		if (DataAccess.getInstance().adsEnabled) {
			String testDeviceID = "YOUR_TEST_DEVICE_ID";
			AdRequest r = new AdRequest();
			
		    if (DataAccess.getInstance().testMode) { 
		    	r.addTestDevice(AdRequest.TEST_EMULATOR);
				r.addTestDevice(testDeviceID);
		    }
			ipAdView.loadAd(r);
			
			r = new AdRequest();
			if (DataAccess.getInstance().testMode) { 
				r.addTestDevice(AdRequest.TEST_EMULATOR);
				r.addTestDevice(testDeviceID);
			}
			userAdView.loadAd(r);
			
			r = new AdRequest();
			if (DataAccess.getInstance().testMode) { 
				r.addTestDevice(AdRequest.TEST_EMULATOR);
				r.addTestDevice(testDeviceID);
			}
			sslAdView.loadAd(r);
			
			r = new AdRequest();
			if (DataAccess.getInstance().testMode) { 
				r.addTestDevice(AdRequest.TEST_EMULATOR);
				r.addTestDevice(testDeviceID);
			}
			proxyAdView.loadAd(r);
		}				
		
		
		// The dialog appears while the stored flag is false, which is also the default when the
		// flag was never set. The Continue button is handled by SaveMessageOptionClickListener.
		if(!prefs.getBoolean("mssg_socksdsf43t", false)) {
			AlertDialog.Builder msgUpd = fileBrowser.createInfoDialog(this, "Information", "You can allow only certain IP's to connect, set users, and set multiple proxies which will be used to create a proxy chain through which this socks server will connect.\n\nNOTE: If you have a lot of connections it could happen that the logging can't keep up and crash the app, if that happens please disable logging for the server. The logging is disabled by default, so when you enable it only do so for testing.");
			msgUpd.setPositiveButton("Continue", new SaveMessageOptionClickListener(this));
			msgUpd.show();
		} 
		
    }
}
