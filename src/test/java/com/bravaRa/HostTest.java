package com.bravaRa;

import com.bravaRa.host.Host;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that runs the plug-in in its host, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	protected Host host;

	/**
	 * A fresh host for every test, closed after it.
	 */
	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() {
		host.close();
	}

	/**
	 * True when any line contains the text as a substring.
	 */
	static boolean has(List<String> out, String text) {
		for (String line : out)
			if (line.contains(text))
				return true;
		return false;
	}
}
