/*
 * Checks the app's wiring. The launcher intent resolves to MainActivity, and once launched its
 * player shows the play button, a volume bar and the idle status, and MediaService has been
 * started.
 */
package com.talvetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talvetix.PlayerHarness;
import com.talvetix.corelibrary.R;
import com.talvetix.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensPlayerScreenThatStartsMediaService() {
		final PlayerHarness harness = new PlayerHarness();
		// Resolved from the manifest through Robolectric's package manager, so this fails if
		// another activity takes the launcher entry.
		final Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		harness.launch();
		assertEquals(View.VISIBLE, harness.activity.findViewById(R.id.playerPlayButton).getVisibility());
		assertNotNull(harness.activity.findViewById(R.id.playerVolumeBar));
		assertEquals("Press play to listen", harness.status());
		// The harness only binds to the service and never starts it, so this start request comes
		// from the launched screen.
		final Intent started = shadowOf(harness.app).getNextStartedService();
		assertEquals(MediaService.class.getName(), started.getComponent().getClassName());
	}
}
