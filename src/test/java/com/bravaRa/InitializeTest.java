/*
 * Drives the plug-in through its host against the server replacement. The checks cover the page
 * output, the callbacks and the server's records for initialization at each security level, OAuth
 * registration, an inactive app, pause and resume, and analytics storage.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** initialize, registerOAuth, an inactive app, pause and resume, analytics. */
public class InitializeTest extends HostTest {
	/** The analytics events that wait on disk for the server. */
	static String storedEvents() throws Exception {
		// Reads the file under the controller's base folder where events wait while the analytics
		// server is unreachable; it throws if nothing has been stored.
		java.io.File store = new java.io.File(BravaRaController.sharedController.baseDirectory(), "storeview.dat");
		return new String(java.nio.file.Files.readAllBytes(store.toPath()));
	}

	@Test
	public void initializeAtLevel1GivesDeviceAndEvent() {
		List<String> out = host.call("initialize", "[\"\", \"\"]");
		String deviceId = BravaRaController.sharedController.strDeviceID;
		// The success callback must carry the device ID that the controller made.
		assertTrue(out.toString(), has(out, "callback: S11 BravaRa1 ") && has(out, "\"deviceid\":\"" + deviceId + "\""));
		assertTrue(has(out, "initEvent('bravaRa.plugin.initialize'") && has(out, "e.success=true"));
		assertEquals("1", host.server.device(deviceId).level);
		// Initialization also logs an APP_START event to analytics.
		assertTrue(host.server.analytics.toString(), has(host.server.analytics, "APP_START~"));
	}

	@Test
	public void initializeAtLevel2SendsTheDeviceKey() {
		// At level 2 the device must give its public key to the server.
		host.server.securityLevel = "2";
		assertTrue(has(host.call("initialize", "[\"\", \"\"]"), "callback: S11"));
		assertTrue(host.server.device(BravaRaController.sharedController.strDeviceID).devicePublicKey != null);
	}

	@Test
	public void ldapAsksForInputThenChecksThePassword() {
		host.server.securityLevel = "3";
		host.server.securityType = "LDAP";
		host.server.signInUsers.put("alice", "secret");
		// Without credentials LDAP asks the page for input; a wrong password fails the callback
		// and the right one succeeds.
		assertTrue(has(host.call("initialize", "[\"\", \"\"]"), "initEvent('appMobi.user.input'"));
		List<String> wrong = host.call("initialize", "[\"alice\", \"bad\"]");
		assertTrue(wrong.toString(), has(wrong, "callback: F") && has(wrong, "invalid user name or password"));
		assertTrue(has(host.call("initialize", "[\"alice\", \"secret\"]"), "callback: S11"));
	}

	@Test
	public void oauthListsProvidersThenRegisters() {
		host.server.securityLevel = "3";
		host.server.securityType = "oauth";
		host.server.oauthProviders.add("google");
		host.server.oauthTokens.put("tok", "google");
		List<String> out = host.call("initialize", "[\"\", \"\"]");
		assertTrue(out.toString(), has(out, "BravaRa.OAuth.providers=[{\"provider\":\"google\""));
		// Text that is not JSON fails like a wrong password; a token the server knows for the
		// named provider succeeds and fires the initialize event.
		out = host.call("registerOAuth", "[\"not json\"]");
		assertTrue(out.toString(), has(out, "callback: F") && has(out, "invalid user name or password"));
		out = host.call("registerOAuth", "[{\"access_token\": \"tok\", \"provider\": \"google\"}]");
		assertTrue(out.toString(), has(out, "callback: S11") && has(out, "bravaRa.plugin.initialize"));
	}

	@Test
	public void inactiveAppFiresEventOrErrorByUI() {
		// With UI disabled, the inactive app answers by event and no callback; with UI enabled,
		// the same state comes back as a failure message.
		host.server.inactive = true;
		host.server.uiDisabled = true;
		List<String> out = host.call("initialize", "[\"\", \"\"]");
		assertTrue(has(out, "initEvent('appMobi.app.inactive'") && has(out, "e.success=true"));
		assertTrue(!has(out, "callback:"));
		host.server.uiDisabled = false;
		assertTrue(has(host.call("initialize", "[\"\", \"\"]"), "{\"success\":false,\"message\":\"app is inactive\"}"));
	}

	@Test
	public void pauseLogsStopAndResumeReinitializes() {
		host.call("initialize", "[\"\", \"\"]");
		int from = host.out.size();
		// Pause clears the push-start flag on the page and logs APP_STOP; resume initializes
		// again, so the server sees a second APP_START.
		host.pause();
		assertTrue(has(host.out.subList(from, host.out.size()), "BravaRa.pushStart=false;"));
		assertTrue(has(host.server.analytics, "APP_STOP~"));
		from = host.out.size();
		host.resume();
		List<String> out = host.out.subList(from, host.out.size());
		assertTrue(out.toString(), has(out, "BravaRa.updateAvailable=false;") && has(out, "appMobi.app.inactive"));
		assertEquals(2, host.server.appStarts.size());
		host.pause();
		// The last resume runs with the server stopped; every exception thrown on a background
		// thread is collected, and the list must stay empty.
		host.server.stop();
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler android = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // a crash ends the app
		host.resume(); // without the server the app goes on as it is
		Thread.setDefaultUncaughtExceptionHandler(android);
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void eventsWaitOnDiskWhileTheAnalyticsServerIsAway() throws Exception {
		host.call("initialize", "[\"\", \"\"]");
		// With the server stopped, a custom event has to land in the disk store with its value and
		// the app name.
		host.server.stop();
		BravaRaController.sharedController.logAppEvent("CUSTOM", "value");
		host.settle();
		String kept = storedEvents();
		assertTrue(kept, kept.contains("CUSTOM~value~bravaRaSample"));
	}
}
