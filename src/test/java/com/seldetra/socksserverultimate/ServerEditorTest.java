/*
 * Exercises the SOCKS server editor, viewServerSOCKS, and the user, allowed-IP and proxy editors
 * it opens. A child editor is started by an Intent carrying an entry id, an empty id meaning a new
 * entry. Robolectric only records that Intent, so the tests take it from the shadow, build the
 * editor themselves, and read results back through DataAccess's users, proxies and servers lists.
 * Back on a changed form asks whether to save: Yes runs the same checks as a save, a refusal shows
 * an alert and keeps the form, and No throws the changes away. Before each test an empty list is
 * saved and the shared DataAccess state is cleared.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The SOCKS server editor with its allowed-IP, user and proxy editors. */
@RunWith(RobolectricTestRunner.class)
public class ServerEditorTest {
	/**
	 * The positive and negative buttons of the save question and of the information dialog.
	 */
	static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	/**
	 * The same shared object the activities read and write; tests inspect and seed it directly.
	 */
	DataAccess data = DataAccess.getInstance();

	@Before
	public void reset() {
		ctx = RuntimeEnvironment.getApplication();
		Utils.saveServerList(ctx, new ServerList());
		data.service = null;
		data.mainListView = null;
		// limited is set to true; the fourth-user test shows that this caps a list at three
		// entries.
		data.limited = true;
		data.servers.clear();
	}

	viewServerSOCKS open(String id) {
		// The id extra picks the saved server to edit; an empty string opens a blank form for a
		// new one.
		Intent i = new Intent(ctx, viewServerSOCKS.class).putExtra("_server_uniqueid", id);
		return Robolectric.buildActivity(viewServerSOCKS.class, i).setup().get();
	}

	/** Clicks the Add button of a bar; the Intent it started, if any. */
	static Intent add(Activity a, LinearLayout bar) {
		((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
		// getNextStartedActivity consumes the Intent, so each call sees only what this click
		// started; it returns null when nothing started, as when the entry limit refuses the
		// click.
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T editor(Class<T> c, Intent i) {
		// The target class is checked before the activity is built, so a click that opened the
		// wrong editor fails here with both class names.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static AlertDialog lastAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String lastMessage() {
		return shadowOf(lastAlert()).getMessage().toString();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling after the click runs what the button posted, such as saving and finishing, before
		// the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back, answered with button. */
	static void back(Activity a, int button) {
		// The previous alert is kept so the check that follows proves a new dialog appeared; an
		// older dialog with the same message would otherwise let the test pass.
		AlertDialog before = lastAlert();
		a.onBackPressed();
		assertNotSame(before, lastAlert());
		assertEquals("Do you want to save the settings?", lastMessage());
		click(lastAlert(), button);
	}

	/**
	 * Depth-first search that returns the first TextView, buttons included, whose text equals the
	 * given string exactly, or null when none does; callers click the result directly, so a
	 * missing item fails with a NullPointerException.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Clicks a row of the list, then an item of the popup it opens. */
	static void menu(ListView list, int position, String item) {
		// The row click opens a popup dialog, and the item is then looked up by its text inside
		// that dialog.
		list.performItemClick(null, position, 0);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
	}

	@Test
	public void newServerWithUsersAndProxySavesAndReopens() {
		viewServerSOCKS a = open("");
		// The information shows until its "Don't show this again" box is ticked.
		a.fileBrowser.dontShowAgainCheckBox.setChecked(true);
		click(lastAlert(), YES);
		// A new form comes with a port already filled in; it is kept to compare after reopening.
		String port = a.portField.getText().toString();
		a.serverNameField.setText("office");
		a.useProxiesCheckBox.setChecked(true);
		// Each user is saved from its own editor, which finishes on save and appends to
		// data.users.
		for (String[] u : new String[][] { { "ann", "pw1", "boss" }, { "bob", "pw2", "" } }) {
			viewServerSOCKSUser e = editor(viewServerSOCKSUser.class, add(a, a.userButtonBar));
			e.usernameField.setText(u[0]);
			e.passwordField.setText(u[1]);
			e.descriptionField.setText(u[2]);
			e.saveButton.performClick();
			assertTrue(e.isFinishing());
		}
		Intent pi = add(a, a.proxyButtonBar);
		// An empty proxies id asks the proxy editor for a new entry.
		assertEquals("", pi.getStringExtra("_proxies_uniqueid"));
		viewServerSOCKSProxies p = editor(viewServerSOCKSProxies.class, pi);
		p.hostField.setText("gw.example");
		// An empty port is accepted and stored as 0, as the check on the reopened proxy shows.
		p.portField.setText("");
		p.usernameField.setText("joe");
		p.saveButton.performClick();
		assertEquals(2, a.userListView.getAdapter().getCount());
		assertEquals(1, a.proxyListView.getAdapter().getCount());
		// Yes saves the whole server, users and proxies included, then finishes the form.
		back(a, YES);
		assertTrue(a.isFinishing());

		assertEquals(1, data.servers.size());
		ServerConfig s = data.servers.get(0);
		assertEquals("office", s.name);
		int dialogs = ShadowDialog.getShownDialogs().size();
		viewServerSOCKS b = open(s.id);
		// Reopening shows no new dialog because the information was dismissed with its box ticked.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("office", b.serverNameField.getText().toString());
		assertEquals(port, b.portField.getText().toString());
		assertTrue(b.useProxiesCheckBox.isChecked());
		// Opening an existing server loads its users and proxies into data.users and data.proxies,
		// in the order they were saved.
		assertEquals(2, data.users.size());
		assertEquals("boss", data.users.get(0).description);
		assertEquals("pw2", data.users.get(1).password);
		ProxyEntry proxy = data.proxies.get(0);
		assertEquals("gw.example:0:joe:", proxy.host + ":" + proxy.port + ":" + proxy.username + ":" + proxy.password);

		// A row's Edit opens its entry, whose save replaces it; Delete removes the row.
		menu(b.userListView, 1, "Edit");
		Intent ei = shadowOf(b).getNextStartedActivity();
		// The Intent carries the chosen row's uniqueId, so the editor opens that entry instead of
		// a blank one.
		assertEquals(data.users.get(1).uniqueId, ei.getStringExtra("_user_uniqueid"));
		viewServerSOCKSUser e = editor(viewServerSOCKSUser.class, ei);
		assertEquals("bob", e.usernameField.getText().toString());
		e.descriptionField.setText("guest");
		e.saveButton.performClick();
		// The count stays at two because saving an edited entry replaces it in place instead of
		// adding a copy.
		assertEquals(2, data.users.size());
		assertEquals("guest", data.users.get(1).description);
		menu(b.proxyListView, 0, "Delete");
		assertEquals(0, b.proxyListView.getAdapter().getCount());

		// Back asks once the proxies box or a timeout changed.
		b = open(s.id);
		b.useProxiesCheckBox.setChecked(false);
		back(b, NO);
		b = open(s.id);
		b.idleTimeoutField.setText("60");
		back(b, NO);
	}

	@Test
	public void eachTabShowsItsOwnList() {
		viewServerSOCKS a = open("");
		a.onlyAllowIpsCheckBox.setChecked(true);
		a.useProxiesCheckBox.setChecked(true);
		viewServerSOCKSAllowIP e = editor(viewServerSOCKSAllowIP.class, add(a, a.ipButtonBar));
		// Saving with an empty IP shows an alert and leaves the editor open.
		e.saveButton.performClick();
		assertEquals("You need to fill in an IP.", lastMessage());
		assertFalse(e.isFinishing());
		e.ipField.setText("192.168.1.10");
		e.saveButton.performClick();

		// Switching to each tag must show its panel, which holds that tab's list and a view with
		// the text "Ad"; only the IP tab has an entry.
		String[] tags = { "Tip", "Tusers", "Tproxies" };
		View[] panels = { a.ipPanel, a.userPanel, a.proxyPanel };
		ListView[] lists = { a.ipListView, a.userListView, a.proxyListView };
		for (int i = 0; i < 3; i++) {
			a.tabHost.setCurrentTabByTag(tags[i]);
			assertSame(panels[i], a.tabHost.getCurrentView());
			assertSame(panels[i], lists[i].getParent());
			assertNotNull(find(panels[i], "Ad"));
			assertEquals(i == 0 ? 1 : 0, lists[i].getAdapter().getCount());
		}
	}

	/**
	 * Answers Yes to the save question and expects an alert starting with message while the form
	 * stays open; the whole message is passed as the assertion text so a failure shows it.
	 */
	static void refused(viewServerSOCKS a, String message) {
		back(a, YES);
		assertTrue(lastMessage(), lastMessage().startsWith(message));
		assertFalse(a.isFinishing());
	}

	@Test
	public void eachRefusalShowsItsMessageAndKeepsTheForm() throws Exception {
		// The socket is closed again before the form is saved, so the "already in use" refusal for
		// this port can only come from the saved server that uses it, not from a live listener.
		ServerSocket socket = new ServerSocket(0);
		int taken = socket.getLocalPort();
		socket.close();
		ServerList list = new ServerList();
		list.servers.add(new ServerConfig("h1", "Home", "socks1", false, "", taken, false, false, false, false, false,
				new ArrayList<AllowIpEntry>(), new ArrayList<UserEntry>(), new ArrayList(), new ArrayList<ProxyEntry>(),
				false, false, false, true, "", 0, "", "", false, 180, 180, 180, 65535, 0));
		Utils.saveServerList(ctx, list);
		// reload copies the saved list into data.servers, where the name and port checks look.
		data.reload(ctx);

		viewServerSOCKS a = open("");
		String port = a.portField.getText().toString();
		a.serverNameField.setText("");
		refused(a, "You need to fill in a name");
		// "System" is refused as taken although no saved server has that name.
		a.serverNameField.setText("System");
		refused(a, "The name for the server is already in use");
		// Name comparison ignores case: "hOME" clashes with the saved "Home".
		a.serverNameField.setText("hOME");
		refused(a, "The name for the server is already in use");
		a.serverNameField.setText("office");
		a.onlyAllowIpsCheckBox.setChecked(true);
		refused(a, "You need to add at least one IP");
		a.onlyAllowIpsCheckBox.setChecked(false);
		a.useProxiesCheckBox.setChecked(true);
		refused(a, "You need to add at least one proxy");
		a.useProxiesCheckBox.setChecked(false);
		// The whole port selected and 80 typed over it
		a.portField.setText("65535");
		// replace edits the existing text instead of setting new text, so the field ends as "80"
		// through the same edit path as typing.
		a.portField.getText().replace(0, 5, "80");
		refused(a, "The port you entered is not valid");
		a.portField.setText("" + taken);
		refused(a, "The port you entered is already in use");
		a.portField.setText(port);
		a.sslCheckBox.setChecked(true);
		a.useOwnCertCheckBox.setChecked(false);
		// With SSL on and the built-in certificate off, the empty keystore path is refused.
		refused(a, "The keystore file could not be found");
		assertEquals("office", a.serverNameField.getText().toString());
		// Every refusal kept what was typed, and nothing beyond Home was saved.
		assertEquals(1, Utils.loadServerList(ctx).servers.size());

		// Browse walks from "/" down to the keystore, which mends the last refusal.
		File ks = tmp.newFile("server.bks").getCanonicalFile();
		ArrayList<String> steps = new ArrayList<String>();
		// Collects every ancestor below "/" down to the file itself, outermost first; for
		// /tmp/j1/server.bks the steps are /tmp, /tmp/j1 and /tmp/j1/server.bks.
		for (File f = ks; f.getParentFile() != null; f = f.getParentFile())
			steps.add(0, f.getPath());
		a.browseButton.performClick();
		for (String step : steps)
			a.fileBrowser.listView.performItemClick(null, a.fileBrowser.paths.indexOf(step), 0);
		assertEquals(ks.getPath(), a.keystoreFileField.getText().toString());
		assertFalse(a.fileDialog.isShowing());
		back(a, YES);
		assertTrue(a.isFinishing());
		// Home plus the new server, saved once the keystore was found.
		assertEquals(2, data.servers.size());
	}

	@Test
	public void backAfterAChangeAsks() {
		viewServerSOCKS a = open("");
		a.serverNameField.setText("office");
		Intent ui = add(a, a.userButtonBar);
		viewServerSOCKSUser u = editor(viewServerSOCKSUser.class, ui);
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Back on an unchanged editor finishes at once without asking.
		u.onBackPressed();
		assertTrue(u.isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		u = editor(viewServerSOCKSUser.class, ui);
		u.usernameField.setText("ann");
		// No discards the entry, so data.users stays empty.
		back(u, NO);
		assertTrue(u.isFinishing());
		assertEquals(0, data.users.size());
		u = editor(viewServerSOCKSUser.class, ui);
		u.usernameField.setText("ann");
		back(u, YES);
		assertTrue(u.isFinishing());
		assertEquals("ann", data.users.get(0).username);

		// No on the server form discards the whole new server, the user saved into data.users
		// included; nothing reaches the saved list.
		back(a, NO);
		assertTrue(a.isFinishing());
		assertEquals(0, data.servers.size());
		assertEquals(0, Utils.loadServerList(ctx).servers.size());
	}

	@Test
	public void aFourthUserShowsTheLimit() {
		viewServerSOCKS a = open("");
		// Three users are put straight into data.users; with limited set, the Add click then shows
		// the limit message instead of starting an editor.
		for (int i = 0; i < 3; i++)
			data.users.add(new UserEntry("u" + i, "user" + i, "", ""));
		assertNull(add(a, a.userButtonBar));
		assertEquals("This version allows at most three entries here.", lastMessage());
		assertTrue(data.limited);
	}
}
