/*
 * Drives the cast service end to end through its Messenger. It binds, sends one connect request
 * with a granted consent and notification settings, paints and shows one screen, reads the JPEG
 * that comes back at the default stream type, saves it and reports its size. Each request is
 * followed by idling the main looper, so the service has handled it before the next step runs. The
 * viewer must connect after the connect request and before the disconnect, and the controller is
 * unbound and destroyed last.
 */
package com.cydevia.cast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cydevia.cast.stubs.ScreenCaptureConsent;
import com.cydevia.cast.stubs.ShadowScreen;
import com.cydevia.cast.stubs.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The example client, run by the README's start command (not one of the tests): it does what an
 * app does with the library, with the stand-ins of stubs/ for the consent, the screen and the HUD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CastExample {
    @Test
    public void castOneFrame() throws Exception {
        // Robolectric's controller runs onCreate here; the binder from onBind is wrapped in a
        // Messenger, the handle a client app holds after binding.
        ServiceController<CydeviaCastService> controller = Robolectric.buildService(CydeviaCastService.class).create();
        Messenger service = new Messenger(controller.bind().get().onBind(new Intent()));

        Bundle connection = new Bundle();
        connection.putInt(CydeviaCastService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
        connection.putParcelable(CydeviaCastService.EXTRA_RESULT_DATA, ScreenCaptureConsent.resultData(Activity.RESULT_OK));
        connection.putParcelable(CydeviaCastService.EXTRA_NOTIFICATION_HANDLING_INTENT, new Intent(Intent.ACTION_MAIN));
        connection.putString(CydeviaCastService.EXTRA_NOTIFICATION_CONTENTS_TITLE, "Casting to the HUD");
        connection.putInt(CydeviaCastService.EXTRA_NOTIFICATION_ICON, android.R.drawable.ic_media_play);
        // Consent, notification intent, title and icon travel together as extras of one connect
        // request; no stream type is put, so whatever the service takes by default applies.
        send(service, CydeviaCastService.REQUEST_CONNECT_CAST, connection);

        // The viewer connects only after send has idled the connect request through, so the
        // broadcaster is already listening; try-with-resources closes its socket even when a read
        // throws.
        try (Viewer hud = new Viewer(CydeviaCastService.DEFAULT_KIVICCAST_STREAM_TYPE)) {
            Bitmap screen = Bitmap.createBitmap(CydeviaCastService.CAPTURE_SCREEN_WIDTH, CydeviaCastService.CAPTURE_SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.YELLOW);
            new Canvas(screen).drawCircle(360, 180, 120, paint);
            // Rows are padded past the width, and idling then runs the reader listener's task,
            // which turns the shown image into the frame the viewer reads.
            ShadowScreen.show(screen, true);
            shadowOf(Looper.getMainLooper()).idle();

            // Blocks for at most the viewer's 5000 ms socket timeout.
            byte[] jpeg = hud.nextJpeg();
            File file = new File("target/cast.jpg");
            Files.write(file.toPath(), jpeg);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // decoded, so the null result of decodeByteArray is ignored.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            System.out.println("The HUD received a " + bounds.outWidth + "x" + bounds.outHeight + " JPEG of " + jpeg.length + " bytes: " + file);
        }

        // Disconnecting before unbind and destroy ends the stream through the same request an app
        // would send; destroy then releases what create set up.
        send(service, CydeviaCastService.REQUEST_DISCONNECT_CAST, new Bundle());
        controller.unbind().destroy();
    }

    /**
     * A null target is allowed because Messenger.send delivers through the service's binder;
     * idling afterwards makes each request finish before the caller continues, which the viewer
     * connection relies on.
     */
    private static void send(Messenger service, int request, Bundle data) throws Exception {
        Message message = Message.obtain(null, request);
        message.setData(data);
        service.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
