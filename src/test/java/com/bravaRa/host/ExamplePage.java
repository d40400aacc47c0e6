/*
 * Runs a script of page calls and outside events against a Host, printing every line the host
 * records. Each plain line goes to Host.call as an action with JSON arguments. Each @ line goes to
 * other, which plays Android, the push service or the server's operator. Host.out only grows, so
 * after each script line the loop prints just the lines added since the last print. The host is
 * closed even when a line fails.
 */
package com.bravaRa.host;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a page stand-in that reads calls from a file (-Dcalls=FILE, default
 * examples/calls.txt) and prints what comes back. A line is `action [JSON arguments]`, or an @ line
 * for the other parties (README lists them).
 */
@RunWith(RobolectricTestRunner.class)
public class ExamplePage {

	@Test
	public void run() throws Exception {
		String calls = System.getProperty("calls");
		// The default file is also used when the property starts with "$".
		File file = new File(calls == null || calls.isEmpty() || calls.startsWith("$") ? "examples/calls.txt" : calls);
		Host host = new Host();
		// Index of the first line in host.out not yet printed.
		int printed = 0;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				line = line.trim();
				// Blank lines and "#" comments are skipped.
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (line.startsWith("@")) {
					host.out.add("@ " + line.substring(1));
					other(host, line.substring(1).split(" ", 2));
				} else {
					int space = line.indexOf(' ');
					// An action with no arguments gets "[]".
					host.call(space < 0 ? line : line.substring(0, space), space < 0 ? "[]" : line.substring(space + 1));
				}
				for (; printed < host.out.size(); printed++)
					System.out.println(host.out.get(printed));
			}
		} finally {
			host.close();
		}
	}

	/** The other parties' part: Android, the push service and the server's operator. */
	private static void other(Host host, String[] line) throws Exception {
		// arg is everything after the first space, and w is arg split into words.
		String arg = line.length > 1 ? line[1] : "";
		String[] w = arg.split(" ");
		switch (line[0]) {
		case "pause":
			host.pause();
			break;
		case "resume":
			host.resume();
			break;
		case "click":
			// Only "No", in any case, picks the neutral button; any other word clicks the positive
			// one.
			host.click(w[0].equalsIgnoreCase("No") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE);
			break;
		case "gcm-registration":
			host.fromGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", arg));
			break;
		case "gcm-message":
			host.fromGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", arg));
			break;
		case "file": // a file the web view (or the app) wrote; a relative path is under app_webview
			// The line reads "path = content"; splitting with a limit of 2 keeps any later " = "
			// inside the content.
			File target = host.file(arg.split(" = ", 2)[0]);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), arg.split(" = ", 2)[1].getBytes(StandardCharsets.UTF_8));
			break;
		case "ls":
			for (File f : host.file(arg).listFiles())
				host.out.add("  " + f.getName() + ": " + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
						.replaceAll("[^\\x20-\\x7e]", "."));
			break;
		case "rule":
			// All the words become the rule, so "@rule ROTATE_KEYS alarm" gives {"ROTATE_KEYS",
			// "alarm"}.
			host.server.device(host.deviceId()).rule = w;
			break;
		case "installed":
			host.install(arg);
			break;
		case "security":
			host.server.securityLevel = w[0];
			// The security type is optional and defaults to "".
			host.server.securityType = w.length > 1 ? w[1] : "";
			break;
		case "securedata":
			host.server.secureDataAllowed = w[0].equals("on");
			break;
		case "push":
			host.server.pushOn = w[0].equals("on");
			break;
		case "inactive":
			// "off" clears both flags, "ui" sets both, and any other word sets only inactive.
			host.server.inactive = !w[0].equals("off");
			host.server.uiDisabled = w[0].equals("ui");
			break;
		case "signin-user":
			host.server.signInUsers.put(w[0], w[1]);
			break;
		case "oauth":
			host.server.oauthProviders.add(w[0]);
			// The first word names the provider and the second is a token that maps to it.
			host.server.oauthTokens.put(w[1], w[0]);
			break;
		case "publish": {
			Map<String, byte[]> files = new LinkedHashMap<>();
			files.put("index.html", ("<html><body>version " + w[0] + "</body></html>").getBytes(StandardCharsets.UTF_8));
			// "@publish 3 1 new look" publishes version 3 of type 1 with the message "new look";
			// the limit of 3 keeps spaces in the message.
			host.server.publish(Integer.parseInt(w[0]), Integer.parseInt(w[1]), arg.split(" ", 3).length > 2 ? arg.split(" ", 3)[2] : "", files);
			break;
		}
		case "server": // what the server replacement holds now
			host.out.add("server app starts: " + host.server.appStarts);
			host.out.add("server analytics: " + host.server.analytics);
			host.out.add("server click-throughs: " + host.server.clickThroughs);
			host.out.add("server secure data: " + host.server.secureData);
 			host.out.add("server bundle downloads: " + host.server.bundleDownloads);
			host.out.add("server push users: " + host.server.pushUsers.keySet());
			host.out.add("server cleaned protection actions: " + host.server.cleanedActions);
			break;
		default:
			// An unknown @ word stops the run, and the finally block still closes the host.
			throw new IllegalArgumentException("unknown line @" + line[0]);
		}
	}
}
