/*
 * Captures the device screen through MediaProjection and streams it as JPEG frames to a native
 * library, while keeping that library told of the device's current IPv4 address. Bound clients
 * send messages through the Messenger to controlHandler, which stores the projection grant and
 * settings and then calls stopMirroring followed by startMirroring. startMirroring starts the
 * native broadcast, routes a virtual display into an ImageReader, and runs as a foreground
 * service. Each frame goes from the reader to handleImage, which crops it, scales it, JPEG-encodes
 * it and enqueues it natively. Wi-Fi and hotspot changes from WifiManagerWrapper push a new
 * address to the native side, or schedule a retry when no address is available yet.
 */
package com.cydevia.cast;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.util.Enumeration;

public class CydeviaCastService extends Service implements WifiManagerWrapper.OnWifiStateChanged {
    static {
        // The native methods declared at the end of the class need this library, so it is loaded
        // once when the class is first used.
        System.loadLibrary("CydeviaCastNative");
    }

    /**
     * Private message code for the periodic address retry. Its value only has to differ from the
     * public request codes below.
     */
    private final static int REQUEST_IP_UPDATE = -567589314;

    /**
     * Public message codes that bound clients put in Message.what. Any other code makes
     * handleMessage return false.
     */
    public final static int REQUEST_CONNECT_CAST = 1;
    public final static int REQUEST_DISCONNECT_CAST = 2;
    public final static int REQUEST_PORTRAIT_SCALE_SETTING = 3;

    /**
     * Transport selectors passed unchanged to startBroadcast as streamType. The default is
     * KIVICCAST_OVER_TCP.
     */
    public final static int KIVICCAST_OVER_HTTP = 0;

    public final static int KIVICCAST_OVER_TCP = 1;

    public final static int KIVICCAST_OVER_UDP = 2;

    /**
     * Bundle keys read from the REQUEST_CONNECT_CAST and REQUEST_PORTRAIT_SCALE_SETTING message
     * data.
     */
    public final static String EXTRA_RESULT_CODE = "resultCode";
    public final static String EXTRA_RESULT_DATA = "resultData";
    public final static String EXTRA_NOTIFICATION_HANDLING_INTENT = "notificationHandlingIntent";
    public final static String EXTRA_NOTIFICATION_CONTENTS_TITLE = "notificationContentsTitle";
    public final static String EXTRA_NOTIFICATION_ICON = "notificationIcon";
    public final static String EXTRA_PORTRAIT_SCALE = "portraitScale";
    public final static String EXTRA_STREAMING_TYPE = "streaing_type";
    public final static String EXTRA_STREAMING_FPS = "streaing_fps";

    /**
     * Retry delay in milliseconds for REQUEST_IP_UPDATE while an interface is up but no IPv4
     * address has been found yet.
     */
    final static long IP_UPDATE_INTERVAL = 500L;

    final static int NOTIFICATION_ID = 200200200;

    /**
     * Output frame sizes in pixels. The portrait width is only a base value that portraitScale can
     * widen, and the capture size is what the virtual display and ImageReader render at.
     */
    final static int DESIRED_PORTRAIT_WIDTH = 136;
    final static int DESIRED_PORTRAIT_HEIGHT = 240;
    final static int DESIRED_LANDSCAPE_WIDTH = 480;
    final static int DESIRED_LANDSCAPE_HEIGHT = 240;
    final static int CAPTURE_SCREEN_WIDTH = 720;
    final static int CAPTURE_SCREEN_HEIGHT = 360;
    final static int DEFAULT_KIVICCAST_STREAM_TYPE = KIVICCAST_OVER_TCP;
    final static int DEFAULT_FPS = 10;
    final static int DEFAULT_SOCKET_TIMEOUT = 30;
    final static int DEFAULT_JPEG_COMPRESSION_LEVEL = 80;

    private int streamType = DEFAULT_KIVICCAST_STREAM_TYPE;
    private int fps = DEFAULT_FPS;
    /**
     * timeoutInSecond and jpegCompressLevel are private and never reassigned in this class, so
     * they always keep their defaults.
     */
    private int timeoutInSecond = DEFAULT_SOCKET_TIMEOUT;
    private int jpegCompressLevel = DEFAULT_JPEG_COMPRESSION_LEVEL;
    /**
     * One shared buffer holds each frame's JPEG. The image listener resets it before handleImage
     * writes into it.
     */
    private ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
    /**
     * Wider scratch bitmap used only when the image rows carry padding. It is created on first use
     * and recycled in stopMirroring.
     */
    private Bitmap reusableBitmap = null;

    private final String TAG;

    /**
     * This Handler is built without an explicit Looper, so it runs on the thread that constructs
     * the service. Client messages, address retries and image callbacks are therefore all handled
     * on that one thread.
     */
    private Handler controlHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_IP_UPDATE:
                    // The retry loop ends by itself once neither Wi-Fi nor the hotspot is up.
                    // While either one is up, it reposts every 500 ms until an address is found.
                    if (wifiManagerWrapper.isWifiConnected() || wifiManagerWrapper.isWifiApEnabled()) {
                        String ipAddress = getMyIpAddress();
                        if (!TextUtils.isEmpty(ipAddress)) {
                            setIpAddress(ipAddress);
                        } else {
                            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
                        }
                    }
                    return true;
                case REQUEST_CONNECT_CAST: {
                    Bundle parameter = msg.getData();

                    // A new cast needs the projection result code and data plus a notification
                    // intent. Without them the message is only logged and any running mirroring is
                    // left as it is.
                    if (parameter.containsKey(EXTRA_RESULT_CODE) && parameter.containsKey(EXTRA_RESULT_DATA)) {
                        if (!parameter.containsKey(EXTRA_NOTIFICATION_HANDLING_INTENT)) {
                            Log.w(TAG, "Notification handling intent should not be null.");
                        } else {
                            intentResultCode = parameter.getInt(EXTRA_RESULT_CODE);
                            intentResultData = parameter.getParcelable(EXTRA_RESULT_DATA);
                            notificationHandlingIntent = parameter.getParcelable(EXTRA_NOTIFICATION_HANDLING_INTENT);
                            notificationContentTitle = parameter.getString(EXTRA_NOTIFICATION_CONTENTS_TITLE, "CydeviaCast is running");
                            notificationIcon = parameter.getInt(EXTRA_NOTIFICATION_ICON);
                            // A scale of 0 or less keeps the base width. For example, a scale of
                            // 50 gives 136 + floor(344 * 50 / 100) = 136 + 172 = 308 pixels, and a
                            // scale of 100 gives 480.
                            portraitScale = parameter.getFloat(EXTRA_PORTRAIT_SCALE, 0F);

                            if (portraitScale > 0F) {
                                portraitWidth = DESIRED_PORTRAIT_WIDTH + (int) Math.floor((344F * portraitScale / 100F));
                            } else {
                                portraitWidth = DESIRED_PORTRAIT_WIDTH;
                            }

                            streamType = parameter.getInt(EXTRA_STREAMING_TYPE, DEFAULT_KIVICCAST_STREAM_TYPE);
                            fps = parameter.getInt(EXTRA_STREAMING_FPS, DEFAULT_FPS);

                            // Any earlier session is torn down first, so that a repeated connect
                            // request does not leave a second projection or broadcast running.
                            stopMirroring();
                            // The result gates both stopBroadcast in stopMirroring and the
                            // enqueueing in handleImage.
                            isCastServerRunning = startMirroring();
                        }
                    } else {
                        Log.w(TAG, "Intent result code and data should not be null.");
                    }
                }
                return true;
                case REQUEST_DISCONNECT_CAST: {
                    stopMirroring();
                }
                return true;
                // Only the width used for later portrait frames changes here. The running session
                // is not restarted.
                case REQUEST_PORTRAIT_SCALE_SETTING: {
                    Bundle parameter = msg.getData();
                    portraitScale = parameter.getFloat(EXTRA_PORTRAIT_SCALE, 0F);
                    if (portraitScale > 0F) {
                        portraitWidth = DESIRED_PORTRAIT_WIDTH + (int) Math.floor((344F * portraitScale / 100F));
                    } else {
                        portraitWidth = DESIRED_PORTRAIT_WIDTH;
                    }
                }
                return true;
                default:
                    return false;
            }
        }
    });
    /**
     * Bound clients talk to the service through this Messenger, which delivers their messages to
     * controlHandler.
     */
    private Messenger messenger = new Messenger(controlHandler);
    private WifiManagerWrapper wifiManagerWrapper = null;
    private float portraitScale = 0;
    private int portraitWidth = DESIRED_PORTRAIT_WIDTH;
    /**
     * Crop offsets found by the first frame scan in each orientation. A value of -1 means not yet
     * found. stopMirroring does not reset them, so they persist for the life of the service.
     */
    private int portraitEdgeX = -1;
    private int portraitEdgeY = -1;
    private int landscapeEdgeX = -1;
    private int landscapeEdgeY = -1;
    protected MediaProjectionManager mediaProjectionManager = null;
    protected MediaProjection mediaProjection = null;
    protected VirtualDisplay virtualDisplay = null;
    protected ImageReader imageReader = null;
    protected boolean isCastServerRunning = false;
    protected int intentResultCode = Activity.RESULT_CANCELED;
    protected Intent intentResultData = null;
    protected Intent notificationHandlingIntent = null;
    protected String notificationContentTitle = null;
    protected int notificationIcon = -1;

    /**
     * getClass is used so that a subclass passes its own simple name to the native side as the
     * tag.
     */
    public CydeviaCastService() {
        super();
        TAG = this.getClass().getSimpleName();
        setTag(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        wifiManagerWrapper = new WifiManagerWrapper(this);
        wifiManagerWrapper.setOnWifiStateChanged(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Wi-Fi listener is detached before teardown, so no address update reaches the native
        // side while mirroring stops.
        wifiManagerWrapper.releaseResource();
        stopMirroring();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents carry no work. Casting is driven only by messages from bound clients, and
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onWifiConnectionChanged(boolean isConnected) {
        // Any pending retry is cancelled first, so at most one retry chain runs. A new one starts
        // only when the link is up but has no address yet.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        String ipAddress = getMyIpAddress();
        if (TextUtils.isEmpty(ipAddress)) {
            if (isConnected) {
                controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
            }
        } else {
            setIpAddress(ipAddress);
        }
    }

    @Override
    public void onHotspotStateChanged(boolean isEnabled) {
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        String ipAddress = getMyIpAddress();
        if (TextUtils.isEmpty(ipAddress)) {
            if (isEnabled) {
                controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
            }
        } else {
            setIpAddress(ipAddress);
        }
    }

    /**
     * Returns an IPv4 address taken from an interface that has a broadcast address, skipping
     * loopback. After any address is found, only the tethering interface is still examined, so a
     * hotspot address seen later overrides a Wi-Fi one. Within one interface the last matching
     * address wins. On an exception, whatever was found so far is returned, which may be null.
     */
    protected String getMyIpAddress() {
        String myIPAddress = null;
        String tetheringInterfaceName = wifiManagerWrapper.getTetheringInterfaceName();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                if ((!networkInterface.getName().equals(tetheringInterfaceName) && !TextUtils.isEmpty(myIPAddress)) || networkInterface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if (inetAddress instanceof Inet4Address) {
                            myIPAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        Log.i(TAG, "hud myIPAddress : " + myIPAddress);
        return myIPAddress;
    }

    protected synchronized boolean startMirroring() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The native broadcast starts before the projection is requested. The projection failure
        // path below therefore has to stop it again.
        if (!startBroadcast(streamType, fps, timeoutInSecond)) {
            Log.i(TAG, "Cannot start broadcast");
            return false;
        }

        String myIPAddress = null;
        if (wifiManagerWrapper.isWifiConnected() || wifiManagerWrapper.isWifiApEnabled()) {
            myIPAddress = getMyIpAddress();
        }

        // The address is refreshed for every new session. If none is available yet, the retry loop
        // fills it in later.
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
        if (TextUtils.isEmpty(myIPAddress)) {
            controlHandler.sendEmptyMessageDelayed(REQUEST_IP_UPDATE, IP_UPDATE_INTERVAL);
        } else {
            setIpAddress(myIPAddress);
        }

        try {
            // intentResultCode and intentResultData come from the connect message. A null
            // projection is turned into an exception so that it takes the same cleanup path.
            mediaProjection = mediaProjectionManager.getMediaProjection(intentResultCode, intentResultData);
            if (mediaProjection == null) {
                throw new SecurityException("Screen capture was not granted");
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopBroadcast();
            return false;
        } // end of try-catch blocks
        // Frames are RGBA at 720x360. The reader holds up to two images, and each callback takes
        // only the latest one, which drops any backlog.
        imageReader = ImageReader.newInstance(CAPTURE_SCREEN_WIDTH, CAPTURE_SCREEN_HEIGHT, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                jpegOutputStream.reset();
                Image image = null;
                try {
                    // acquireLatestImage can throw IllegalStateException once the reader has been
                    // closed by stopMirroring, so that case is ignored. The image is closed in
                    // finally so that the reader's slots are freed.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        handleImage(image);
                    }
                } catch (IllegalStateException ex) {
                    // Ignore this exception.
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }, controlHandler);

        // The virtual display renders into the reader's surface at capture size, using the real
        // screen density.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG, CAPTURE_SCREEN_WIDTH, CAPTURE_SCREEN_HEIGHT, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, imageReader.getSurface(), null, null);

        // This dereferences the intent without a null check, so the connect handler's check for
        // the notification intent key is what keeps this call safe.
        notificationHandlingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Notification notification = new Notification.Builder(this).setContentTitle(notificationContentTitle).setSmallIcon(notificationIcon).setOngoing(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setWhen(System.currentTimeMillis()).setContentIntent(PendingIntent.getActivity(this, 0, notificationHandlingIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();

        // The service becomes a foreground service only after the capture pipeline is fully set
        // up. Any failure earlier in this method returns false without posting the notification.
        startForeground(NOTIFICATION_ID, notification);

        return true;
    }

    /**
     * Every step checks for null or for the running flag, so this method is also safe to call when
     * nothing is running, as the connect handler does before each start.
     */
    protected synchronized void stopMirroring() {
        stopForeground(true);

        if (imageReader != null) {
            // The listener is detached before the reader is closed, so no further frame reaches
            // handleImage.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if (isCastServerRunning) {
            isCastServerRunning = false;
            stopBroadcast();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (reusableBitmap != null) {
            reusableBitmap.recycle();
            reusableBitmap = null;
        }
        controlHandler.removeMessages(REQUEST_IP_UPDATE);
    }

    private synchronized void handleImage(Image image) throws Exception {

        Image.Plane[] planes = image.getPlanes();
        // rowStride / pixelStride gives the buffer's real row width in pixels. For example, a
        // rowStride of 2944 bytes with a pixelStride of 4 gives 736, so 16 padding pixels per row
        // have to be cropped off a 720-wide image.
        int paddingBasedImageWidth = planes[0].getRowStride() / planes[0].getPixelStride();
        Buffer buffer = planes[0].getBuffer();
        Bitmap bitmap = null;

        if (paddingBasedImageWidth > image.getWidth()) {
            if (reusableBitmap == null) {
                // The scratch bitmap is sized on first use and then reused. Each copy fills it
                // from the top-left with the whole padded buffer.
                reusableBitmap = Bitmap.createBitmap(paddingBasedImageWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
            }
            reusableBitmap.copyPixelsFromBuffer(buffer);

            // This copies only the visible width and drops the padding columns on the right.
            bitmap = Bitmap.createBitmap(reusableBitmap, 0, 0, image.getWidth(), image.getHeight());
        } else {
            bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
        }

        if (bitmap != null) {
            boolean isPortrait = isPortraitImage(bitmap);
            Bitmap desiredBitmap = null;

            if (isPortrait) {
                desiredBitmap = autoCropAndScale(bitmap, true, portraitWidth, DESIRED_PORTRAIT_HEIGHT);
            } else {
                desiredBitmap = autoCropAndScale(bitmap, false, DESIRED_LANDSCAPE_WIDTH, DESIRED_LANDSCAPE_HEIGHT);
            }

            bitmap.recycle();

            if (desiredBitmap == null) {
                return;
            }

            // The JPEG is always encoded, but it is handed to the native side only while the
            // broadcast flag is set. toByteArray copies the buffer, so the native side receives
            // its own array.
            desiredBitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressLevel, jpegOutputStream);
            desiredBitmap.recycle();

            if (isCastServerRunning) {
                byte[] jpegBuffer = jpegOutputStream.toByteArray();
                if (jpegBuffer != null && jpegBuffer.length > 0) {
                    enqueueJpegData(jpegBuffer, jpegBuffer.length);
                }
            }
        } // end of if
    }

    /**
     * The bitmap argument is not examined. Only the current device orientation is used, and any
     * orientation other than landscape counts as portrait.
     */
    private boolean isPortraitImage(Bitmap image) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return true;
    }

    /**
     * Crops the same margin from each side, using the cached edge offsets, and scales the
     * remainder to the desired size in a single createBitmap call. For example, a landscape edge
     * at (60, 0) on a 720x360 frame gives 600x360, scaled by 480/600 = 0.8 and 240/360 ≈ 0.667 to
     * reach 480x240.
     */
    private Bitmap autoCropAndScale(Bitmap bitmap, boolean isPortrait, int desiredWidth, int desiredHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        int newX = 0;
        int newY = 0;
        Matrix scaleMatrix = new Matrix();

        if (isPortrait) {
            ensurePortraitEdge(bitmap);
            newX = portraitEdgeX;
            newY = portraitEdgeY;
        } else {
            ensureLandscapeEdge(bitmap);
            newX = landscapeEdgeX;
            newY = landscapeEdgeY;
        } // end of if-else statement

        int newWidth = originalWidth - (newX * 2);
        int newHeight = originalHeight - (newY * 2);

        // If the cropped size already matches the desired size, the identity matrix is kept and
        // the crop is returned unscaled.
        if (newWidth != desiredWidth || newHeight != desiredHeight) {
            float scaleX = (float) desiredWidth / newWidth;
            float scaleY = (float) desiredHeight / newHeight;

            scaleMatrix.setScale(scaleX, scaleY);
        } // end of if statement

        return Bitmap.createBitmap(bitmap, newX, newY, newWidth, newHeight, scaleMatrix, true);
    }

    /**
     * Scans the top-left quarter of the frame row by row for the first pixel that is not fully
     * transparent black, and caches its coordinates as the symmetric crop margin. If no such pixel
     * exists, the offsets stay negative and the scan repeats on the next frame.
     */
    private void ensurePortraitEdge(Bitmap bitmap) {
        if (portraitEdgeX < 0 || portraitEdgeY < 0) {
            int halfWidth = bitmap.getWidth() >> 1;
            int halfHeight = bitmap.getHeight() >> 1;

            for (int y = 0; y < halfHeight; y++) {
                for (int x = 0; x < halfWidth; x++) {
                    if (bitmap.getPixel(x, y) != 0) {
                        portraitEdgeX = x;
                        portraitEdgeY = y;
                        return;
                    } // end of if statement
                } // end of x-for-loop
            } // end of y-for-loop
        } // end of if statement
    }

    /**
     * This is the same scan as ensurePortraitEdge, with its own cache, so each orientation keeps
     * its own margin.
     */
    private void ensureLandscapeEdge(Bitmap bitmap) {
        if (landscapeEdgeX < 0 || landscapeEdgeY < 0) {
            int halfWidth = bitmap.getWidth() >> 1;
            int halfHeight = bitmap.getHeight() >> 1;

            for (int y = 0; y < halfHeight; y++) {
                for (int x = 0; x < halfWidth; x++) {
                    if (bitmap.getPixel(x, y) != 0) {
                        landscapeEdgeX = x;
                        landscapeEdgeY = y;
                        return;
                    } // end of if statement
                } // end of x-for-loop
            } // end of y-for-loop
        } // end of if statement
    }

    /**
     * Implemented in the CydeviaCastNative library loaded by the static initializer.
     */
    private native void setTag(String tag);
    /**
     * startBroadcast reports whether the native stream started. setIpAddress and enqueueJpegData
     * pass the current address and each encoded frame along with its length.
     */
    protected native boolean startBroadcast(int streamType, int fps, int timeoutInSecond);
    protected native void stopBroadcast();
    protected native void setIpAddress(String ipAddress);
    protected native void enqueueJpegData(byte[] jpegData, int jpegDataSize);

} // end of CydeviaCastService class definition
