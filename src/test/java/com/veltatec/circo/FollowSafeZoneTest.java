package com.veltatec.circo;

import static com.veltatec.circo.FollowTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.TextView;

import com.veltatec.circo.main.FollowPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.skyfishjy.library.RippleBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Bluetooth follow mode for a circo inside one of its safe zones, and logging out while the link is up. */
@RunWith(RobolectricTestRunner.class)
public class FollowSafeZoneTest {

	@Test
	public void linkLostInSafeZone() throws Exception {
		FollowPage follow = open("2", true, true);
		TextView info = (TextView) follow.findViewById(R.id.textInfo);
		// Before the switch is touched, the page already shows the safe-zone message because the
		// circo sits inside the zone that open created.
		assertEquals(name + " " + follow.getString(R.string.follow_SafeZone_Connection_fail), info.getText().toString());

		// Bluetooth is on, so the app does not ask; MainPage's periodic check starts the scan.
		follow.findViewById(R.id.imgSwitch).performClick();
		android.content.Intent asked = shadowOf(app).peekNextStartedActivity();
		// A null intent also passes, so this only rules out an enable-Bluetooth request.
		assertFalse(asked != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction()));
		Host.wait(10000);
		BluetoothGatt gatt = connect();
		assertEquals(View.INVISIBLE, follow.findViewById(R.id.infoLayout).getVisibility());

		// Lost inside the safe zone: the page says so and stops looking.
		lose(gatt);
		// The zone from open contains the circo, so the lost link is flagged as inside a safe
		// zone.
		assertEquals(1, MainPage.isSafezone);
		assertEquals(View.VISIBLE, follow.findViewById(R.id.infoLayout).getVisibility());
		assertEquals(name + " " + follow.getString(R.string.follow_SafeZone_Connection_fail2), info.getText().toString());
		assertFalse(((RippleBackground) follow.findViewById(R.id.content)).isRippleAnimationRunning());

		// The link comes back; logging out (ProfilePage) ends it.
		Host.wait(10000);
		gatt = connect();
		// the phone's default notification tone, which ProfilePage names
		android.net.Uri tone = android.net.Uri.parse("file:///system/media/audio/notifications/Ping.ogg");
		// Robolectric's MediaPlayer shadow rejects a data source with no registered media info, so
		// the tone is set and registered before logging out.
		android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.NOTIFICATION_SOUND, tone.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo());
		shadowOf(main).clickMenuItem(R.id.action_profile);
		Host.next().findViewById(R.id.txtLogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.wait(100);
		// Both the GATT link and MainPage's flag must be down after logout.
		assertFalse(shadowOf(gatt).isConnected());
		assertFalse(MainPage.mConnected);
	}
}
