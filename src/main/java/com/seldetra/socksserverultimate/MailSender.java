/*
 * Stores the SMTP host, port and login at construction and sends one message per send call through
 * JavaMail. send runs sendNow on a new thread and joins it. The caller blocks until the mail is
 * sent or fails, then gets the text sendNow left in result.
 */
package com.seldetra.socksserverultimate;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain text mail through an SMTP server that wants a login: SMTPS (SSL from the start)
 * on port 465, plain SMTP on any other port.
 */
public final class MailSender {
	String host;
	int port;
	String user;
	String password;
	
	/**
	 * Written by the worker thread. Thread.join makes that write visible to send.
	 */
	String result;
	
	public MailSender(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * Returns "ok" when the server took the mail, else the error text. Android allows no network
	 * on the UI thread the callers run on, so the mail goes out on a thread of its own, and this
	 * waits for it.
	 */
	public String send(final String subject, final String body, final String from, final String to) {
		Thread thread = new Thread() {
			public void run() {
				result = sendNow(subject, body, from, to);
			}
		};
		thread.start();
		try {
			thread.join();
		} catch(InterruptedException e) {
			// If the waiting thread is interrupted, the interrupt's text is returned at once,
			// while the mail thread may still be sending.
			return e.toString();
		}
		return result;
	}
	
	private String sendNow(String subject, String body, String from, String to) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", String.valueOf(port));
			props.put("mail.smtp.auth", "true");
			// Only port 465 turns on SSL from the connect. Other ports, such as 25 or 587, use
			// plain SMTP with these properties.
			if(port == 465)
				props.put("mail.smtp.ssl.enable", "true");
			
			// A fresh Session is made for each mail. No Authenticator is needed because
			// Transport.send receives the user and password directly.
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(from));
			// parse accepts a comma-separated list, so to may name several recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message, user, password);
			return "ok";
		} catch(Exception e) {
			// Some exceptions carry no message, so toString, which includes the class name, is
			// returned instead.
			if(e.getMessage() != null)
				return e.getMessage();
			return e.toString();
		}
	}
}
