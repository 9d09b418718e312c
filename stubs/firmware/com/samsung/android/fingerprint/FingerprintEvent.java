// Stand-in for the firmware's FingerprintEvent in this keyguard's host (stubs/): one event of the
// fingerprint sensor, as FingerprintManager hands it to a client.
package com.samsung.android.fingerprint;

public class FingerprintEvent {
    public final int eventId;
    public final int eventResult;
    public final int eventStatus;
    private final int mImageQuality;
    private final int mSwipeSpeed;

    /** imageQuality 0 is a good image; swipeSpeed is what a swipe sensor measured (0 when none). */
    public FingerprintEvent(int eventId, int eventResult, int eventStatus, int imageQuality, int swipeSpeed) {
        this.eventId = eventId;
        this.eventResult = eventResult;
        this.eventStatus = eventStatus;
        mImageQuality = imageQuality;
        mSwipeSpeed = swipeSpeed;
    }

    public int getImageQuality() {
        return mImageQuality;
    }

    public int getSwipeSpeed() {
        return mSwipeSpeed;
    }

    /** What to tell the user about a failed capture or match; null when the event succeeded. */
    public String getImageQualityFeedback() {
        if (eventResult == 0) {
            return null;
        }
        if (mImageQuality == 0) {
            return "Fingerprint not recognised. Try again.";
        }
        return "The fingerprint image was unclear. Try again.";
    }
}
