package com.bravenix.applib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One per process. The device id is generated once and kept; username and password are those of
 * the last successful login, register or password reset. All live in the "user" preferences.
 */
public class UserManager {
	/**
	 * Later calls ignore their context and return the first instance.
	 */
	private static UserManager instance;
	private SharedPreferences sp;

	private UserManager(Context context) {
		sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		// Written only when missing, so the id stays the same across launches. commit writes
		// before the constructor returns.
		if (sp.getString("did", null) == null)
			sp.edit().putString("did", UUID.randomUUID().toString()).commit();
	}

	public static synchronized UserManager getInstance(Context context) {
		if (instance == null)
			instance = new UserManager(context.getApplicationContext());
		return instance;
	}

	public String getDeviceid() {
		return sp.getString("did", null);
	}

	/**
	 * Null until someone has logged in.
	 */
	public String getUsername() {
		return sp.getString("username", null);
	}

	public void setUsername(String username) {
		// A null username removes the key, and getUsername then answers null again.
		sp.edit().putString("username", username).commit();
	}

	public String getPassword() {
		return sp.getString("password", null);
	}

	public void setPassword(String password) {
		sp.edit().putString("password", password).commit();
	}
}
