/*
 * Phone-number entry with a button that asks the server to send a check code, and a field for
 * typing that code. A request stores the returned id for getCheckCodeId and turns the button into
 * a 60-second countdown. The button is enabled only when the phone field has at least 11
 * characters and no countdown is running; a non-null mTimer marks a running countdown.
 * setCheckCodeText fills in the code and ends any countdown early.
 */
package com.bravenix.otzhe.component;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Connector;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckCodeView extends RelativeLayout implements View.OnClickListener,
        TextWatcher {

    private static final String TAG = "OTZ-checkcode";

    private EditText mPhoneNumber;
    private Button checkCodeBtn;
    private EditText mCheckCode;

    /**
     * Null until a response carrying "id" arrives; a later request without an id keeps the
     * previous value.
     */
    private String checkcode_id;

    /**
     * Non-null exactly while a countdown runs; onTextChanged reads it to avoid re-enabling the
     * button mid-countdown.
     */
    private CountDownTimer mTimer;

    public CheckCodeView(Context context) {
        super(context);
        init();
    }

    public CheckCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.checkcode_view, this);
        mPhoneNumber = (EditText) findViewById(R.id.phone);
        checkCodeBtn = (Button) findViewById(R.id.get_checkcode);
        mCheckCode = (EditText) findViewById(R.id.checkcode);
        checkCodeBtn.setOnClickListener(this);

        // Every edit of the phone number re-evaluates whether the button may be enabled.
        mPhoneNumber.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.get_checkcode:
            mCheckCode.requestFocus();
            getCheckCode();
            break;

        default:
            break;
        }
    }
    
    public String getPhoneNumber() {
        return mPhoneNumber.getText().toString();
    }
    
    public String getCheckCodeId() {
        return checkcode_id;
    }

    public String getCheckCodeText() {
        return mCheckCode.getText().toString();
    }
    

    private void getCheckCode() {
        String phone = mPhoneNumber.getText().toString();
        // Only the length is checked: "12345" is rejected with a toast, and any entry of 11 or
        // more characters is sent.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(getContext(), R.string.input_phonenumber,
                    1000).show();
        } else {
            LibConnector conn = new Connector(getContext());
            // phone number input
            JSONObject params = new JSONObject();
            try {
                params.put("phone", phone);
            } catch (JSONException e1) {
            }
            // The request is asynchronous; only a JSON result is used, and both the plain-text and
            // the fault callbacks do nothing.
            conn.doGet("/send_checkcode", params,
                    new ResponseCallback() {

                        @Override
                        public void resultHandler(String response) {
                        }

                        @Override
                        public void resultJsonHandler(JSONObject resultJson) {
                            try {
                                // A missing "id" throws JSONException, which is ignored and leaves
                                // checkcode_id unchanged.
                                checkcode_id = resultJson.getString("id");
                            } catch (JSONException e) {
                            }
                        }

                        @Override
                        public void faultHandler(int statusCode) {
                        }
                    }, "json");
            
            
            // Disabled at once, before any response; the countdown starts whether or not the
            // request succeeds.
            checkCodeBtn.setEnabled(false);
            
            // Runs for 60 s with a 1 s tick, and the button shows whole seconds left: 59999 ms
            // remaining shows "59".
            mTimer = new CountDownTimer(60000, 1000) {
                
                @Override
                public void onTick(long millisUntilFinished) {
                    checkCodeBtn.setText(String.valueOf(millisUntilFinished/1000));
                    checkCodeBtn.setEnabled(false);
                }
                
                @Override
                public void onFinish() {
                    checkCodeBtn.setText(R.string.get_checkcode);
                    String phoneNumber = mPhoneNumber.getText().toString();
                    // Re-enables only if the phone number is still long enough; clearing mTimer
                    // lets later edits enable the button.
                    if(phoneNumber.length() >= 11){
                        checkCodeBtn.setEnabled(true);
                    }  
                    mTimer = null;
                }
            };
            mTimer.start();
        }
    }
    
    public void setPhoneNumber(String pn){
        mPhoneNumber.setText(pn);
    }


    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String phoneNumber = mPhoneNumber.getText().toString();
        // Example: with 10 characters the button is disabled; with 11 it is enabled only if no
        // countdown is running.
        if (phoneNumber.length() < 11) {
            checkCodeBtn.setEnabled(false);            
        } else if(mTimer == null){
            checkCodeBtn.setEnabled(true);            
        }
    }

    /**
     * Enables the button regardless of the phone length. CountDownTimer.cancel does not call
     * onFinish, so the label and mTimer are reset here directly.
     */
    public void setCheckCodeText(String checkcode) {
        mCheckCode.setText(checkcode);
        checkCodeBtn.setEnabled(true);
        checkCodeBtn.setText(R.string.get_checkcode);
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

}
