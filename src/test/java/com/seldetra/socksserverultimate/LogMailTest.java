/*
 * Checks log mailing against a GreenMail SMTP server on a free loopback port, whose account
 * matches the mail settings stored in setUp. startService creates serviceAll, takes its locks and
 * publishes it through DataAccess, which is how viewSettingsLog's Send log reaches the log. log()
 * feeds addLogItem an intent shaped like a server's log line. sendLog opens the settings screen,
 * clicks Send log and reads the dialog's message. tearDown clears the published service so the
 * next test starts without one.
 */
package com.seldetra.socksserverultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The log is mailed by hand from viewSettingsLog and by the service when it is full. */
@RunWith(RobolectricTestRunner.class)
public class LogMailTest {
	Application app;
	GreenMail smtp;
	int port;
	serviceAll svc;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Opening port 0 and closing it yields a port that is free for GreenMail to bind right
		// after.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.setUser("app@localhost", "app@localhost", "secret");
		smtp.start();
		Preferences p = new Preferences(app);
		p.putString("mail_host", "127.0.0.1");
		p.putInt("mail_port", port);
		p.putString("mail_username", "app@localhost");
		p.putString("mail_password", "secret");
		p.putString("mail_to", "admin@localhost");
	}

	@After
	public void tearDown() {
		smtp.stop();
		DataAccess.getInstance().service = null;
	}

	private void startService() {
		svc = Robolectric.buildService(serviceAll.class).create().get();
		svc.acquireLocks();
		DataAccess.getInstance().service = svc;
	}

	private void log(String message) {
		Intent it = new Intent();
		it.putExtra("time", new Date().getTime());
		it.putExtra("from", "ClassThreadSOCKS");
		it.putExtra("server_uniqueid", "s1");
		it.putExtra("server_name", "proxy");
		it.putExtra("server_type", "socks");
		it.putExtra("connection_ip", "127.0.0.1");
		it.putExtra("data_type", "update");
		it.putExtra("data_message", message);
		svc.addLogItem(it);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks "Send log" and returns the message the dialog shows. */
	private String sendLog() {
		viewSettingsLog activity = Robolectric.buildActivity(viewSettingsLog.class).setup().get();
		find(activity.getWindow().getDecorView(), "Send log").performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void sendLogMailsTheLog() throws Exception {
		startService();
		log("first entry");
		log("second entry");
		log("third entry");
		assertEquals("The log has been emailed!", sendLog());
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(app.getString(R.string.app_name) + " - LOG", mails[0].getSubject());
		String body = GreenMailUtil.getBody(mails[0]);
		// Each log line is mailed as the server name in brackets, then the connection IP, then the
		// message, separated by dashes.
		assertTrue(body, body.contains("[proxy] - 127.0.0.1 - first entry") && body.contains("second entry")
				&& body.contains("third entry"));
	}

	@Test
	public void failedSendShowsTheErrorAndKeepsTheLog() throws Exception {
		startService();
		log("kept entry");
		int size = svc.logItems.size();
		// First a wrong password, then no SMTP server at all: both must fail with the same message
		// prefix.
		new Preferences(app).putString("mail_password", "wrong");
		assertTrue(sendLog().startsWith("The log couldn't be emailed, please check all the settings. Error: "));
		smtp.stop();
		new Preferences(app).putString("mail_password", "secret");
		assertTrue(sendLog().startsWith("The log couldn't be emailed, please check all the settings. Error: "));
		assertEquals(0, smtp.getReceivedMessages().length);
		// A failed send neither mails anything nor clears the log.
		assertEquals(size, svc.logItems.size());
	}

	@Test
	public void fullLogIsMailedOrTrimmed() throws Exception {
		Preferences p = new Preferences(app);
		p.putInt("maxlogitems", 5);
		p.putBoolean("mail_autosend", true);
		startService();
		// The service already holds entries of its own after creation, such as "Service
		// created...", so the loop adds only enough to reach 5.
		while (svc.logItems.size() < 5)
			log("entry " + svc.logItems.size());
		assertEquals(0, smtp.getReceivedMessages().length);
		// The sixth item goes over maxlogitems 5; with auto-send on, all six are mailed and the
		// log restarts with a single notice.
		log("sixth entry");
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		String body = GreenMailUtil.getBody(mails[0]);
		assertTrue(body, body.contains("Service created...") && body.contains("entry 4") && body.contains("sixth entry"));
		assertEquals(1, svc.logItems.size());
		assertEquals("The log has been emailed...", svc.logItems.get(0).get("data_message"));

		// Without auto-send only the oldest entries go.
		p.putBoolean("mail_autosend", false);
		// Trace: from 1 item, later 2 to later 5 fill it to 5, later 6 drops the notice and later
		// 7 drops later 2, leaving later 3 to later 7.
		for (int i = 2; i <= 7; i++)
			log("later " + i);
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals(5, svc.logItems.size());
		assertEquals("later 3", svc.logItems.get(0).get("data_message"));

		// A failed auto-send logs its error once, and the log is trimmed.
		p.putBoolean("mail_autosend", true);
		p.putString("mail_password", "wrong");
		// The failed send still leaves 5 items, and the error entry is the newest of them.
		log("later 8");
		assertEquals(5, svc.logItems.size());
		assertTrue(svc.logItems.get(4).get("data_message").startsWith("Email log error: "));
	}
}
