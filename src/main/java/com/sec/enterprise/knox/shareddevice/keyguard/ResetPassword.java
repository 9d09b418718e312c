/*
 * A keyguard security view that asks the current user to re-enter the account password shown on
 * screen and checks it through the "rcp" system service. Submitting through the OK button or the
 * keyboard's enter, done or next action shows a modal progress dialog and passes the text along
 * with a binder callback. The callback posts 1 (match) or 2 (no match) to messagehandler, which
 * hides the progress dialog and then either sets the static saconfirm flag and dismisses the
 * keyguard through the callback given to setKeyguardCallback, or shows an error toast. A checkbox
 * switches the entry between masked and plain text.
 */
package com.sec.enterprise.knox.shareddevice.keyguard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ISAccountCallback;
import android.os.Handler;
import android.os.Message;
import android.os.PersonaManager;
import android.os.RCPManager;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ResetPassword extends SharedDeviceKeyguardSecurityView {

    private EditText et_password = null;
    private CheckBox cb_showPassword = null;
    private TextView tv_account = null;
    private LinearLayout mCheckboxLayout = null;
    private Context mContext = null;
    private PersonaManager mPm = null;
    private ProgressDialog progressDialog = null;
    private SharedDeviceKeyguardSecurityCallback mkeyCallback;
    /**
     * Static, so the value is shared by every instance; onFinishInflate resets it to false, and
     * only a successful password check sets it to true.
     */
    public static boolean saconfirm = false;



    /**
     * This callback can be invoked off the UI thread, so it only posts a message to messagehandler
     * and never touches views itself.
     */
    ISAccountCallback mIsAccountCallback = new ISAccountCallback.Stub() {
        @Override
        public void sAccountCallback(boolean pass) throws RemoteException {
            if (pass){
                messagehandler.sendEmptyMessage(1);
            }else {
                messagehandler.sendEmptyMessage(2);
            }

        }

    };

     /**
      * A no-argument Handler binds to the looper of the thread that builds the view, so the check
      * result is handled on the UI thread.
      */
     private final Handler messagehandler = new Handler(){
         @Override
         public void handleMessage(Message msg){
             // Runs for both outcomes and relies on an earlier message 1 having created
             // progressDialog; the dismissal is posted, so it happens after this switch finishes.
             inprogress.sendEmptyMessage(2);
             switch (msg.what){
                 case 1:
                     saconfirm = true;
                     // mkeyCallback is used here without a null check, so setKeyguardCallback must
                     // have run before any check result arrives.
                     mkeyCallback.dismiss(true, 7);
                     break;
                 case 2:
                     Toast.makeText(mContext, R.string.sa_password_error , Toast.LENGTH_SHORT).show();
                     break;
                 default:
                     break;
             }
         }
    };

    /**
     * Message 1 builds and shows a new non-cancelable dialog and replaces the field with it;
     * message 2 dismisses whichever dialog the field currently holds.
     */
    private final Handler inprogress = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setTitle(null);
                    progressDialog.setMessage(mContext.getString(R.string.In_progress));
                    progressDialog.setCancelable(false);
                    // Outside an Activity the view lives in the keyguard window, so the dialog
                    // needs the keyguard dialog window type to appear above the lock screen.
                    if (!(mContext instanceof Activity))
                        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                    progressDialog.show();

                    break;
                case 2:
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContext = getContext();
        saconfirm = false;

        et_password = (EditText) findViewById(R.id.textFieldVerifyAcountPassword);
        cb_showPassword = (CheckBox)findViewById(R.id.checkboxShowPassword);
        tv_account = (TextView)findViewById(R.id.txt_account);
        mCheckboxLayout = (LinearLayout)findViewById(R.id.checkboxLayout);
        // The "persona" service supplies the account name for the current user id, which is shown
        // above the password field.
        mPm = (PersonaManager)mContext.getSystemService("persona");
        tv_account.setText(mPm.getPersonaSamsungAccount(mContext.getUserId()));


        // Tapping anywhere in the row flips the checkbox, which in turn fires the checked-change
        // listener below.
        mCheckboxLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                cb_showPassword.setChecked(!cb_showPassword.isChecked());

            }
        });

        cb_showPassword.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {

            }
        });

        cb_showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Changing the transformation method resets the cursor, so the selection end is
                // saved here and restored afterwards.
                int selectionEnd = et_password.getSelectionEnd();
                if (isChecked) {
                    et_password.setTransformationMethod(SingleLineTransformationMethod
                            .getInstance());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                et_password.setSelection(selectionEnd);

            }
        });

        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_ok);
        btnNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Unlike the editor action below, this path submits even when the field is empty.
                inprogress.sendEmptyMessage(1);
                RCPManager rcpM = (RCPManager) mContext.getSystemService("rcp");
                if (rcpM != null) {
                    Log.d("ResetPassword","Calling rcpM checkSAccountPassword");
                    rcpM.checkSAccountPassword(et_password.getText().toString(), mIsAccountCallback);
                } else {
                         Log.d("ResetPassword","rcpM is NULL");
                }
            }
        });

        et_password.requestFocus();

        et_password
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    // IME_NULL covers the hardware enter key. The action is consumed (true) even
                    // when the field is empty, but in that case no check is started.
                    if (actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if ( !TextUtils.isEmpty(et_password.getText().toString()) ) {
                            inprogress.sendEmptyMessage(1);
                            RCPManager rcpM = (RCPManager) mContext.getSystemService("rcp");
                            if (rcpM != null) {
                                Log.d("ResetPassword","Calling rcpM checkSAccountPassword(1)");
                                rcpM.checkSAccountPassword(et_password.getText().toString(), mIsAccountCallback);
                            } else {
                                Log.d("ResetPassword","rcpM is NULL(1)");
                            }
                        }
                        return true;
                    }
                    return false;
                }
        });

        et_password.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,
                    int arg2, int arg3) {
            }

            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                    int arg3) {
                // Every edit reports user activity through the callback; edits are not reported
                // until setKeyguardCallback has supplied one.
                if (mkeyCallback != null ) {
                    mkeyCallback.userActivity(0L);
                }
            }
        });

        // Returning true consumes the long press, so the default text selection and copy or paste
        // menu never opens.
        et_password.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        et_password.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    }

    public ResetPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResetPassword(Context context) {
        super(context);
    }

    /**
     * Stores the callback that messagehandler uses to dismiss the keyguard and that text edits use
     * to report user activity.
     */
    @Override
    public void setKeyguardCallback(SharedDeviceKeyguardSecurityCallback callback) {
        mkeyCallback = callback;
    }


}
