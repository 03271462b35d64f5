package com.torrano.activities;

import android.widget.Button;
import android.widget.EditText;

import com.torrano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsWithItsLoginForm() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull((EditText) activity.findViewById(R.id.Login));
        assertNotNull((EditText) activity.findViewById(R.id.Password));
        assertNotNull((Button) activity.findViewById(R.id.LoginButton));
    }
}
