/*
 * Login screen: takes a user ID and password, checks connectivity and runs AuthorizeTask, which
 * reports back through authorizeRequestComplete. On HTTP 200 with success, the credentials and
 * remember flag are stored, MainActivity is started and this activity finishes; any other outcome
 * shows an alert. A phone link asks for confirmation, then for CALL_PHONE permission, and dials
 * either at once or later from onRequestPermissionsResult. When opened with an account-status
 * extra other than 1, as MainActivity.logout can send, the passed message is shown straight away.
 */
package com.torrano.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torrano.App;
import com.torrano.Constants;
import com.torrano.R;
import com.torrano.managers.PreferencesManager;
import com.torrano.tasks.AuthorizeTask;
import com.torrano.utilities.AppSettingsHelper;
import com.torrano.utilities.PermissionsHelper;
import com.torrano.utilities.SoftKeyboardHelper;

public class LoginActivity extends AppCompatActivity implements AppSettingsHelper.AuthorizeRequestCompleteListener {

    /**
     * Indeterminate progress shown while AuthorizeTask runs and dismissed at the start of
     * authorizeRequestComplete.
     */
    private ProgressDialog dialog;
    private TextView phone;
    TextView labelVersion;
    boolean isGetSeed;
    EditText txtUserId;
    EditText txtPassword;
    CheckBox rememberBox;

    /**
     * Holds the call confirmation dialog so that later callbacks (rationale ignored, permission
     * denied) can cancel it outside the click handler.
     */
    private DialogInterface callDialog;

    /**
     * Ties the CALL_PHONE request to its branch in onRequestPermissionsResult.
     */
    private static final int ACTION_CALL_REQUEST_CODE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.dialog_progress_loading));

        setContentView(R.layout.activity_login);

        labelVersion = (TextView) findViewById(R.id.labelVersion);
        labelVersion.setText(R.string.app_version);

        txtUserId = (EditText) findViewById(R.id.Login);
        txtPassword = (EditText) findViewById(R.id.Password);

        rememberBox = (CheckBox)findViewById(R.id.RememberLoginBox);

        // Fields are prefilled only when the remember flag is set, but the listener below writes
        // the flag on every toggle, before any login succeeds.
        if(PreferencesManager.getInstance().isRememberMy()) {
            txtUserId.setText(PreferencesManager.getInstance().getUserId());
            txtPassword.setText(PreferencesManager.getInstance().getPassword());
        }
        rememberBox.setChecked(PreferencesManager.getInstance().isRememberMy());
        rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().setRememberMy(isChecked);
            }
        });

        View layout = findViewById(R.id.layout);
        // Tapping the background hides the keyboard whichever of the two fields has focus.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtUserId.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
            }
        });

        phone = (TextView) findViewById(R.id.phone);
        phone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle("Would You Like To Call Example Tracking")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stored before the permission check because the rationale and
                                // result callbacks fire later and need this dialog.
                                callDialog = dialog;
                                try {
                                    // A true result means the permission is already held, so the
                                    // call is made now; otherwise the outcome of the request
                                    // arrives in onRequestPermissionsResult.
                                    if (PermissionsHelper.checkPermission(LoginActivity.this,
                                            Manifest.permission.CALL_PHONE, ACTION_CALL_REQUEST_CODE,
                                            getString(R.string.call_phone_explanation), new PermissionsHelper.permissionsListener() {
                                                @Override
                                                public void onRequestPermissionRationaleIgnored() {
                                                    callDialog.cancel();
                                                }
                                            })) {
                                        makeCall();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        Button btnLogin = (Button) findViewById(R.id.LoginButton);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isGetSeed = false;
                String login = txtUserId.getText().toString();
                String password = txtPassword.getText().toString();
                // Empty fields are reported before connectivity is checked, so the input error
                // takes priority over a network error.
                if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
                    showAlert(getString(R.string.error_empty_login_fields));
                } else {
                    if (!AppSettingsHelper.isConected())
                        showAlert(getString(R.string.error_internet_connection));
                    else {
                        showDialog(true);
                        AuthorizeTask authorizeTask = new AuthorizeTask(LoginActivity.this);
                        // AuthorizeTask takes four string arguments here: login, password and two
                        // empty strings.
                        authorizeTask.execute(login, password, "", "");
                    }
                }
            }
        });

        txtPassword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                boolean result = false;
                // Enter only hides the keyboard; returning true consumes the key so it has no
                // other effect on the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    SoftKeyboardHelper.HideSoftKeyboard(LoginActivity.this, txtPassword);
                    result = true;
                }
                return result;
            }
        });

        txtUserId.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    SoftKeyboardHelper.HideSoftKeyboard(LoginActivity.this, txtUserId);
                    result = true;
                }
                return result;
            }
        });

        Intent intent = getIntent();
        // The default of 1 means a launch without the extra shows nothing. The no-argument
        // MainActivity.logout also passes 1, so only logout(int, String) with another status shows
        // the message.
        if (intent != null && intent.getIntExtra(Constants.ACCOUNT_STATUS, 1) != 1) {
            showAlert(intent.getStringExtra(Constants.MESSAGE));
        }
    }

    /**
     * ACTION_CALL dials directly without a dialer confirmation, which is why it runs only once
     * CALL_PHONE is held.
     */
    private void makeCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:5555550100"));
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_CALL_REQUEST_CODE:
                // An empty grantResults array is treated the same as a denial, and the
                // confirmation dialog is cancelled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall();
                } else {
                    if (callDialog != null) {
                        callDialog.cancel();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void showAlert(String message) {
        // Skips the alert when the activity is already finishing, for example when the task result
        // arrives after the screen is left.
        if (!isFinishing()) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.dialog_button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishing after starting MainActivity takes the login screen off the back stack, so Back
     * from the main screen does not return here.
     */
    public synchronized  void finishLogin() {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    private void showDialog(boolean isVisible) {
        if (dialog != null) {
            if (!isVisible) {
                // Dismisses only a dialog that is showing; show is called without that check.
                if (dialog.isShowing())
                    dialog.dismiss();
            } else {
                dialog.show();
            }
        }
    }

    /**
     * Any response code other than 200 is reported as a connection error, whatever success holds.
     * A 200 with success false shows the server message, replacing "Not authorized" with the
     * localised wrong-credentials text.
     */
    public synchronized  void authorizeRequestComplete(int responseCode, boolean success, String message) {
        showDialog(false);
        if (responseCode == 200) {
            if (success) {
                Log.i("LoginActivity", "authorizeRequestComplete");
                PreferencesManager pref = PreferencesManager.getInstance();
                // The credentials are read from the fields when the result arrives and are saved
                // on every success, even with remember unchecked; the remember flag only decides
                // whether onCreate prefills them.
                pref.setUserId(txtUserId.getText().toString());
                pref.setPassword(txtPassword.getText().toString());
                pref.setRememberMy(rememberBox.isChecked());
                finishLogin();
            } else {
                if (message.equals("Not authorized"))
                    message = App.getContext().getString(R.string.error_incorect_uname_or_key);
                Log.e("LoginActivity", message);
                showAlert(message);
            }
        } else {
            showAlert(getString(R.string.error_internet_connection));
        }
    }
}
