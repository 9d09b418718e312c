// Stand-in for the firmware's FingerprintManager in this keyguard's host (stubs/): a plain sensor
// with enrolled fingers, registered clients and identify requests, one device per application.
package com.samsung.android.fingerprint;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FingerprintManager {
    private static final String TAG = "FingerprintManager";
    private static final int EVENT_IDENTIFY_READY = 11;
    private static final int EVENT_IDENTIFY_STARTED = 12;
    private static final int EVENT_IDENTIFY_FINISHED = 13;
    private static final int EVENT_IDENTIFY_COMPLETED = 16;

    /** The current device; the installer replaces it for each application. */
    private static FingerprintManager sDevice;

    /** Enrolled fingers: finger index to the finger's identity, which is also its fingerprint id. */
    private final Map<Integer, String> mFingers = new TreeMap<>();
    /** Registered clients by token, in the order they registered. */
    private final Map<IBinder, Client> mClients = new LinkedHashMap<>();
    /** 2 is a touch sensor; other values are swipe sensors. */
    private int mSensorType = 2;
    /** Set from notifyEnrollBegin() until a finger is enrolled; the sensor is then taken. */
    private boolean mEnrolling;

    private static class Client {
        final IFingerprintClient callback;
        /** Finger indexes this client may be identified by; null for every enrolled finger. */
        final int[] allowedIndexes;
        boolean identifying;

        Client(IFingerprintClient callback, int[] allowedIndexes) {
            this.callback = callback;
            this.allowedIndexes = allowedIndexes;
        }
    }

    /** A new sensor for the application of context, with no finger enrolled. */
    public FingerprintManager(Context context) {
    }

    /** Makes device the one getInstance() and getSensorType() answer for; set by the installer. */
    public static synchronized void install(FingerprintManager device) {
        sDevice = device;
    }

    /** The device's sensor; type names the kind of caller, which all share the one sensor. */
    public static synchronized FingerprintManager getInstance(Context context, int type) {
        return sDevice;
    }

    public static synchronized FingerprintManager getInstance(Context context) {
        return sDevice;
    }

    /** The current device's sensor type, or 0 when there is no sensor. */
    public static synchronized int getSensorType() {
        return sDevice == null ? 0 : sDevice.mSensorType;
    }

    /**
     * The blinking image shown after a failed swipe: a cross for a good image that matched no
     * finger (quality 0), a warning sign for a poor image.
     */
    public static Drawable getImageQualityAnimation(int quality, Context context) {
        int icon = (quality == 0) ? android.R.drawable.ic_delete : android.R.drawable.ic_dialog_alert;
        AnimationDrawable blink = new AnimationDrawable();
        for (int i = 0; i < 3; i++) {
            blink.addFrame(context.getDrawable(icon), 300);
            blink.addFrame(new ColorDrawable(0), 200);
        }
        blink.addFrame(context.getDrawable(icon), 300);
        blink.setOneShot(true);
        return blink;
    }

    // set by a test or the start
    public synchronized void setSensorType(int type) {
        mSensorType = type;
    }

    // set by a test or the start
    /** Enrolls finger at index (replacing what was there); this ends an enrollment under way. */
    public synchronized void enrollFinger(int index, String finger) {
        mFingers.put(index, finger);
        mEnrolling = false;
    }

    /** The enrolled fingers as a bit mask: bit i is set when a finger is enrolled at index i. */
    public synchronized int getEnrolledFingers() {
        int mask = 0;
        for (int index : mFingers.keySet()) {
            mask |= 1 << index;
        }
        return mask;
    }

    /** The id of the finger enrolled at index, or null when none is. */
    public synchronized String getFingerprintId(int index) {
        return mFingers.get(index);
    }

    /**
     * Takes the sensor for an enrollment, cancelling the identify requests waiting on it. False
     * when an enrollment is already under way.
     */
    public synchronized boolean notifyEnrollBegin() {
        if (mEnrolling) {
            return false;
        }
        mEnrolling = true;
        for (Client client : mClients.values()) {
            client.identifying = false;
        }
        return true;
    }

    /** Ready for an identify request unless an enrollment holds the sensor. */
    public synchronized boolean isSensorReady() {
        return !mEnrolling;
    }

    /**
     * Registers client and returns its token. attr may limit identification to the finger indexes
     * under "request_template_index_list".
     */
    public synchronized IBinder registerClient(IFingerprintClient client, Bundle attr) {
        if (client == null) {
            return null;
        }
        int[] allowed = (attr == null) ? null : attr.getIntArray("request_template_index_list");
        IBinder token = new Binder();
        mClients.put(token, new Client(client, allowed));
        return token;
    }

    public synchronized void unregisterClient(IBinder token) {
        mClients.remove(token);
    }

    /** Withdraws the identify request of token's client, if any. */
    public synchronized void cancel(IBinder token) {
        Client client = mClients.get(token);
        if (client != null) {
            client.identifying = false;
        }
    }

    /**
     * Asks for the next finger placed on the sensor to be identified for token's client. The
     * sensor serves one identify at a time: the request takes it from any request still waiting.
     * 0 when the request is taken, -1 for an unknown token or a sensor that is not ready.
     */
    public synchronized int identify(IBinder token, Bundle options) {
        Client client = mClients.get(token);
        if (client == null || !isSensorReady()) {
            return -1;
        }
        for (Client other : mClients.values()) {
            other.identifying = false;
        }
        client.identifying = true;
        return 0;
    }

    /**
     * Places finger on the sensor (called by a test or the start). The client waiting to identify
     * gets, on this thread, the events ready, started, identified (result 0 when finger is enrolled
     * at an index the client allows, else -1) and completed; its request is then done. Returns
     * whether a client was waiting.
     */
    public boolean placeFinger(String finger) {
        return placeFinger(finger, 0);
    }

    /**
     * As placeFinger(finger), with the quality of the image the sensor read: 0 is a good image; a
     * poorer one (set by a test or the start) matches no finger and is identified with result -1
     * and status 12, which carries the image quality.
     */
    public boolean placeFinger(String finger, int imageQuality) {
        return finishIdentify(finger, imageQuality, imageQuality == 0 ? 0 : 12);
    }

    /**
     * Ends the waiting identify request with no finger placed (called by a test or the start): the
     * client gets identified with result -1 and status 4, a timeout, then completed.
     */
    public boolean timeOut() {
        return finishIdentify(null, 0, 4);
    }

    private boolean finishIdentify(String finger, int imageQuality, int status) {
        List<Client> waiting = new ArrayList<>();
        List<Integer> results = new ArrayList<>();
        synchronized (this) {
            for (Client client : mClients.values()) {
                if (client.identifying) {
                    client.identifying = false;
                    waiting.add(client);
                    results.add(status == 0 && matches(client, finger) ? 0 : -1);
                }
            }
        }
        for (int i = 0; i < waiting.size(); i++) {
            IFingerprintClient callback = waiting.get(i).callback;
            int result = results.get(i);
            try {
                callback.onFingerprintEvent(new FingerprintEvent(EVENT_IDENTIFY_READY, 0, 0, 0, 0));
                callback.onFingerprintEvent(new FingerprintEvent(EVENT_IDENTIFY_STARTED, 0, 0, 0, 0));
                callback.onFingerprintEvent(new FingerprintEvent(EVENT_IDENTIFY_FINISHED, result, status, imageQuality, 0));
                callback.onFingerprintEvent(new FingerprintEvent(EVENT_IDENTIFY_COMPLETED, result, 0, 0, 0));
            } catch (RemoteException e) {
                Log.w(TAG, "client gone, dropping it", e);
                synchronized (this) {
                    mClients.values().remove(waiting.get(i));
                }
            }
        }
        return !waiting.isEmpty();
    }

    private boolean matches(Client client, String finger) {
        for (Map.Entry<Integer, String> entry : mFingers.entrySet()) {
            if (entry.getValue().equals(finger) && allows(client, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    private static boolean allows(Client client, int index) {
        if (client.allowedIndexes == null) {
            return true;
        }
        for (int allowed : client.allowedIndexes) {
            if (allowed == index) {
                return true;
            }
        }
        return false;
    }
}
