/*
 * Checks runPromotion after a plain initialization. The store link opens and the click reaches
 * both the server and analytics. An installed app opens through its own scheme, and a failed
 * request logs no click.
 */
package com.bravaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** runPromotion. */
public class PromotionTest extends HostTest {
	/**
	 * Arguments in order: app name, store URL, promotion code, URL scheme, package name and query.
	 */
	static final String ARGS = "[\"other\", \"https://store.example/other\", \"SPRING\", \"otherapp\", \"com.example.other\", \"q=1\"]";
	@Before
	public void initialize() {
		host.call("initialize", "[\"\", \"\"]");
	}

	@Test
	public void clickThroughIsLoggedAndTheStoreOpens() {
		List<String> out = host.call("runPromotion", ARGS);
		assertTrue(out.toString(), has(out, "activity started: android.intent.action.VIEW https://store.example/other"));
		assertEquals(1, host.server.clickThroughs.size());
		String click = host.server.clickThroughs.get(0);
		// The click record starts with this app's name, release and device ID, and ends with the
		// promotion code.
		assertTrue(click, click.startsWith("XPROMO_CLICK~bravaRaSample~RELEASE~" + BravaRaController.sharedController.strDeviceID));
		assertTrue(click.contains("~other~") && click.endsWith("~SPRING"));
		assertTrue(has(host.server.analytics, "PROMO_CLICK~"));
	}

	@Test
	public void installedAppOpensThroughItsProtocol() {
		host.install("com.example.other");
		// Once the package is installed, the scheme URL is built from the code, this app's name
		// and the query.
		assertTrue(has(host.call("runPromotion", ARGS), "otherapp://PROMORUN&PROMO=SPRING&APP=bravaRaSample?q=1"));
	}

	@Test
	public void noAnswerLogsNoClick() throws Exception {
		host.server.stop();
		assertTrue(has(host.call("runPromotion", ARGS), "https://store.example/other"));
		BravaRaController.sharedController.logAppEvent("MARK");
		host.settle();
		assertTrue(InitializeTest.storedEvents().contains("MARK~"));
		assertFalse(InitializeTest.storedEvents().contains("PROMO_CLICK"));
	}
}
