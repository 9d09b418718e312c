/*
 * A PIN-entry screen for the shared-device keyguard. Ten digit keys, a delete key and an OK key
 * build a numeric string in an EditText stored in a static field of SharedDeviceKeyguardViewHost,
 * so the host and this view work on the same entry. OK with a non-empty entry, or a hardware Enter
 * while mOnInput is set, runs verifyPassword. That method first asks the shared-device policy
 * service for TIMA status, then checks the text against the current user's password and reports
 * the outcome through the inherited callback. The touch and key listeners only paint or clear a
 * highlight behind the pressed key. mOnInput records whether the entry holds text.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import firmware.widget.LockPatternUtils;
import com.sec.enterprise.knox.shareddevice.aidl.IEnterpriseSharedDevicePolicy;

public class SharedDeviceKeyguardPinView extends SharedDeviceKeyguardSecurityView
        implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
    private static final String TAG = "SharedDeviceKeyguardPinView";
    private Context mContext;
    private ImageButton mBtnDelete = null;
    private RelativeLayout mLayoutDelete = null;
    /**
     * Digit keys indexed by their digit, filled from the resource names num0 to num9.
     */
    private RelativeLayout[] mNumKey = null;
    private ImageButton mNumOK = null;
    private SharedDeviceHandler mSharedDevice;
    private IEnterpriseSharedDevicePolicy mSharedDeviceTimaService = null;
    private InputMethodManager imm = null;
    /**
     * Set by refreshAttempts after each numpad click and cleared before each verification. A
     * hardware Enter verifies only while it is set.
     */
    private boolean mOnInput = false;

    public SharedDeviceKeyguardPinView(Context context) {
        this(context, null);
    }

    public SharedDeviceKeyguardPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();

        if (mSharedDevice == null) {
            mSharedDevice = new SharedDeviceHandler(mContext);
       }
        
        Log.d(TAG, "pin inflated");

        mLayoutDelete = (RelativeLayout) findViewById(R.id.btn_pin_delete_layout);
        mHeading1 = (TextView) findViewById(R.id.pin_heading1);

        mBtnDelete = (ImageButton) findViewById(R.id.btn_pin_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnDelete.setOnTouchListener(this);
        mBtnDelete.setFocusable(true);
        mBtnDelete.setOnKeyListener(this);

        // The entry lives on the host as a static. When sRotate is false the shared sPassword is
        // emptied first; otherwise the text kept across a rotation is put back.
        SharedDeviceKeyguardViewHost.sEntry = (EditText) findViewById(R.id.pin_entry);
        if(!SharedDeviceKeyguardViewHost.sRotate)
          SharedDeviceKeyguardViewHost.sPassword="";
        SharedDeviceKeyguardViewHost.sEntry.setText(SharedDeviceKeyguardViewHost.sPassword);
        SharedDeviceKeyguardViewHost.sEntry.setFocusable(true);
        // The entry stays focusable so hardware keys can reach it, but it takes no clicks, shows
        // no cursor and opens no soft keyboard on focus.
        SharedDeviceKeyguardViewHost.sEntry.setClickable(false);
        SharedDeviceKeyguardViewHost.sEntry.setCursorVisible(false);
        SharedDeviceKeyguardViewHost.sEntry.setShowSoftInputOnFocus(false);

        // hide the software keyboard
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);

        // when focused, hide soft keyboard. 
        SharedDeviceKeyguardViewHost.sEntry.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                 // Returning true consumes every touch on the entry, so touching the field neither
                 // places a cursor nor brings up the keyboard.
                 InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                   imm.hideSoftInputFromInputMethod(SharedDeviceKeyguardViewHost.sEntry.getWindowToken(), 0);
                   return true;
                }
        });

       // hardware keyboard - enter processing
       SharedDeviceKeyguardViewHost.sEntry.setOnKeyListener(new View.OnKeyListener() {
              @Override
              public boolean onKey(View v, int keyCode, KeyEvent event) {
                 boolean handled = false;
                 // Only the key-down of Enter is handled, and it is consumed whether or not
                 // verification runs. Other keys return false and get the EditText's default
                 // handling, so hardware digits are typed into the field.
                 if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on Enter key press
                    if(mOnInput) {
                      mOnInput = false; 
                      verifyPassword();
                    }
                    handled = true;
                 }
                 return handled;
              }     
        });

        mNumKey = new RelativeLayout[10];
        for(int index=0; index<10; index++){
            // The layout must contain views with the ids num0 to num9. A name that isn't found
            // gives id 0, findViewById then returns null, and the next line fails.
            int id = mContext.getResources().getIdentifier("num"+index, "id", mContext.getPackageName());
            mNumKey[index] = (RelativeLayout) findViewById(id);
            mNumKey[index].setFocusable(true);
            mNumKey[index].setOnClickListener(this);
            mNumKey[index].setOnTouchListener(this);
            mNumKey[index].setOnKeyListener(this);
        }

        mNumOK =  (ImageButton) findViewById(R.id.numOK);
        mNumOK.setOnClickListener(this);
        mNumOK.setOnTouchListener(this);
        mNumOK.setFocusable(true);
        mNumOK.setOnKeyListener(this);

        // Long-pressing delete empties the whole entry. Returning true when it clears keeps the
        // normal click from also deleting one character afterwards.
        mBtnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean cleared = false;
                if (SharedDeviceKeyguardViewHost.sEntry != null) {
                    SharedDeviceKeyguardViewHost.sEntry.setText("");
                    mOnInput = false;
                    cleared = true;
                }
                return cleared;
            }
        });
        
        //To disable manual text selection/copy/paste
        SharedDeviceKeyguardViewHost.sEntry.setOnLongClickListener(new View.OnLongClickListener() {             
            @Override
            public boolean onLongClick(View v) {                
                return true;
            }
        });
        // The numeric password type limits hardware input to digits and masks what is shown.
        SharedDeviceKeyguardViewHost.sEntry.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    @Override
    void notifyScreenOn() {
        super.notifyScreenOn();
        // Each screen-on starts with an empty entry and mOnInput off.
        SharedDeviceKeyguardViewHost.sEntry.setText("");
        mOnInput = false;
        if (mHeading1 != null) {
            mHeading1.setText(R.string.enter_pin);
        }
    }

    @Override
    public void onClick(View v) {
        handleOnNumpadClick(v);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Key down clears the key's highlight and key up sets it. Returning false leaves the event
        // to default handling, which is how a confirm key still produces onClick.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                clearButtonSelection(v);
                break;
            }
            case KeyEvent.ACTION_UP: {
                setButtonSelection(v);
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch down highlights the key and touch up clears it. Returning false lets the view
        // still see the touch and fire onClick.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setButtonSelection(v);
                break;
            }
            case MotionEvent.ACTION_UP: {
                clearButtonSelection(v);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Digits are appended to the entry, OK verifies, and delete removes the last character; for
     * example, "4821" becomes "482". Every branch, including an unrecognised id, then clears all
     * highlights and recomputes mOnInput.
     */
    private void handleOnNumpadClick(View v) {

        String entryText = "";
        switch (v.getId()) {
            case R.id.num0: {
                SharedDeviceKeyguardViewHost.sEntry.append("0");
                break;
            }
            case R.id.num1: {
                SharedDeviceKeyguardViewHost.sEntry.append("1");
                break;
            }
            case R.id.num2: {
                SharedDeviceKeyguardViewHost.sEntry.append("2");
                break;
            }
            case R.id.num3: {
                SharedDeviceKeyguardViewHost.sEntry.append("3");
                break;
            }
            case R.id.num4: {
                SharedDeviceKeyguardViewHost.sEntry.append("4");
                break;
            }
            case R.id.num5: {
                SharedDeviceKeyguardViewHost.sEntry.append("5");
                break;
            }
            case R.id.num6: {
                SharedDeviceKeyguardViewHost.sEntry.append("6");
                break;
            }
            case R.id.num7: {
                SharedDeviceKeyguardViewHost.sEntry.append("7");
                break;
            }
            case R.id.num8: {
                SharedDeviceKeyguardViewHost.sEntry.append("8");
                break;
            }
            case R.id.num9: {
                SharedDeviceKeyguardViewHost.sEntry.append("9");
                break;
            }
            case R.id.numOK: {
                int length = SharedDeviceKeyguardViewHost.sEntry.length();
                // With an empty entry, OK only clears highlights.
                if(length > 0) {
                  mOnInput = false; 
                  verifyPassword();
                }
                break;
            }
            case R.id.btn_pin_delete: {
                entryText = SharedDeviceKeyguardViewHost.sEntry.getText().toString();
                int length = entryText.length();
                // An empty entry is left as it is when delete is pressed.
                if (length >= 1) {
                    SharedDeviceKeyguardViewHost.sEntry.setText(entryText.substring(0, length - 1));
                }
                break;
            }
            default:
                break;
        }

        clearSelectionOnNumpad();
        // Also runs after OK. verifyPassword empties the entry, so mOnInput stays false.
        refreshAttempts();
        
    }

    private void clearSelectionOnNumpad() {
        for (int i = 0; i < 10; i++) {
            mNumKey[i].setBackground(null);
        }

        mNumOK.setBackground(null);
        mLayoutDelete.setBackground(null);
    }

    private void refreshAttempts() {
        // mOnInput is derived from the current text rather than tracked per key. For example,
        // deleting the only digit "7" leaves empty text, so mOnInput becomes false and
        // showAttempts is not called.
        mOnInput = SharedDeviceKeyguardViewHost.sEntry.getText().toString().length() > 0;
        if(mOnInput) {
          mCallback.showAttempts();
        }
    }

    private void clearButtonSelection(View v) {
        if (v.getId() == R.id.btn_pin_delete)
            mLayoutDelete.setBackground(null);
        else
            v.setBackground(null);
    }

    private void setButtonSelection(View v) {
        // Clears first, then paints a translucent color. For the delete key, the surrounding
        // layout is painted rather than the button itself.
        clearButtonSelection(v);
        if (v.getId() == R.id.btn_pin_delete)
            mLayoutDelete.setBackgroundColor(0x50509DAE);
        else
            v.setBackgroundColor(0x50509DAE);
    }

    private IEnterpriseSharedDevicePolicy getSharedDeviceService() {
        // Same lazy lookup as in the pattern view. It stays null, and is retried, while the
        // service isn't registered.
        if (mSharedDeviceTimaService == null)
            mSharedDeviceTimaService = IEnterpriseSharedDevicePolicy.Stub.asInterface(
                    ServiceManager.getService("enterprise_shared_device_policy"));
        return mSharedDeviceTimaService;
    }
  

    /**
     * The order is: TIMA check, then password check, then clearing the entry. A false TIMA status
     * locks the device and returns early, leaving the entry text in place. A RemoteException is
     * only logged, and the password check still runs. Every wrong PIN is reported as a failed
     * attempt, whatever its length.
     */
    private void verifyPassword() {
        try {

            // Check TIMA Status for SD
            if (getSharedDeviceService() != null) {
                try {
                    if (!mSharedDeviceTimaService.checkTIMAStatusSD(0)) {
                        mCallback.lockDevice(1);
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            if (mLockPatternUtils.checkPassword(SharedDeviceKeyguardViewHost.sEntry.getText().toString(), SharedDeviceKeyguardViewHost.getCurrentUser()) ) {
                // Resets the owner user's isEmergencyCall setting to 0 before the view is
                // dismissed.
                Settings.System.putIntForUser(mContext.getContentResolver(), "isEmergencyCall", 0, UserHandle.USER_OWNER);
                mCallback.dismiss(true, 2);
            } else {
                mCallback.reportFailedUnlockAttempt();
                mCallback.dismiss(false, 2);
            }
            SharedDeviceKeyguardViewHost.sEntry.setText("");
        } catch (LockPatternUtils.RequestThrottledException ex) {
            Log.d(TAG, "In VerifyPassword Exception :"+ex);
            mCallback.reportFailedUnlockAttempt();
            mCallback.dismiss(false, 2);
            SharedDeviceKeyguardViewHost.sEntry.setText("");
        }
    }
    
}
