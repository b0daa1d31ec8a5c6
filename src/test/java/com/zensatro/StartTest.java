/*
 * Checks how the app starts: the manifest's launcher intent resolves to LoginLaunchActivity, which
 * shows an empty login form. It also checks where ZensaTroClient gets the application description.
 * After reset clears the cached description, the first read loads it from the backend. A second
 * test forces a fetch through a proxy that never answers and sees the values come from the bundled
 * copy.
 */
package com.zensatro;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zensatro.testsupport.TestApp;

import java.net.ServerSocket;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 2: the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void launcherOpensTheLoginScreenAndTheClientLoadsTheBackendsDescription() {
		// Robolectric creates the application class named in the manifest.
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The query is limited to this package, and its first match must be the login activity.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(LoginLaunchActivity.class.getName(), found.get(0).activityInfo.name);

		LoginLaunchActivity login = Robolectric.buildActivity(LoginLaunchActivity.class, main).setup().get();
		for (int id : new int[] { R.id.login_email_field, R.id.login_pword_field }) {
			assertTrue(login.findViewById(id) instanceof EditText);
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
		assertEquals("Log in", ((Button) login.findViewById(R.id.login_submit_button)).getText().toString());
		assertTrue(login.findViewById(R.id.login_create_button).isEnabled());
		assertTrue(login.findViewById(R.id.login_skip_button).isEnabled());
		// The spinner stays hidden until a login starts.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.spinner).getVisibility());

		// The name comes from the description that ZensaTroClient loads on first use; reset
		// cleared the cached one, so this reads it from the backend.
		assertEquals("Harbor Street Studio", ZensaTroClient.getBusinessName());
		// the backend makes the video's address absolute; the bundled copy keeps it relative
		assertTrue(ZensaTroClient.getVideoURL().startsWith("http://127.0.0.1:"));
	}

	@Test
	public void descriptionComesFromTheBundledAssetWhenTheBackendIsUnreachable() throws Exception {
		int deadPort;
		// Binding to port 0 gets a free port, and closing the socket leaves nothing listening
		// there, so the proxy refuses every connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		// the client's own HTTP connection goes through a proxy that nothing answers
		HttpParams params = ((org.apache.http.client.HttpClient) ReflectionHelpers.getField(ZensaTroClient.getClient(), "httpClient")).getParams();
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", deadPort));
		try {
			// Clearing the cache forces getApplication to fetch again through the dead proxy and
			// fall back.
			ReflectionHelpers.setStaticField(ZensaTroClient.class, "_applicationDescription", null);
			assertTrue(ZensaTroClient.getApplication().isValid());
			assertEquals("Harbor Street Studio", ZensaTroClient.getBusinessName());
			assertEquals("videos/tour2026.html", ZensaTroClient.getVideoURL());
			assertTrue(ZensaTroClient.getApplication().hasMessages());
		} finally {
			// The client and the cache are statics shared with later tests, so the proxy is
			// removed and the cache cleared even if an assertion fails.
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			ReflectionHelpers.setStaticField(ZensaTroClient.class, "_applicationDescription", null);
		}
	}
}
