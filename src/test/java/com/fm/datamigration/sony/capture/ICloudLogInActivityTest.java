package com.fm.datamigration.sony.capture;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fm.datamigration.sony.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICloudLogInActivityTest {

    /** The sign-in button comes on once both fields are filled, whichever is typed last. */
    @Test
    public void signInTurnsOnWhenTheAppleIdIsTypedLast() {
        ICloudLogInActivity login = Robolectric.buildActivity(ICloudLogInActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.appleId_pwd_edit)).setText("pw");
        ((EditText) login.findViewById(R.id.appleId_name_edit)).setText("ann@example.com");
        assertTrue(login.findViewById(R.id.appleId_login_btn).isEnabled());
    }
}
