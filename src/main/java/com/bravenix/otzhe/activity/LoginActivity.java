/*
 * Phone-and-password login screen. Fields are prefilled from UserManager, and the login button
 * stays enabled only while the password has at least 6 characters. login() checks both fields and
 * posts them as JSON to "/login". On status "ok" it stores the credentials, sends a PushMsg and
 * closes. Other statuses, malformed replies and network errors each show their own toast.
 */
package com.bravenix.otzhe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.http.Connector;
import com.bravenix.otzhe.http.PushMsg;
import com.bravenix.otzhe.listener.GoBackClickLisnter;
import com.bravenix.otzhe.model.ActionBarConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends OtzheActivity implements
        View.OnClickListener, TextWatcher {

    private EditText phoneNumber, passWord;
    private Button loginBtn;
    private static final String TAG = "OTZ-login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        ActionBarConfig config = new ActionBarConfig();
        config.setTitle(getString(R.string.login));
        config.setMine(true);
        ActionBarController mBar = new ActionBarController(this, getSupportActionBar(), config);
        mBar.showForgetPw(true);
        mBar.setOnClickBackListener(new GoBackClickLisnter(this));

        UserManager um = UserManager.getInstance(this);
        phoneNumber = (EditText) findViewById(R.id.phone);
        // Prefills the last saved credentials, which are written on a successful login below.
        phoneNumber.setText(um.getUsername());
        passWord = (EditText) findViewById(R.id.password);
        passWord.setText(um.getPassword());

        // Both fields share this watcher, so any edit re-evaluates the button.
        phoneNumber.addTextChangedListener(this);
        passWord.addTextChangedListener(this);

        loginBtn = (Button) findViewById(R.id.login);
        loginBtn.setOnClickListener(this);
        findViewById(R.id.register_link_text).setOnClickListener(this);
        // Run once at start so a prefilled password of 6 or more characters enables the button
        // right away.
        check_btn_status();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.register_link_text:
                Intent intent = new Intent(v.getContext(), RegisterActivity.class);
                startActivity(intent);
                // Finishing here means backing out of registration does not return to this screen.
                finish();
                break;
            default:
                return;
        }
    }

    private void login() {
        LibConnector conn = new Connector(this);
        JSONObject params = new JSONObject();
        final String username = phoneNumber.getText().toString();
        final String password = passWord.getText().toString();
        
        // Rejects usernames shorter than 11 characters. For example, "1380013800" (10 characters)
        // is rejected, while an 11-character phone number passes.
        if(TextUtils.isEmpty(username) || username.length()<11){
            Toast.makeText(this, R.string.input_phonenumber, 1000).show();
            return;
        }
        
        // The same 6-character minimum as check_btn_status, so a passing button state also passes
        // this check.
        if(TextUtils.isEmpty(password) || password.length()<6){
            Toast.makeText(this, R.string.input_password, 1000).show();
            return;
        }
        
        // put with non-null string keys and values does not fail, so the empty catch is never
        // reached in practice.
        try {
            params.put("username", username);
            params.put("password", password);
        } catch (JSONException e) {
        }
        conn.doPost("/login", params, new ResponseCallback() {

            @Override
            public void resultHandler(String conent) {
            }

            @Override
            public void resultJsonHandler(JSONObject json) {
                OtzLog.i(TAG, json.toString());
                try {
                    // A reply without a "status" key throws JSONException and shows the
                    // server-failure toast; any status other than "ok" shows the login-failed
                    // toast.
                    if (json.getString("status").equals("ok")) {
                        
                        Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.login_success), 1000).show();
                        
                        // Credentials are saved only after the server accepts them, which is what
                        // the next visit's prefill relies on.
                        UserManager um = UserManager.getInstance(getBaseContext());
                        um.setUsername(username);
                        um.setPassword(password);
                        PushMsg.getInstance(getBaseContext()).send();
                        LoginActivity.this.finish();
                    } else {
                        Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.login_fail), 1000).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getBaseContext(), R.string.server_fail, 1000).show();
                }
            }

            @Override
            public void faultHandler(int errorCode) {
                // Any transport failure gets the same network-error toast, whatever errorCode is.
                Toast.makeText(getBaseContext(), R.string.network_error, 1000).show();
            }
        }, "json");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {

        check_btn_status();
    }
    
    /**
     * Only the password length is checked here, so a short phone number still leaves the button
     * enabled. login() catches that case. For example, "12345" disables the button and "123456"
     * enables it.
     */
    private void check_btn_status(){
    	String password = passWord.getText().toString();
        if (!TextUtils.isEmpty(password) && password.length() >= 6) {
        	loginBtn.setEnabled(true);
        } else {
        	loginBtn.setEnabled(false);
        }
    }
}
