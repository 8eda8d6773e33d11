package com.veltatec.circo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatec.circo.api.APICallback;
import com.veltatec.circo.api.APIClient;
import com.veltatec.circo.ble.BluetoothLeService;
import com.veltatec.circo.db.CircoData;
import com.veltatec.circo.main.FollowPage;
import com.veltatec.circo.main.MainPage;
import com.veltatec.circo.main.R;
import com.skyfishjy.library.RippleBackground;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth follow mode (issue 11). Robolectric's Bluetooth shadows play the phone's radio and the circo, which
 * advertises its init id as its Bluetooth name.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
	static final String PWD = "follow11", MAC = "00:11:22:33:44:55";
	static final Application app = RuntimeEnvironment.getApplication();
	static BluetoothAdapter adapter;
	static MainPage main;
	static Activity chat;
	static String me, init, cid, name;

	@Test
	public void followOverBluetooth() throws Exception {
		FollowPage follow = open("1", false, false);
		RippleBackground ripple = (RippleBackground) follow.findViewById(R.id.content);
		TextView msg = (TextView) follow.findViewById(R.id.msg_txt);

		// Following on: Bluetooth is off, so the app asks for it; the person says yes and the scan starts.
		follow.findViewById(R.id.imgSwitch).performClick();
		// The follow switch is stored per init id, with false as the default, so true means the
		// click wrote it.
		assertTrue(follow.getSharedPreferences(follow.getString(R.string.app_preference), 0).getBoolean(init, false));
		assertTrue(ripple.isRippleAnimationRunning());
		Intent ask = shadowOf(follow).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// The adapter is enabled before the result arrives, so the scan that follows the "yes"
		// finds the radio on.
		shadowOf(adapter).setEnabled(true);
		shadowOf(follow).receiveResult(ask, Activity.RESULT_OK, null);

		// The radio finds another device first (not taken), then the circo.
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(other).setName("BT0099");
		// The name does not match init, so no GATT is opened for this device, as the next
		// assertion checks.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);
		Host.wait(100);
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = connect();

		// The link is up: the server hears of it (its answer is stored) and the page shows the circo connected.
		assertEquals(me, CircoData.getBLEuserPhone(MainPage.db, cid));
		assertFalse(ripple.isRippleAnimationRunning());
		assertEquals(View.VISIBLE, follow.findViewById(R.id.imageView_Connection).getVisibility());
		assertEquals(View.VISIBLE, follow.findViewById(R.id.img_cheetch).getVisibility());
		assertEquals("", msg.getText().toString());
		assertEquals(name + " " + follow.getString(R.string.follow_Connection_ok), ShadowToast.getTextOfLatestToast());

		// The circo walks out of range: the server hears of it and the page says it is not found.
		lose(gatt);
		assertEquals(View.GONE, follow.findViewById(R.id.imageView_Connection).getVisibility());
		assertEquals(View.GONE, follow.findViewById(R.id.img_cheetch).getVisibility());
		assertEquals(follow.getString(R.string.follow_page_txt_scan2, name, name), msg.getText().toString());

		// MainPage looks again and the circo is back; deleting the circo (CircoProfilePage) ends the link.
		Host.wait(10000);
		gatt = connect();
		chat.findViewById(R.id.circoProfile).performClick();
		Host.next().findViewById(R.id.deleteDevice).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.wait(100);
		assertFalse(shadowOf(gatt).isConnected());
		assertFalse(MainPage.mConnected);
		// A default of true means false proves the flag was cleared, not merely missing.
		assertFalse(follow.getSharedPreferences(follow.getString(R.string.app_preference), 0).getBoolean(init, true));
	}

	/**
	 * A new account hosts a paired circo (502p, the model with Bluetooth), optionally with a safe zone where the circo
	 * is; the app starts with Bluetooth on or off, logs in, and opens the circo's chat and its Bluetooth page.
	 */
	static FollowPage open(String n, boolean zone, boolean bluetoothOn) throws Exception {
		// n keeps accounts and circos apart between tests: "1" gives +886912110001 and BT0011, and
		// me.substring(4) drops "+886" to leave 912110001.
		me = "+88691211000" + n;
		init = "BT001" + n;
		Host.server().setDevice(init, "502p");
		Host.account("+886", me.substring(4), PWD);
		APIClient c = new APIClient(app, me, "", "", "gcm", "", false);
		Host.call(cb -> { cb.setClient(c); c.login(PWD, "", cb); });
		APICallback added = Host.call(cb -> c.addCheetah(init, "502", cb));
		Host.call(cb -> c.setCheetahPhone(init, "+88693311000" + n, true, "+08:00", cb));
		if (zone) {
			// The safe zone needs the server's cheetahID, read from the raw addCheetah reply
			// through reflection because the callback exposes no getter.
			String id = new JSONObject((String) ReflectionHelpers.getField(added, "content")).getString("cheetahID");
			Host.call(cb -> c.addSafeZone(id, "Home", 121.5654, 25.0330, 16, 100, "1", cb));
		}
		// Android binds MainPage to the app's service; the phone's Bluetooth is on or off.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// The binding and the adapter state must be in place before logIn, since MainPage binds to
		// the service and checks Bluetooth while starting.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);

		main = Host.logIn(me, PWD);
		ListView list = (ListView) main.findViewById(R.id.circoListView);
		// The new account has exactly one circo, so position 0 is it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		chat = Host.next();
		chat.findViewById(R.id.circoBlue).performClick();
		FollowPage follow = Host.next();
		cid = MainPage.circoId;
		name = CircoData.getName(MainPage.db, cid);
		return follow;
	}

	/** The scan finds the circo; MainPage connects over GATT and the link comes up, which the server is told. */
	static BluetoothGatt connect() {
		BluetoothDevice circo = adapter.getRemoteDevice(MAC);
		shadowOf(circo).setName(init);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(circo, -60, new byte[0]);
		Host.wait(100);
		// No scan callbacks remain, so finding the circo stopped the scan.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		java.util.List<BluetoothGatt> gatts = shadowOf(circo).getBluetoothGatts();
		// Each reconnect adds a GATT to the device's list, so the last one is the current link.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).notifyConnection(MAC);
		// Status "1" is stored once the server has been told; the short wait after it lets the
		// page update before assertions.
		Host.until(() -> "1".equals(CircoData.getBLEstatus(MainPage.db, cid)), 10000);
		Host.wait(100);
		assertTrue(MainPage.mConnected);
		return gatt;
	}

	/** The radio loses the link; the server is told (LocationUtil.setDisBLEConnection). */
	static void lose(BluetoothGatt gatt) {
		shadowOf(gatt).notifyDisconnection(MAC);
		// The status drops to "0" once the server hears of the disconnection.
		Host.until(() -> "0".equals(CircoData.getBLEstatus(MainPage.db, cid)), 10000);
		Host.wait(100);
		assertFalse(MainPage.mConnected);
	}
}
