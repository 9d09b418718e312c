/*
 * Drives fingerprint unlock on a keyguard view. It registers a binder client with
 * FingerprintManager, requests identification, and receives fingerprint events that the client
 * reposts onto mHandler as messages keyed by event id. handleMessage turns those events into
 * affordance, scanning, failure and success feedback. It also handles the messages this class
 * posts to itself, which retry identification, restart the session, dismiss the keyguard, reveal
 * the toggle button and restore the guide text. start() and stop() open and close a session, gated
 * by the shared flags mIsRunning, mIsRegisteredClient and mEventIdentifyCompleted. onFinishInflate
 * must run first, because it creates mHandler, the views and the animations that every other path
 * uses.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersonaManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.GeneralUtil;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.interpolator.SineEaseInOut;
import android.view.animation.interpolator.SineIn33;
import android.view.animation.interpolator.SineInOut33;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.fingerprint.FingerprintEvent;
import com.samsung.android.fingerprint.FingerprintManager;
import com.samsung.android.fingerprint.IFingerprintClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback because mHandler is built as new Handler(this), so every message
 * sent to mHandler is dispatched to handleMessage on the thread that inflated the view.
 */
public class SharedDeviceKeyguardFingerprintView extends SharedDeviceKeyguardSecurityView implements Handler.Callback {
    /**
     * MSG_READY through MSG_ACQUIRED, value 16 and this swipe-speed id arrive as FingerprintEvent
     * ids with the event in msg.obj. MSG_READY2, MSG_IDENTIFY, MSG_SUCCEED,
     * MSG_TOGGLE_BUTTON_SHOW, 1119 and 1121 are only sent by this class itself.
     */
    private static final int EVENT_FINGER_SWIPE_SPEED = 1013;
    private static final int MSG_ACQUIRED = 14;
    private static final int MSG_IDENTIFIED = 13;
    private static final int MSG_READY = 11;
    private static final int MSG_STARTED = 12;
    private static final int MSG_IDENTIFY = 1117;
    private static final int MSG_READY2 = 1116;
    private static final int MSG_SUCCEED = 1112;
    private static final int MSG_TOGGLE_BUTTON_SHOW = 1524;
    /**
     * Both fields are static, so the instance that most recently inflated or showed an error sets
     * them for every instance of this view.
     */
    protected static AnimationDrawable mErrorAnimation;
    protected static ImageView mAnimationView;
    private PersonaManager mPm = null;
    private Vibrator mVibrator;
    private Animation mAffordanceAnim;
    private Animation.AnimationListener mAffordanceAnimListener;
    private Animation.AnimationListener mBackupPasswordButtonAnimListener;
    private Context mContext;
    /**
     * Holds a Surface rotation value, or -1 until one is read; -1 takes the default branch in
     * updateAnimationView, the same layout as ROTATION_0.
     */
    private int mCurrentOrientation;
    private Display mDisplay;
    private DevicePolicyManager mDpm;
    private FingerprintEvent mEvent;
    /**
     * Starts true. startFailedAnimation clears it on touch-type sensors, and event 16 sets it
     * again; while it is false, startIdentify makes no request.
     */
    private boolean mEventIdentifyCompleted;
    private Animation.AnimationListener mErrorTextEnterAnimListener;
    private Animation mErrorTextEnterAnim;
    private Animation.AnimationListener mErrorTextExitAnimListener;
    private Animation mErrorTextExitAnim;
    private final Runnable mErrorTextExitRunnable;
    private Animation mFadeInAnim;
    private Animation.AnimationListener mFadeOutAnimListener;
    private Animation mFadeOutAnim;
    private final IFingerprintClient mFingerprintClient;
    private FingerprintManager mFm;
    private Handler mHandler;
    private Handler mOrientationHandler;
    /**
     * Reset to 0 on the started event and filled from the event only when a denied result carries
     * eventStatus 12. It is then passed to setErrorCaseText to pick the quality animation.
     */
    private int mImageQuality;
    private boolean mIsCaptured;
    private boolean mIsFingerPlus;
    private boolean mIsRegisteredClient;
    /**
     * Only set on phones: true when the rotation maps to any angle other than 0, which makes
     * startAnimation(1) skip the affordance animation.
     */
    private boolean mIsReverseDevice;
    /**
     * Marks a session as begun so start() does not register a second client. notifyFinish
     * deliberately leaves it true so that focus and attach events cannot restart the session.
     */
    private volatile boolean mIsRunning;
    private boolean mIsTouchTypeSensor;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Token returned by registerClient. It is needed by identify and cancel, and unregisterClient
     * sets it back to null.
     */
    private IBinder mToken;
    private TextView mToggleButton;
    private TextView mStatusText;
    private ImageView mStatusImage;
    private RelativeLayout.LayoutParams mStatusTextLayoutParams;
    /**
     * Pixel margins converted from dp with round-half-up. At density 3.0 they are 60, 96 and 129
     * px (43 × 3 + 0.5 = 129.5, truncated to 129).
     */
    private int mMargin_20dp;
    private int mMargin_32dp;
    private int mMargin_43dp;

    public SharedDeviceKeyguardFingerprintView(Context context) {
        this(context, null);
    }

    public SharedDeviceKeyguardFingerprintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPm = null;
        mEvent = null;
        mIsFingerPlus = false;
        mIsTouchTypeSensor = false;
        mEventIdentifyCompleted = true;
        mToggleButton = null;
        mStatusText = null;
        mStatusImage = null;
        mCurrentOrientation = -1;
        mStatusTextLayoutParams = null;
        mMargin_20dp = (int)(20.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
        mMargin_32dp = (int)(32.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
        mMargin_43dp = (int)(43.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);

        // Any message, whatever its what value, only re-lays out the animation view on this
        // handler's looper. That looper belongs to the thread that constructed the view, not the
        // orientation sensor callback thread.
        this.mOrientationHandler = new Handler() {
            public void dispatchMessage(Message msg) {
                updateAnimationView();
            }
        };
        // Runs on a binder thread, so it only forwards the event to mHandler with what = eventId
        // and obj = the event. All handling then happens on mHandler's thread, and null events are
        // logged and dropped.
        this.mFingerprintClient = new IFingerprintClient.Stub() {
            public void onFingerprintEvent(FingerprintEvent event) throws RemoteException {
                if (event != null) {
                    mHandler.sendMessage(Message.obtain(mHandler, event.eventId, event));
                } else {
                    Log.e("SharedDeviceKeyguardFingerprintView", "Invalid event");
                }
            }
        };
        this.mAffordanceAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        };
        // Keeps the toggle button disabled while its fade-in runs and enables it when the
        // animation ends. If the field is still null, it first takes the host's shared toggle
        // button.
        this.mBackupPasswordButtonAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (mToggleButton != null) {
                    mToggleButton.setEnabled(false);
                } else {
                    mToggleButton = SharedDeviceKeyguardViewHost.mToggleButton;
                    mToggleButton.setEnabled(false);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (mToggleButton != null) {
                    mToggleButton.setEnabled(true);
                } else {
                    mToggleButton = SharedDeviceKeyguardViewHost.mToggleButton;
                    mToggleButton.setEnabled(true);
                }
            }
        };
        this.mFadeOutAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        };
        this.mErrorTextEnterAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Chains the error text: 860 ms after the enter animation ends, mErrorTextExitRunnable
            // starts the exit animation.
            public void onAnimationEnd(Animation animation) {
                mHandler.postDelayed(mErrorTextExitRunnable, 860L);
            }
        };
        this.mErrorTextExitAnimListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // When the exit animation ends, mHeading1 is cleared rather than the status text that
            // was animated.
            public void onAnimationEnd(Animation animation) {
                mHeading1.setText("");
            }
        };
        this.mErrorTextExitRunnable = new Runnable() {
            public void run() {
                mStatusText.startAnimation(mErrorTextExitAnim);
            }
        };
    }

    /**
     * Called for every orientation sensor callback. Comparing against the cached rotation means
     * only a real change, for example 0 to ROTATION_90, posts work to mOrientationHandler.
     */
    private void updateOrientation() {
        int orientation;

        if (mDisplay != null) {
            orientation = mDisplay.getRotation();
            if (orientation != mCurrentOrientation) {
                Log.d("SharedDeviceKeyguardFingerprintView", "change orientation from " + mCurrentOrientation + " to " + orientation);
                mCurrentOrientation = orientation;
                mOrientationHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Order matters here: services and views are looked up and mHandler is created before
     * createStandbyAnimation, and the animations must exist before updateAnimationView and start()
     * use them.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        mPm = (PersonaManager) mContext.getSystemService("persona");
        mDpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The toggle button is never scheduled by start() or by the failure path when this setting
        // reads 1.
        mIsFingerPlus = (Settings.System.getInt(mContext.getContentResolver(), "knox_finger_print_plus", 0) == 1);
        WindowManager winMng = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = winMng.getDefaultDisplay();
        // The result of getSensorType() is compared with 2. Touch-type sensors skip the
        // acquired-status and non-touch animation branches and wait for event 16 before
        // identifying again.
        mIsTouchTypeSensor = (FingerprintManager.getSensorType() == 2);
        mVibrator = (Vibrator) mContext.getSystemService("vibrator");
        mOrientationEventListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_UI) {
            public void onOrientationChanged(int orientation) {
                updateOrientation();
            }
        };
        // The listener is enabled only when orientation can be detected and a display exists;
        // otherwise mCurrentOrientation keeps its initial value.
        if ((mOrientationEventListener.canDetectOrientation()) && (mDisplay != null)) {
            mOrientationEventListener.enable();
        }
        mHeading1 = (TextView) findViewById(R.id.heading1);
        mToggleButton = SharedDeviceKeyguardViewHost.mToggleButton;
        // Hidden at first. It is revealed by MSG_TOGGLE_BUTTON_SHOW, 2 s after start(), on the
        // next intercepted touch, or after 3 or more failed password attempts.
        mToggleButton.setVisibility(View.GONE);
        mStatusText = (TextView) findViewById(R.id.statusText);
        mStatusImage = (ImageView) findViewById(R.id.statusImage);
        if ((mStatusText != null) && (SharedDeviceKeyguardViewHost.mCoveredKeypad)) {
            String keypadMessage = String.format(mContext.getResources().getString(R.string.finger_attached_keypad), mContext.getResources().getString(R.string.Fingerprints), mContext.getResources().getString(R.string.Fingerprints));
            mStatusText.setText(keypadMessage);
        }
        if (mStatusText != null) {
            mStatusTextLayoutParams = ((RelativeLayout.LayoutParams) mStatusText.getLayoutParams());
        }
        mMargin_20dp = (int)(20.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
        mMargin_32dp = (int)(32.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
        // Only tablets seed the rotation here. On phones it stays -1 until the first change, so
        // the first layout uses the default, unrotated branch.
        if ((GeneralUtil.isTablet()) && (mDisplay != null)) {
            mCurrentOrientation = mDisplay.getRotation();
        }
        // Non-touch sensors push the status image down by 60 dp; at density 2.0 that is 120 px.
        if (!mIsTouchTypeSensor) {
            RelativeLayout.LayoutParams lpS5 = (RelativeLayout.LayoutParams) mStatusImage.getLayoutParams();
            lpS5.topMargin = (int) (60.0F * getContext().getResources().getDisplayMetrics().density + 0.5F);
            mStatusImage.setLayoutParams(lpS5);
        }
        mAnimationView = (ImageView) findViewById(R.id.kg_spass_animation);
        mHandler = new Handler(this);
        // Must precede updateAnimationView, which can call startAnimation(1) and use
        // mAffordanceAnim.
        createStandbyAnimation();
        updateAnimationView();
        if (mStatusText != null) {
            mStatusText.setText(getResources().getText(R.string.text_guide_fingerprints));
        }
        // mIsRunning is cleared first so that start()'s guard does not skip the first
        // registration. No session starts while mRefreshUI is set.
        if ((mHandler != null) && (!mRefreshUI)) {
            mIsRunning = false;
            start();
        } else {
            Log.d("SharedDeviceKeyguardFingerprintView", "Fingerprint mHandler is null - can't call start()");
        }
        Log.d("SharedDeviceKeyguardFingerprintView", "Fingerprint CreateView Complete");
    }

    /**
     * Maps the current rotation to an angle, a gravity and a bottom margin. For example,
     * ROTATION_90 gives 270°, right and centered vertically, with the dimen bottom margin. Tablets
     * rotate and reposition the view, while phones only show it with the affordance animation at
     * 0° and hide it otherwise.
     */
    private void updateAnimationView() {
        Log.d("SharedDeviceKeyguardFingerprintView", "update fingerprint animationView");
        if (mAnimationView == null) {
            Log.e("SharedDeviceKeyguardFingerprintView", "SPassAnimationView is null");
        } else {
            float animationBottomMargin = getResources().getDimension(R.dimen.kg_spass_unlock_animation_margin_bottom);
            float rotateDegree;
            int animationViewGravity;
            float bottomMargin;
            switch (mCurrentOrientation) {
                case Surface.ROTATION_0:
                    rotateDegree = 0.0F;
                    animationViewGravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0.0F;
                    break;
                case Surface.ROTATION_90:
                    rotateDegree = 270.0F;
                    animationViewGravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                    bottomMargin = animationBottomMargin;
                    break;
                case Surface.ROTATION_180:
                    rotateDegree = 180.0F;
                    animationViewGravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0.0F;
                    break;
                case Surface.ROTATION_270:
                    rotateDegree = 90.0F;
                    animationViewGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                    bottomMargin = animationBottomMargin;
                    break;
                default:
                    rotateDegree = 0.0F;
                    animationViewGravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                    bottomMargin = 0.0F;
                    break;
            }
            if (GeneralUtil.isTablet()) {
                mAnimationView.setRotation(rotateDegree);
                FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) mAnimationView.getLayoutParams();
                alp.gravity = animationViewGravity;
                alp.bottomMargin = (int)bottomMargin;
                mAnimationView.requestLayout();
            } else {
                if (rotateDegree == 0.0F) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "fingerprintView noReverse in phone");
                    mIsReverseDevice = false;
                    if (mAnimationView != null) {
                        mAnimationView.setVisibility(View.VISIBLE);
                        startAnimation(1);
                    }
                } else {
                    Log.d("SharedDeviceKeyguardFingerprintView", "fingerprintView Reverse in phone");
                    mIsReverseDevice = true;
                    if (mAnimationView != null) {
                        mAnimationView.setVisibility(View.INVISIBLE);
                        mAnimationView.setBackground(null);
                    }
                }
            }
        }
    }

    /**
     * Any touch that reaches this layout while the toggle button is hidden queues its reveal. The
     * touch itself is still passed on through super unchanged.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE) {
            mHandler.sendEmptyMessage(MSG_TOGGLE_BUTTON_SHOW);
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Gaining focus starts a session and losing it stops one. start()'s own mIsRunning check
     * prevents a second registration when focus returns.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d("SharedDeviceKeyguardFingerprintView", "onWindowFocusChanged, hasWindowFocus:" + hasWindowFocus);
        if (!mRefreshUI) {
            if (hasWindowFocus) {
                this.start();
            } else {
                this.stop();
            }
        }
    }

    /**
     * Starts a session on attach only if none is running, so a session already started by
     * onFinishInflate is not duplicated.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("SharedDeviceKeyguardFingerprintView", "onAttachedToWindow, start:" + !mIsRunning);
        if (!mRefreshUI && !mIsRunning) {
            this.start();
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A view that left the window is not shown again, so it stops following the orientation.
        mOrientationEventListener.disable();
    }

    /**
     * Except for the eventStatus 4 branch, which returns true, and unknown ids, which return
     * false, every case ends by returning handled, which stays false.
     */
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MSG_READY:
                Log.d("SharedDeviceKeyguardFingerprintView", "handleMessage : EVENT_IDENTIFY_READY");
                if (mAnimationView != null && !mIsTouchTypeSensor) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "EVENT_IDENTIFY_READY, no touchtype sensor");
                    startAnimation(1);
                }
                break;
            case MSG_IDENTIFIED:
                Log.d("SharedDeviceKeyguardFingerprintView", "FINISHED");
                mEvent = (FingerprintEvent) msg.obj;
                // Decision order: eventStatus 4 retries identification after 1 s, eventResult 0
                // unlocks, and eventResult -1 shows failure feedback unless eventStatus is 8. Any
                // other result also retries after 1 s through MSG_IDENTIFY.
                if (mEvent.eventStatus == 4) {
                    Log.v("SharedDeviceKeyguardFingerprintView", "Fingerprint security timeout");
                    this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_IDENTIFY), 1000L);
                    return true;
                } else if (mEvent.eventResult == 0) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "permission granted");
                    this.startSucceedAnimation();
                } else if (mEvent.eventResult == -1) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "permission denied");
                    if (mEvent.eventStatus != 8) {
                        if (mEvent.eventStatus == 12) {
                            mImageQuality = mEvent.getImageQuality();
                            Log.d("SharedDeviceKeyguardFingerprintView", "quality = " + mImageQuality);
                        }
                        this.startFailedAnimation(mEvent.getImageQualityFeedback());
                        if (mVibrator != null) {
                            // A 50 ms one-shot buzz at default strength accompanies each shown
                            // failure.
                            mVibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                } else {
                    this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_IDENTIFY), 1000L);
                }
                break;
            // A new capture began, so the stale quality value is dropped and the affordance gives
            // way to the scanning state.
            case MSG_STARTED:
                Log.d("SharedDeviceKeyguardFingerprintView", "START");
                mImageQuality = 0;
                this.startScanningAnimation();
                break;
            // Only non-touch sensors react to acquired events, and only eventStatus 20 produces
            // failure feedback.
            case MSG_ACQUIRED:
                if (!mIsTouchTypeSensor) {
                    mEvent = (FingerprintEvent) msg.obj;
                    if (mEvent.eventStatus == 20) {
                        this.startFailedAnimation(mEvent.getImageQualityFeedback());
                    }
                }
                break;
            default:
                return false;
            // Also reached by the 0x10 that startIdentify sends while a dialog is shown. On
            // touch-type sensors it re-arms identification and calls startIdentify at once; on
            // other sensors it only logs.
            case 16:
                Log.d("SharedDeviceKeyguardFingerprintView", "FingerprintEvent.EVENT_IDENTIFY_COMPLETED");
                if (mIsTouchTypeSensor) {
                    mEventIdentifyCompleted = true;
                    setIdleStatus(true);
                }
                break;
            // The swipe speed is read and logged only and changes no state.
            case EVENT_FINGER_SWIPE_SPEED:
                Log.d("SharedDeviceKeyguardFingerprintView", "handleMessage : EVENT_FINGER_SWIPE_SPEED");
                mEvent = (FingerprintEvent) msg.obj;
                int speed = mEvent.getSwipeSpeed();
                Log.d("SharedDeviceKeyguardFingerprintView", "speed = " + speed);
                break;
            // Posted 405 ms after a failure. start() registers and identifies only when mIsRunning
            // is false; otherwise it can only schedule the toggle button.
            case MSG_READY2:
                Log.d("SharedDeviceKeyguardFingerprintView", "MSG_READY");
                this.start();
                break;
            case MSG_IDENTIFY:
                Log.d("SharedDeviceKeyguardFingerprintView", "MSG_IDENTIFY");
                this.startIdentify();
                break;
            // The setting is cleared for the owner user before dismissing, so it is already
            // written when the keyguard goes away.
            case MSG_SUCCEED:
                Log.d("SharedDeviceKeyguardFingerprintView", "R.anim.keyguard_finger_success_anim");
                this.mCallback.reportSuccessfulUnlockAttempt();

                Settings.System.putIntForUser(this.mContext.getContentResolver(), "isEmergencyCall", 0, UserHandle.USER_OWNER);
                this.mCallback.dismiss(true, 3);
                break;
            // The fade-in listener disables the button until the animation ends.
            case MSG_TOGGLE_BUTTON_SHOW:
                mToggleButton.startAnimation(mFadeInAnim);
                mToggleButton.setVisibility(View.VISIBLE);
                break;
            // Posted 5 s after failure feedback to restore the guide text; see resetAnimation.
            case 1119:
                this.resetAnimation();
                break;
            // Only logged; stop() also discards pending messages of this id.
            case 1121:
                Log.d("SharedDeviceKeyguardFingerprintView", "R.anim.stand_by_animation");
                break;
        }

        return handled;
    }

    /**
     * true identifies at once; false goes through MSG_IDENTIFY after 500 ms, which identifies then.
     */
    private void setIdleStatus(boolean failed) {
        Log.d("SharedDeviceKeyguardFingerprintView", "setIdleStatus,failed = " + failed);
        if (failed) {
            startIdentify();
        } else {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_IDENTIFY), 500L);
        }
    }

    /**
     * stopAnimation clears the background and any running animation first, so each status starts
     * from a blank view. Status 3, and values with no case such as the 6 from
     * startSucceedAnimation, leave the view blank.
     */
    private void startAnimation(int status) {
        stopAnimation();
        switch (status) {

            case 1:
                if (mIsReverseDevice) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "REVERSABLE DEVICE");
                } else {
                    if (mAnimationView != null) {
                        if (!mIsTouchTypeSensor) {
                            mAnimationView.setBackgroundResource(R.drawable.btn_scroll_down);
                        }

                        // Re-attached on each use because status 2 detaches it.
                        mAffordanceAnim.setAnimationListener(mAffordanceAnimListener);
                        mAnimationView.startAnimation(mAffordanceAnim);
                    }
                }
                break;
            case 2:
                if (mAnimationView != null) {
                    if (!mIsTouchTypeSensor) {
                        mAnimationView.setBackgroundResource(R.drawable.btn_scroll_down);
                    }

                    // The affordance listener is detached before the fade-out plays.
                    mAffordanceAnim.setAnimationListener(null);
                    mAnimationView.startAnimation(mFadeOutAnim);
                }
                break;
            case 3:
                break;
            case 5:
                if (mAnimationView != null && !mIsTouchTypeSensor) {
                    mAnimationView.setBackgroundResource(R.drawable.btn_scroll_down);
                }
                break;
        }
    }

    private void startScanningAnimation() {
        Log.d("SharedDeviceKeyguardFingerprintView", "startScanningAnimation");
        if (mHeading1 != null) {
            mHeading1.setText("");
        }

        if (mStatusImage != null) {
            mStatusImage.setVisibility(View.INVISIBLE);
        }

        if (mAnimationView != null) {
            startAnimation(2);
        }
    }

    /**
     * Identification is requested only with a registered client, a ready sensor and a live token.
     * While a dialog is shown, it sends what 0x10 (16), so on touch-type sensors the request is
     * retried through the handler until the dialog is gone.
     */
    private void startIdentify() {
        if (mIsRegisteredClient && mHandler != null && mFm != null && mFm.isSensorReady() && mToken != null) {
            if (mCallback != null && mCallback.getDialogShown()) {
                Log.d("SharedDeviceKeyguardFingerprintView", "A dialog is being shown");
                mHandler.sendEmptyMessage(0x10);
            } else if (mIsTouchTypeSensor && !mEventIdentifyCompleted) {
                Log.d("SharedDeviceKeyguardFingerprintView", "TouchSensor is not ready to identify Finger");
            } else {
                // A result of 0 means the request was accepted; any other value is only logged and
                // is not retried here.
                int result = mFm.identify(mToken, null);
                if (result == 0) {
                    Log.d("SharedDeviceKeyguardFingerprintView", "identify OK");
                } else {
                    Log.e("SharedDeviceKeyguardFingerprintView", "identify request failed@.");
                }
            }
        }
    }

    private void stopAnimation() {
        if (mAnimationView != null) {
            mAnimationView.setBackground(null);
            mAnimationView.clearAnimation();
        }
    }

    /**
     * Returns true only when a client was registered and identification was requested. It returns
     * false when already running, when the screen is not interactive, or when registration fails.
     * mIsRunning is set before the outcome is known, so after a failed registration later start()
     * calls return early until stop(), notifyScreenOn or onFinishInflate clears it.
     */
    public boolean start() {
        boolean isStart = true;
        Log.d("SharedDeviceKeyguardFingerprintView", "start()");
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn = powerManager.isInteractive();
        if (mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE && mHandler != null && !mIsFingerPlus) {
            // Reveals the toggle button 2 s into any start() call, even one that then returns
            // early.
            this.mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_BUTTON_SHOW, 2000L);
        }

        if (mIsRunning || !isScreenOn) {
            Log.d("SharedDeviceKeyguardFingerprintView", "mIsRunning in start(), so no call startIdentify() in this time");
            isStart = false;
        } else {
            mIsRegisteredClient = this.registerClient();
            mIsRunning = true;
            if (mIsRegisteredClient) {
                Log.d("SharedDeviceKeyguardFingerprintView", "mIsRegisteredClient succeed in start()");
                // Any identification still pending on the sensor is cancelled before a new request
                // is made.
                this.stopIdentify();
                this.setIdleStatus(true);
            } else {
                Log.d("SharedDeviceKeyguardFingerprintView", "failed register client in start()");
                isStart = false;
            }
        }
        return isStart;
    }

    /**
     * Needs the views and mHandler from onFinishInflate. It drops pending identified events and
     * hides the error feedback, unregisters the client so startIdentify stops issuing requests,
     * and clears mIsRunning so the next start() can register again.
     */
    public boolean stop() {
        Log.d("SharedDeviceKeyguardFingerprintView", "stop()");
        this.mHandler.removeMessages(MSG_IDENTIFIED);

        mStatusImage.setVisibility(View.INVISIBLE);
        if (mErrorAnimation != null) {
            mErrorAnimation.stop();
        }

        if (mIsRegisteredClient) {
            Log.d("SharedDeviceKeyguardFingerprintView", "mIsRegisteredClient in stop():" + mIsRegisteredClient);
            this.unregisterClient();
            mIsRegisteredClient = false;
        }

        if (mAnimationView != null) {
            this.stopAnimation();
        }

        if (this.mHandler.hasMessages(1121)) {
            this.mHandler.removeMessages(1121);
        }

        mIsRunning = false;
        return true;
    }

    /**
     * On touch-type sensors identification is blocked until event 16 arrives. The error text is
     * shown only when an event exists, and MSG_READY2 follows 405 ms later.
     */
    private void startFailedAnimation(String errorMessage) {
        if (mIsTouchTypeSensor) {
            Log.d("SharedDeviceKeyguardFingerprintView", "startFailedAnimation set disable identify before get EVENT_IDENTIFY_COMPLETED");
            mEventIdentifyCompleted = false;
        }

        if (mIsCaptured) {
            this.stopIdentify();
        }

        if (mEvent != null && mStatusText != null) {
            this.setErrorCaseText(mImageQuality, errorMessage);
        }

        if (mAnimationView != null) {
            startAnimation(3);
        }

        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_READY2), 405L);
    }

    /**
     * Shows the failure feedback and updates the counters. This relies on mEvent,
     * mStatusTextLayoutParams and mPm being set, and the only caller checks mEvent first.
     */
    private void setErrorCaseText(int quality, String errorMessage) {
        Log.v("SharedDeviceKeyguardFingerprintView", "Set Error fingerCase");
        FingerprintManager.getInstance(mContext);
        mHeading1.setVisibility(View.VISIBLE);
        mStatusText.setVisibility(View.VISIBLE);

        if (errorMessage == null) {
            Log.d("SharedDeviceKeyguardFingerprintView", "Error message is null, why this method was called?");
        } else {
            Log.d("SharedDeviceKeyguardFingerprintView", "Error message should be shown");
            mStatusText.setText(errorMessage);
            setStatusTextMargin();
            if (mStatusImage != null) {
                if (!mIsTouchTypeSensor) {
                    mStatusImage.setVisibility(View.VISIBLE);
                    mStatusImage.setImageDrawable(FingerprintManager.getImageQualityAnimation(quality, mContext));
                    mErrorAnimation = (AnimationDrawable) mStatusImage.getDrawable();
                    if (mErrorAnimation != null) {
                        mErrorAnimation.start();
                    }
                }
                // Restore the guide text after a while
                mHandler.removeMessages(1119);
                // removeMessages first ensures that repeated failures within 5 s leave only one
                // pending reset, timed from the latest failure.
                this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(1119), 5000L);
            } else {
                // Used only when there is no status image; the enter listener then runs the exit
                // animation 860 ms later.
                mStatusText.startAnimation(mErrorTextEnterAnim);
            }
        }

        // Quality 0 is counted as a failed unlock attempt and moves the text to the 43 dp margin.
        // The toggle button is revealed once the password-failure count reaches 3.
        if (mEvent.getImageQuality() == 0) {
            mStatusTextLayoutParams.bottomMargin = mMargin_43dp;
            mStatusText.setLayoutParams(mStatusTextLayoutParams);
            mPm.setFingerCount(mPm.getFingerCount() + 1);
            this.mCallback.reportFailedUnlockAttempt();
            this.mCallback.showAttempts();
            if (mDpm.getCurrentFailedPasswordAttempts() >= 3
                    && mToggleButton != null && mToggleButton.getVisibility() != View.VISIBLE
                    && mHandler != null && !mIsFingerPlus) {
                mHandler.sendEmptyMessage(MSG_TOGGLE_BUTTON_SHOW);

            }
        } else if (mEvent.eventStatus == 4) {
            mStatusText.setText(R.string.kg_spass_no_recognized);
            setStatusTextMargin();
        } else if (mPm.getIsFingerAsSupplement()){
            mPm.setFingerCount(mPm.getFingerCount() + 1);
            Log.d("SharedDeviceKeyguardFingerprintView", "getFingerCount in fingerView:" + mPm.getFingerCount());
            if (mPm.getFingerCount() >= 20) {
                this.mCallback.reportLimitBiometricView();
            }
        }
    }

    /**
     * Two or more lines of text use the smaller 20 dp bottom margin, and one line (or none) uses
     * 32 dp, so longer messages sit lower.
     */
    private void setStatusTextMargin() {
        if (mStatusText.getLineCount() >= 2) {
            mStatusTextLayoutParams.bottomMargin = mMargin_20dp;
            mStatusText.setLayoutParams(mStatusTextLayoutParams);
        } else {
            mStatusTextLayoutParams.bottomMargin = mMargin_32dp;
            mStatusText.setLayoutParams(mStatusTextLayoutParams);
        }
    }

    /**
     * Restores the guide text unless the password-failure count is a nonzero multiple of 5. For
     * example, 3 resets, while 5 or 10 leaves the error text in place. Non-touch sensors also
     * replay the affordance animation and ask to identify again; touch-type sensors wait for event
     * 16.
     */
    private void resetAnimation() {
        int failedAttempts = mDpm.getCurrentFailedPasswordAttempts();
        if (mStatusText != null && mStatusImage != null && (failedAttempts == 0 || failedAttempts % 5 != 0)) {
            mStatusText.setText(getResources().getText(R.string.text_guide_fingerprints));
            mHeading1.setText("");
            setStatusTextMargin();
            mStatusImage.setVisibility(View.INVISIBLE);
            if (mErrorAnimation != null) {
                mErrorAnimation.stop();
            }

            if (!mIsTouchTypeSensor) {
                startAnimation(1);
                startIdentify();
            }
        }
    }

    /**
     * Builds the registration bundle. When per-user fingerprint indexes are enabled, the allowed
     * index list is included; in every case the privileged flags are added. It returns true only
     * if a token came back.
     */
    protected boolean registerClient() {
        boolean registered = false;
        Log.d("SharedDeviceKeyguardFingerprintView", "Fingerprint registerClient started");
        mIsRegisteredClient = true;
        mFm = FingerprintManager.getInstance(mContext, 2);
        if (mFm != null) {
            Bundle attr = new Bundle();
            if (mPm.isEnabledFingerprintIndex(UserHandle.myUserId())) {
                Log.d("SharedDeviceKeyguardFingerprintView", "isEnabledFingerprintIndex is true for KNOX user " + UserHandle.myUserId());
                int[] allowFingers = mPm.getFingerprintIndex(UserHandle.myUserId());
                List<String> allowFingerHashes = mPm.getFingerprintHash(UserHandle.myUserId());

                if (allowFingers != null && allowFingerHashes != null) {
                    // Keep only the indexes whose hash is stored for this user
                    List<Integer> matchedFingerIndex = new ArrayList<>();
                    for(int i = 0; i < allowFingers.length; ++i) {
                        boolean isExistFinger = false;
                        Log.d("SharedDeviceKeyguardFingerprintView", "finger index = " + allowFingers[i]);
                        for (String allowFingerHash : allowFingerHashes) {
                            if (allowFingerHash.equals(mFm.getFingerprintId(allowFingers[i]))) {
                                matchedFingerIndex.add(allowFingers[i]);
                                isExistFinger = true;
                                break;
                            }
                        }

                        if (!isExistFinger) {
                            Log.w("SharedDeviceKeyguardFingerprintView", "Warning! The index " + allowFingers[i] + "'s hash is not stored on KNOX " + UserHandle.myUserId());
                        }
                    }
                    // The list is replaced only when at least one index matched and some did not.
                    // For example, indexes [1,2,3] with hashes for 1 and 3 become [1,3], while
                    // zero matches keeps [1,2,3].
                    if ((matchedFingerIndex.size() > 0) && (allowFingers.length != matchedFingerIndex.size())) {
                        Log.w("SharedDeviceKeyguardFingerprintView", "Warning! index list sizes are not matched!");
                        allowFingers = new int[matchedFingerIndex.size()];
                        for (int i = 0; i < matchedFingerIndex.size(); i++) {
                            allowFingers[i] = matchedFingerIndex.get(i);
                        }
                    }
                    attr.putIntArray("request_template_index_list", allowFingers);
                } else {
                    Log.d("SharedDeviceKeyguardFingerprintView", "personaInfo.isEnabledFingerprintIndex is null.");
                }
            } else {
                Log.d("SharedDeviceKeyguardFingerprintView", "personaInfo.isEnabledFingerprintIndex is false.");
            }
            attr.putBoolean("privileged", true);
            attr.putInt("privileged_attr", 0x80000003);
            mToken = mFm.registerClient(mFingerprintClient, attr);
            Log.d("SharedDeviceKeyguardFingerprintView", "Fingerprint registerClient ended");
            registered = (mToken != null);
        }
        return registered;
    }

    /**
     * Does nothing without a manager and token. Clearing mToken makes startIdentify refuse to run
     * until the next registration.
     */
    protected void unregisterClient() {
        if (mFm != null && mToken != null) {
            mIsRegisteredClient = false;
            mFm.unregisterClient(mToken);
            mToken = null;
        }
        Log.d("SharedDeviceKeyguardFingerprintView", "client UnRegistered");
    }

    /**
     * Cancels with whatever token is current.
     */
    private void stopIdentify() {
        if (mFm != null) {
            mFm.cancel(mToken);
        }
    }

    /**
     * startAnimation(6) matches no case, so the animation view is simply cleared. MSG_SUCCEED is
     * posted rather than handled inline, so the unlock report and dismissal run after the current
     * message finishes.
     */
    private void startSucceedAnimation() {
        Log.d("SharedDeviceKeyguardFingerprintView", "startSucceedAnimation()");
        if (mAnimationView != null) {
            Log.d("SharedDeviceKeyguardFingerprintView", "SUCCEED_STATUS in startSucceedAnimation()");
            this.startAnimation(6);
        }

        if (mHeading1 != null) {
            mHeading1.setText("");
        }

        if (mStatusImage != null) {
            mStatusImage.setVisibility(View.INVISIBLE);
            if (mErrorAnimation != null) {
                mErrorAnimation.stop();
            }
        }

        mHandler.sendEmptyMessage(MSG_SUCCEED);
    }

    /**
     * Stops the session but then sets mIsRunning, so start() returns early from focus, attach and
     * MSG_READY2 paths. Only notifyScreenOn or a new inflate clears it.
     */
    @Override
    public void notifyFinish() {
        Log.d("SharedDeviceKeyguardFingerprintView", "notifyFinish in fingerprintView");
        this.stop();
        mIsRunning = true;
    }

    /**
     * Forces a fresh session by clearing mIsRunning; start() still does nothing while the screen
     * is not interactive.
     */
    public void notifyScreenOn() {
        Log.d("SharedDeviceKeyguardFingerprintView", "notifyScreenOn in fingerprintView, start:" + !mIsRunning);
        mIsRunning = false;
        this.start();
    }

    /**
     * Loads every animation once and pairs it with its interpolator and listener. The fade-in is
     * used by the toggle button, and the error-text enter animation chains into the exit animation
     * through its listener.
     */
    private void createStandbyAnimation() {
        Log.d("SharedDeviceKeyguardFingerprintView", "createStandByAnim");

        mAffordanceAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_affordance_animation);
        mAffordanceAnim.setInterpolator(new SineEaseInOut());
        mFadeOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_fadeout_animation);
        mFadeOutAnim.setInterpolator(new SineEaseInOut());
        mFadeOutAnim.setAnimationListener(mFadeOutAnimListener);
        mFadeInAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_fadein_animation);
        mFadeInAnim.setInterpolator(new SineIn33());
        mFadeInAnim.setAnimationListener(mBackupPasswordButtonAnimListener);

        mErrorTextEnterAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_error_text_enter_animation);
        mErrorTextEnterAnim.setAnimationListener(mErrorTextEnterAnimListener);
        mErrorTextEnterAnim.setInterpolator(new SineIn33());

        mErrorTextExitAnim = AnimationUtils.loadAnimation(mContext, R.anim.keyguard_spass_error_text_exit_animation);
        mErrorTextExitAnim.setAnimationListener(mErrorTextExitAnimListener);
        mErrorTextExitAnim.setInterpolator(new SineInOut33());
    }
}
