/*
 * Tests the cast service through its Messenger the way clients drive it, with the stub classes
 * supplying consent, screen pixels, tethering state and a viewer on the broadcaster's port. bind()
 * creates and binds a fresh AddressRecordingService before each test, and send() idles the main
 * looper after every request so each is handled before the next assertion. Results are read from
 * the service's fields, the notification manager, the registered receivers and the JPEGs a Viewer
 * receives. destroy() resets the tethering stub's static state, which Robolectric leaves alone,
 * and destroys the service unless a test has already done so.
 */
package com.cydevia.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cydevia.cast.stubs.ScreenCaptureConsent;
import com.cydevia.cast.stubs.ShadowScreen;
import com.cydevia.cast.stubs.ShadowTethering;
import com.cydevia.cast.stubs.Viewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CydeviaCastServiceTest {
    /**
     * Created at the service's capture size, which the expected frame sizes below depend on;
     * nothing is drawn on it, so every frame shows only the blue set in bind().
     */
    private final Bitmap screen = Bitmap.createBitmap(CydeviaCastService.CAPTURE_SCREEN_WIDTH, CydeviaCastService.CAPTURE_SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
    private ServiceController<AddressRecordingService> controller;
    private AddressRecordingService service;
    private Messenger messenger;

    /** The service as the program runs it, noting the addresses that it hands the broadcaster. */
    static class AddressRecordingService extends CydeviaCastService {
        /**
         * Last address passed to setIpAddress; tests set it to null before a change, so null
         * afterwards means no hand-off happened.
         */
        String handedAddress;
        /**
         * How many upcoming address lookups answer null, to imitate a moment with no address yet.
         */
        int addressLookupsToMiss;

        @Override
        protected String getMyIpAddress() {
            // Post-decrement: with 1, the first call sees 1 > 0 and misses, leaving 0, so the
            // second call uses the real lookup.
            return addressLookupsToMiss-- > 0 ? null : super.getMyIpAddress();
        }

        @Override
        protected void setIpAddress(String ipAddress) {
            handedAddress = ipAddress;
            super.setIpAddress(ipAddress);
        }
    }

    @Before
    public void bind() {
        screen.eraseColor(Color.BLUE);
        controller = Robolectric.buildService(AddressRecordingService.class).create();
        service = controller.get();
        messenger = new Messenger(controller.bind().get().onBind(new Intent()));
    }

    @After
    public void destroy() {
        ShadowTethering.reset();
        // Null when the test already destroyed the service itself, so it is not destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void bindingHandsTheMessengerAndDestroyingReleasesEverything() throws Exception {
        // START_STICKY means the system restarts the service after killing it.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        // Exactly one receiver is registered after create; after destroy the list must be empty.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP));
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            // Destroyed while a viewer is connected: the stream must end, which nextJpeg shows by
            // answering null once the socket closes.
            controller.destroy();
            controller = null;
            assertNull(viewer.nextJpeg());
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertNull(service.mediaProjection);
    }

    @Test
    public void castsLandscapeFramesOverTcpHttpAndUdp() throws Exception {
        // Adds the landscape qualifier to the current configuration, so every stream type must
        // give the 480x240 frame.
        RuntimeEnvironment.setQualifiers("+land");
        int[] streamTypes = {CydeviaCastService.KIVICCAST_OVER_TCP, CydeviaCastService.KIVICCAST_OVER_HTTP, CydeviaCastService.KIVICCAST_OVER_UDP};
        for (int streamType : streamTypes) {
            // Each pass connects again without a disconnect in between, so the test relies on a
            // new connect switching to the new stream type.
            send(CydeviaCastService.REQUEST_CONNECT_CAST, connection(Activity.RESULT_OK, streamType));
            assertNotNull(shadowOf(notifications()).getNotification(CydeviaCastService.NOTIFICATION_ID));
            assertNotNull(service.virtualDisplay);
            try (Viewer viewer = new Viewer(streamType)) {
                // HTTP takes unpadded rows and TCP and UDP padded ones, so both row layouts are
                // covered.
                assertArrayEquals(new int[]{480, 240}, size(showFrame(viewer, streamType != CydeviaCastService.KIVICCAST_OVER_HTTP)));
            }
        }
    }

    @Test
    public void sendsAtMostFpsFramesASecond() throws Exception {
        Bundle connection = connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP);
        connection.putInt(CydeviaCastService.EXTRA_STREAMING_FPS, 2);
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection);
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            showFrame(viewer, false);
            long firstFrameAt = System.nanoTime();
            showFrame(viewer, false);
            // At 2 fps frames are 500 ms apart; 450 leaves 50 ms of slack for clock and
            // scheduling.
            assertTrue(Duration.ofNanos(System.nanoTime() - firstFrameAt).toMillis() >= 450);
        }
    }

    @Test
    public void connectWithoutResultDataOrNotificationIntentStartsNothing() throws Exception {
        // Each bundle is complete apart from one key, so a failure points at the one check the
        // service skipped.
        Bundle noResultData = connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP);
        noResultData.remove(CydeviaCastService.EXTRA_RESULT_DATA);
        Bundle noNotificationIntent = connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP);
        noNotificationIntent.remove(CydeviaCastService.EXTRA_NOTIFICATION_HANDLING_INTENT);
        for (Bundle connection : new Bundle[]{noResultData, noNotificationIntent}) {
            send(CydeviaCastService.REQUEST_CONNECT_CAST, connection);
            // Checked after each bundle, so the second case is not hidden by the first.
            assertNothingRuns();
        }
    }

    @Test
    public void deniedCaptureLeavesNothingRunningAndConsentThenCasts() throws Exception {
        // RESULT_CANCELED gives a consent Intent with no projection binder in it.
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection(Activity.RESULT_CANCELED, CydeviaCastService.KIVICCAST_OVER_TCP));
        assertNothingRuns();
        // A granted connect after the refusal must still cast, so the refusal left nothing half
        // started.
        assertNotNull(connectAndTakeOneFrame(connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP)));
    }

    @Test
    public void disconnectEndsTheStreamAndNotificationAndConnectServesAgain() throws Exception {
        Bundle connection = connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP);
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection);
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            // Disconnecting while a viewer is attached must end its stream, so nextJpeg answers
            // null.
            send(CydeviaCastService.REQUEST_DISCONNECT_CAST, new Bundle());
            assertNull(viewer.nextJpeg());
        }
        assertNothingRuns();
        // A second disconnect with nothing running must do no harm before the next connect.
        send(CydeviaCastService.REQUEST_DISCONNECT_CAST, new Bundle());
        // The same bundle, with the same consent Intent, must start casting again.
        assertNotNull(connectAndTakeOneFrame(connection));
    }

    @Test
    public void portraitFramesFollowTheScaleFromTheNextFrame() throws Exception {
        Bundle connection = connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP);
        // Without the landscape qualifier and with no scale set, the frame is 136x240.
        assertArrayEquals(new int[]{136, 240}, size(connectAndTakeOneFrame(connection)));
        // The expected widths fit a straight step from 136 at no scale to 480 at 100: 50 gives 136
        // + 0.5 × (480 − 136) = 308.
        connection.putFloat(CydeviaCastService.EXTRA_PORTRAIT_SCALE, 50F);
        // A scale sent with a connect applies to the stream that connect starts.
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection);
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            assertArrayEquals(new int[]{308, 240}, size(showFrame(viewer, true)));
            // The scale request changes the running stream, and the very next frame must already
            // use it.
            send(CydeviaCastService.REQUEST_PORTRAIT_SCALE_SETTING, scale(100F));
            assertArrayEquals(new int[]{480, 240}, size(showFrame(viewer, true)));
            // -1 gives back the 136 width seen with no scale set.
            send(CydeviaCastService.REQUEST_PORTRAIT_SCALE_SETTING, scale(-1F));
            assertArrayEquals(new int[]{136, 240}, size(showFrame(viewer, true)));
        }
    }

    @Test
    public void handsTheBroadcasterTheAddressOnWifiAndHotspotChanges() throws Exception {
        // The first non-loopback IPv4 with a broadcast address; if the machine has none it is null
        // and the checks below compare against null.
        String machineAddress = machineIpv4();
        // A wifi change broadcast must make the service look up the address and hand it to the
        // broadcaster.
        setWifiConnected(true);
        assertEquals(machineAddress, service.handedAddress);

        service.handedAddress = null;
        // Turning the hotspot on must cause a hand-off as well.
        ShadowTethering.setHotspot("ap0");
        idle();
        assertEquals(machineAddress, service.handedAddress);

        service.handedAddress = null;
        // The next lookup misses: nothing is handed over at once, and the retry after
        // IP_UPDATE_INTERVAL finds the address.
        service.addressLookupsToMiss = 1;
        setWifiConnected(true);
        assertNull(service.handedAddress);
        // idleFor moves the looper clock forward by the interval, so a task delayed by it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CydeviaCastService.IP_UPDATE_INTERVAL));
        assertEquals(machineAddress, service.handedAddress);
    }

    @Test
    public void leavesNoRetryPendingWithWifiAndHotspotDown() throws Exception {
        // Wifi is off and, after reset(), the tethering stub reports no hotspot, so no address can
        // be found.
        setWifiConnected(false);
        service.handedAddress = null;
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection(Activity.RESULT_OK, CydeviaCastService.KIVICCAST_OVER_TCP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CydeviaCastService.IP_UPDATE_INTERVAL));
        // getNextScheduledTaskTime answers Duration.ZERO when nothing is queued on the main
        // looper, so no retry is left pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertNull(service.handedAddress);
    }

    private void setWifiConnected(boolean connected) {
        // The same NetworkInfo is set on the connectivity shadow, for code that queries
        // ConnectivityManager, and sent in the broadcast, for the receiver.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        service.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        idle();
    }

    private void assertNothingRuns() throws IOException {
        assertNull(shadowOf(notifications()).getNotification(CydeviaCastService.NOTIFICATION_ID));
        assertNull(service.virtualDisplay);
        assertNull(service.mediaProjection);
        // A refused connection shows nothing listens on the broadcaster's port; a connection made
        // means casting still runs and fails the test.
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            fail("The broadcaster still takes viewers");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Consent matches resultCode, so RESULT_OK carries a projection binder and anything else does
     * not; no title or fps is put here, and tests add or remove keys themselves.
     */
    private Bundle connection(int resultCode, int streamType) {
        Bundle connection = new Bundle();
        connection.putInt(CydeviaCastService.EXTRA_RESULT_CODE, resultCode);
        connection.putParcelable(CydeviaCastService.EXTRA_RESULT_DATA, ScreenCaptureConsent.resultData(resultCode));
        connection.putParcelable(CydeviaCastService.EXTRA_NOTIFICATION_HANDLING_INTENT, new Intent(Intent.ACTION_MAIN));
        connection.putInt(CydeviaCastService.EXTRA_NOTIFICATION_ICON, android.R.drawable.ic_media_play);
        connection.putInt(CydeviaCastService.EXTRA_STREAMING_TYPE, streamType);
        return connection;
    }

    private static Bundle scale(float scale) {
        Bundle bundle = new Bundle();
        bundle.putFloat(CydeviaCastService.EXTRA_PORTRAIT_SCALE, scale);
        return bundle;
    }

    private void send(int request, Bundle data) throws Exception {
        Message message = Message.obtain(null, request);
        message.setData(data);
        messenger.send(message);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects over TCP, as the viewer, and shows one screen with padded rows. */
    private byte[] connectAndTakeOneFrame(Bundle connection) throws Exception {
        send(CydeviaCastService.REQUEST_CONNECT_CAST, connection);
        try (Viewer viewer = new Viewer(CydeviaCastService.KIVICCAST_OVER_TCP)) {
            return showFrame(viewer, true);
        }
    }

    /**
     * Shows the screen on the reader that last handed out a surface, idles so that reader's
     * listener runs, then blocks for the JPEG up to the viewer's 5000 ms timeout.
     */
    private byte[] showFrame(Viewer viewer, boolean paddedRows) throws IOException {
        ShadowScreen.show(screen, paddedRows);
        idle();
        return viewer.nextJpeg();
    }

    /** The size of a whole JPEG, one that ends with its end-of-image marker. */
    private static int[] size(byte[] jpeg) {
        // FF D9 is the JPEG end-of-image marker, so a truncated frame fails here instead of giving
        // bounds from a partial decode.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD9}, Arrays.copyOfRange(jpeg, jpeg.length - 2, jpeg.length));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    private NotificationManager notifications() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** An IPv4 address with a broadcast address on an interface other than loopback, as the service looks for. */
    private static String machineIpv4() throws IOException {
        // The first match wins, in the order NetworkInterface lists them; IPv6 addresses and those
        // without a broadcast address are skipped.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : networkInterface.isLoopback() ? Collections.<InterfaceAddress>emptyList() : networkInterface.getInterfaceAddresses()) {
                if (address.getBroadcast() != null && address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        // Null when no interface qualifies.
        return null;
    }
}
