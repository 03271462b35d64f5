/*
 * Persists app settings and login details as key-value pairs in the private preferences file
 * "Listomatic", reopened through the App context on each access. One lazily created instance is
 * shared through getInstance. Values come mostly in getter and setter pairs. Setters commit
 * synchronously. Some getters read storage on every call, while others read it once into a field
 * and reuse that field afterwards. Each getter supplies its own default when the key is absent.
 */
package com.torrano.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrano.App;

public class PreferencesManager {

	private static PreferencesManager instance;

	private static final String IS_HYBRID_VIEW = "IsHybridView";
	/**
	 * Last value read by isHybridView, starting as true; it is returned unchanged when no
	 * preferences object is obtained.
	 */
	private boolean isHybridView = true;

	private PreferencesManager() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PreferencesManager getInstance() {
		if (instance == null) {
			instance = new PreferencesManager();
		}
		return instance;
	}

	/**
	 * Reads storage on every call, so a value written elsewhere is seen; an absent key yields
	 * true.
	 */
	public boolean isHybridView() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			isHybridView = sharedPreferences.getBoolean(IS_HYBRID_VIEW, true);
		}
		return isHybridView;
	}

	public void setHybridView(boolean isHybridView) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(IS_HYBRID_VIEW, isHybridView);
			// commit writes synchronously; its boolean success result is ignored here and in every
			// setter below.
			editor.commit();
		}
	}

	// User Name
	private static final String USER_NAME = "UserName";

	public String getUserName() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			// An absent key gives an empty string, never null.
			return sharedPreferences.getString(USER_NAME, "");
		}
		return "";
	}

	public void setUserName(String userName) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(USER_NAME, userName);
			editor.commit();
		}
	}

	// Is Remember Me

	private static final String IS_REMEMBER_MY = "IsRememberMy";

	public boolean isRememberMy() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			// An absent key gives false.
			return sharedPreferences.getBoolean(IS_REMEMBER_MY, false);
		}
		return false;
	}

	public void setRememberMy(boolean rememberMy) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(IS_REMEMBER_MY, rememberMy);
			editor.commit();
		}
	}

	// UserId
	private static final String USER_ID = "UserId";
	/**
	 * Cache for getUserId; once it is filled, later reads skip storage, so only setUserId changes
	 * what is returned.
	 */
	private String userId;

	public String getUserId() {
		if (userId == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// When nothing is stored, the literal "UserId" is returned and cached, not null or
				// an empty string.
				userId = sharedPreferences.getString(USER_ID, "UserId");
			}
		}
		return userId;
	}

	public void setUserId(String userId1) {
		// The cache is updated before storage, so the next getUserId returns this value without
		// rereading.
		userId = userId1;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(USER_ID, userId1);
			editor.commit();
		}
	}

	// Speed
	private static final String SPEED = "Speed";
	/**
	 * Cache for getSpeed, filled on the first read or by setSpeed.
	 */
	private String checkSpeed;

	public void setSpeed(String checkSpeed1) {
		checkSpeed = checkSpeed1;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(SPEED, checkSpeed);
			editor.commit();
		}
	}

	public String getSpeed() {
		if (checkSpeed == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// The default when the key is absent is the literal "Speed".
				checkSpeed = sharedPreferences.getString(SPEED, "Speed");
			}
		}
		return checkSpeed;
	}

	//Password
	private static final String PASSWORD = "Password";
	private String password;

	public String getPassword() {
		if (password == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// The default when the key is absent is the literal "Password"; the value stays in
				// memory after the first read.
				password = sharedPreferences.getString(PASSWORD, "Password");
			}
		}
		return password;
	}

	public void setPassword(String password1) {
		password = password1;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PASSWORD, password1);
			editor.commit();
		}
	}

	//ActivationKey
	private static final String ACTIVATION_KEY = "ActivationKey";
	private String activationKey;

	public String getActivationKey() {
		if (activationKey == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// The default when the key is absent is the literal "ActivationKey".
				activationKey = sharedPreferences.getString(ACTIVATION_KEY, "ActivationKey");
			}
		}
		return activationKey;
	}

	public void setActivationKey(String activation) {
		activationKey = activation;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(ACTIVATION_KEY, activation);
			editor.commit();
		}
	}

	private SharedPreferences getPreferences() {
		// Every accessor reopens this named file in private mode through App.getContext(), so that
		// context must be available before any call.
		return App.getContext().getSharedPreferences("Listomatic",	Context.MODE_PRIVATE);
	}

	// AuthCookie
	private static final String AUTH_COOKIE = "AuthCookie";

	/**
	 * Refreshed by each getAuthCookie call and cleared by clearAuthCookie; setAuthCookie writes
	 * only to storage.
	 */
	private String authCookie;

	public void setAuthCookie(String authCookie) {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(AUTH_COOKIE, authCookie);
			editor.commit();
		}
	}

	public String getAuthCookie() {
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			// An absent key yields null, unlike the string getters above, which return non-null
			// defaults.
			authCookie = sharedPreferences.getString(AUTH_COOKIE, null);
			return authCookie;
		}
		return null;
	}

	public void clearAuthCookie() {
		authCookie = null;
		// Removes the key, so a later getAuthCookie returns null.
		getPreferences().edit().remove(AUTH_COOKIE).commit();
	}
	
	// Request Timeout
	private static final String REQUEST_TIMEOUT = "RequestTimeout";
	private String requestTimeout;

	public void setRequestTimeout(String  requestTime) {
		requestTimeout = requestTime;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(REQUEST_TIMEOUT, requestTimeout);
			editor.commit();
		}
	}

	public String getRequestTimeout() {
		if (requestTimeout == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// Stored as a string with a default of "30" when absent; callers parse it
				// themselves.
				requestTimeout = sharedPreferences.getString(REQUEST_TIMEOUT, "30");
			}
		}
		return requestTimeout;
	}
	
	
	// Request period
	private static final String REQUEST_PERIOD = "RequestPeriod";
	private String requestPeriod;
	
	public void setRequestPeriod(String  requestTime) {
		requestPeriod = requestTime;
		SharedPreferences sharedPreferences = getPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(REQUEST_PERIOD, requestPeriod);
			editor.commit();
		}
	}
	
	public String getRequestPeriod() {
		if (requestPeriod == null) {
			SharedPreferences sharedPreferences = getPreferences();
			if (sharedPreferences != null) {
				// The default is "10" when absent, and the value is cached the same way as the
				// timeout.
				requestPeriod = sharedPreferences.getString(REQUEST_PERIOD, "10");
			}
		}
		return requestPeriod;
	}
}
