/*
 * Gathers static helpers for random server ids, port checks, log text, dialogs and literal
 * splitting. It also keeps the ServerList as one serialized object in servers.dat. loadServerList
 * and saveServerList both find that file through serverFile, so changing the "sdcard" preference
 * changes which file is read and written.
 */
package com.seldetra.socksserverultimate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

/** Text, id and storage helpers shared by the screens and the service. */
public final class Utils {
	public static String generateServerId() {
		// Masking clears the sign bit, so the id is never negative: 1 to 16 hex digits without
		// leading zeros.
		return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
	}

	/** A port is valid when Android allows a server on it (1024-65535) and it is free now. */
	public static boolean isPortValid(int port) {
		if (port < 1024 || port > 65535)
			return false;
		try {
			// Binding and closing at once shows only that the port was free at this moment; any
			// bind failure counts as invalid.
			new ServerSocket(port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The log as mail text, one line per entry, oldest first. */
	public static String join(ArrayList<HashMap<String, String>> items) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder body = new StringBuilder();
		// Iterates over a copy of the list.
		for (HashMap<String, String> item : new ArrayList<HashMap<String, String>>(items)) {
			long time = 0;
			try {
				// A missing or unparseable time stays 0 and is formatted as the epoch in the
				// default time zone.
				time = Long.parseLong(item.get("time"));
			} catch (Exception e) {}
			body.append(sdf.format(new Date(time))).append(" [").append(item.get("server_name")).append("] - ");
			String ip = item.get("connection_ip");
			if (ip != null && !ip.equals(""))
				body.append(ip).append(" - ");
			body.append(item.get("data_message")).append("\n");
		}
		return body.toString();
	}

	/** The servers file: in the app's files, or on the sdcard when the "sdcard" setting is on. */
	static File serverFile(Context context) {
		File dir = context.getFilesDir();
		if (new Preferences(context).getBoolean("sdcard", false))
			dir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.package_name));
		// The result of mkdirs is not checked; if it fails, opening the file fails later.
		dir.mkdirs();
		return new File(dir, "servers.dat");
	}

	public static ServerList loadServerList(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(serverFile(context)));
			try {
				return (ServerList) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, including a missing file, a wrong class or corrupt data, yields an
			// empty list, so a first start loads nothing.
			return new ServerList();
		}
	}

	public static void saveServerList(Context context, ServerList list) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serverFile(context)));
			out.writeObject(list);
			out.close();
		} catch (Exception e) {
			showMessage(context, "Error", "The servers could not be saved: " + e.getMessage());
		}
	}

	public static void showMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
	}

	public static String[] split(String text, String delimiter) {
		// Quoting makes the delimiter literal, and trailing empty strings are dropped:
		// split("a.b..", ".") gives ["a", "b"].
		return text.split(Pattern.quote(delimiter));
	}
}
