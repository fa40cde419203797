/*
 * Registration screen: the phone number and check code come from a CheckCodeView, the password
 * from an EditText, and a rules checkbox must be ticked. An SMS receiver built around the
 * CheckCodeView listens only between onStart and onStop. On submit the fields are checked locally
 * and then posted to /register. The reply's status decides whether the credentials are stored and
 * the screen closes, or an error toast is shown.
 */
package com.bravenix.otzhe.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.Utils;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.component.CheckCodeView;
import com.bravenix.otzhe.http.Connector;
import com.bravenix.otzhe.listener.GoBackClickLisnter;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.receiver.SmsValidateReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends OtzheActivity implements View.OnClickListener,
		TextWatcher, CompoundButton.OnCheckedChangeListener {
	private Button mRegisterBtn;
	private EditText mPassword;
	private CheckCodeView mCheckCodeView;
	private SmsValidateReceiver mReceiver;
	private CheckBox mCheckBox;

	@Override
	public void onStart() {
		super.onStart();
		// mReceiver is created in onCreate, which runs before onStart; each registration here is
		// paired with the unregister in onStop.
		registerReceiver(mReceiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mCheckCodeView = (CheckCodeView) findViewById(R.id.checkcode_view);
		// The receiver is given the check code view, and it must exist before onStart registers
		// it.
		mReceiver = new SmsValidateReceiver(mCheckCodeView);

		ActionBarConfig config = new ActionBarConfig();
		config.setTitle(getString(R.string.register));
		config.setMine(true);
		ActionBarController mBar = new ActionBarController(this,
				getSupportActionBar(), config);
		mBar.setOnClickBackListener(new GoBackClickLisnter(this));
		mBar.showForgetPw(false);
		// Pre-fills the phone number only when Utils.get_phone_number returns a value; on null the
		// field stays as laid out.
		String pn = Utils.get_phone_number(this);
		if (pn != null) {
			mCheckCodeView.setPhoneNumber(pn);
		}
		mRegisterBtn = (Button) findViewById(R.id.register);
		mRegisterBtn.setOnClickListener(this);
		mPassword = (EditText) findViewById(R.id.password);
		mPassword.addTextChangedListener(this);
		findViewById(R.id.app_user_rule).setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(R.id.agree_rule);
		mCheckBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.register:
			// The checkbox is checked again here even though it also drives the button's enabled
			// state.
			if (mCheckBox.isChecked()) {
				doRegister();
			} else {
				Toast.makeText(
						RegisterActivity.this,
						getResources().getString(R.string.pls_agree),
						1000).show();
			}
			break;
		
		case R.id.app_user_rule:
			Intent intent = new Intent();
			intent.putExtra("title", getString(R.string.about_rule));
			intent.putExtra("taoke_link", ServerConfigPrefrence.getAboutUrl());
			intent.setClass(this, TaokeActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Validates in order: phone (at least 11 characters), check code (at least 6) and password (at
	 * least 6), toasting only the first failure. For example, a 10-digit number stops at the phone
	 * check whatever the other fields hold. The request is sent only when all three pass.
	 */
	private void doRegister() {
		final String username = mCheckCodeView.getPhoneNumber();
		final String password = mPassword.getText().toString();
		final String checkcode = mCheckCodeView.getCheckCodeText();
		if (TextUtils.isEmpty(username) || username.length() < 11) {
			Toast.makeText(this, R.string.input_phonenumber, 1000)
					.show();
		} else if (TextUtils.isEmpty(checkcode) || checkcode.length() < 6) {
			Toast.makeText(this, R.string.input_validate_code,
					1000).show();
		} else if (TextUtils.isEmpty(password) || password.length() < 6) {
			Toast.makeText(this, R.string.input_password, 1000)
					.show();
		} else {
			LibConnector conn = new Connector(this);
			JSONObject params = new JSONObject();
			try {
				params.put("username", username);
				params.put("password", password);
				params.put("checkcode", checkcode);
				params.put("checkcode_id", mCheckCodeView.getCheckCodeId());
			} catch (JSONException e) {
			}
			// Status "ok" shows success, saves the username and password in UserManager and closes
			// the screen. "check_code_error" and any other status only show a toast. A reply
			// without status reaches the JSONException toast, and a transport failure with any
			// code shows the network error.
			conn.doPost("/register", params, new ResponseCallback() {
				public void resultHandler(String content) {

				}

				public void resultJsonHandler(JSONObject json) {
					try {
						String status = json.getString("status");
						if (status.equals("ok")) {
							Toast.makeText(
									getBaseContext(),
									getBaseContext().getResources().getString(
											R.string.register_success),
									1000).show();
							UserManager um = UserManager
									.getInstance(getBaseContext());
							um.setUsername(username);
							um.setPassword(password);
							finish();
						} else if (status.equals("check_code_error")) {
							Toast.makeText(
									getBaseContext(),
									getBaseContext().getResources().getString(
											R.string.check_code_fail),
									1000).show();
						} else {
							Toast.makeText(
									getBaseContext(),
									getBaseContext().getResources().getString(
											R.string.register_fail),
									1000).show();
						}
					} catch (JSONException e) {
						Toast.makeText(getBaseContext(), R.string.server_fail,
								1000).show();
					}
				}

				public void faultHandler(int code) {
					Toast.makeText(getBaseContext(), R.string.network_error,
							1000).show();
				}

			}, "json");
		}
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
		check_btn_status();
	}

	/**
	 * Enables the button only for a password of 6 or more characters. This and onCheckedChanged
	 * each overwrite the enabled state, so the last event wins: ticking the box after typing 3
	 * characters enables the button, and doRegister still rejects the short password.
	 */
	private void check_btn_status() {
		String password = mPassword.getText().toString();
		if (TextUtils.isEmpty(password) || password.length() < 6) {
			mRegisterBtn.setEnabled(false);
		} else {
			mRegisterBtn.setEnabled(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mRegisterBtn.setEnabled(isChecked);
	}

}
