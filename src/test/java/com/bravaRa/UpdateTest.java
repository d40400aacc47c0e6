/*
 * Publishes bundles on the server replacement and checks how each update type reaches the device.
 * Type 1 installs during initialize behind an information dialog. Type 3 asks the user, and type 4
 * waits for the page's installUpdate call. Updates are checked again when the activity resumes.
 * The installed page is read from www/index.html under the plug-in's base directory.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A new bundle on the server is downloaded and installed. */
public class UpdateTest extends HostTest {
	/**
	 * A bundle for version N holds one index.html reading "version N", and its message is "vN".
	 */
	void publish(int version, int type) {
		host.server.publish(version, type, "v" + version,
				Collections.singletonMap("index.html", ("version " + version).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Pausing before resuming makes the resume a real one; only the lines produced after the pause
	 * are returned.
	 */
	List<String> resume() {
		host.pause();
		int from = host.out.size();
		host.resume();
		return host.out.subList(from, host.out.size());
	}

	String installed() throws Exception {
		File index = new File(BravaRaController.sharedController.baseDirectory(), "www/index.html");
		// Null means no bundle has been installed yet.
		return index.exists() ? new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8) : null;
	}

	@Test
	public void typeOneInstallsAtInitializeWithADialog() throws Exception {
		publish(2, 1);
		List<String> out = host.call("initialize", "[\"\", \"\"]");
		assertTrue(out.toString(), has(out, "dialog: Application Update | Description of update: / v2 /  / The update will now be installed."));
		assertTrue(has(out, "page loaded: file:///") && has(out, "www/index.html version 2"));
		assertEquals("version 2", installed());
		// Exactly one download, named after the version.
		assertEquals(Collections.singletonList("bundle2.zip"), host.server.bundleDownloads);
	}

	@Test
	public void typeThreeAsksAndNoTellsTheApp() throws Exception {
		host.call("initialize", "[\"\", \"\"]");
		publish(2, 3);
		assertTrue(has(resume(), "Do you want to install now?"));
		// "No" is the neutral button: the page gets the update.available event and nothing is
		// installed.
		host.click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(has(host.out, "initEvent('appMobi.device.update.available',true,true);e.message='v2'"));
		assertEquals(null, installed());
		publish(3, 3);
		resume();
		host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("version 3", installed());
	}

	@Test
	public void typeFourWaitsForInstallUpdate() throws Exception {
		host.call("initialize", "[\"\", \"\"]");
		// An empty file map publishes version 2 with no bundle behind it.
		host.server.publish(2, 4, "it's new", Collections.emptyMap()); // the bundle is not there yet
		resume();
		host.server.publish(2, 4, "it's new", Collections.singletonMap("index.html", "version 2".getBytes(StandardCharsets.UTF_8)));
		// The apostrophe comes escaped inside the JavaScript string.
		assertTrue(has(resume(), "appMobi.device.update.available',true,true);e.message='it\\'s new'"));
		assertEquals(null, installed());
		host.call("installUpdate", "[]");
		assertEquals("version 2", installed());
	}

	@Test
	public void noNewerVersionDownloadsNoBundle() throws Exception {
		host.call("initialize", "[\"\", \"\"]");
		resume();
		assertTrue(host.server.bundleDownloads.isEmpty());
		File root = new File(BravaRaController.sharedController.configData.rootDirectory);
		// Without a newer version, no downloaded bundle or config is left in the root folder.
		assertFalse(new File(root, "newbundle.zip").exists() || new File(root, "newappconfig.xml").exists());
	}
}
