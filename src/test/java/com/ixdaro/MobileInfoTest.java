/*
 * Tests MobileInfo under Robolectric against a resumed GameActivity: the device-info JSON, the
 * signing-certificate profile string, and exit.
 */
package com.ixdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.epicgames.unreal.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class MobileInfoTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void deviceInfoHasEverySection() throws Exception {
        // Only presence is checked for most keys, while sdkVersion and screenWidth are compared by
        // value.
        JSONObject info = new JSONObject(MobileInfo.JT_GetDeviceInfo(activity));
        for (String key : new String[] {"deviceModel", "sdkVersion", "totalRAM", "freeStorage",
                "batteryLevel", "networkConnected", "networkType", "screenWidth", "screenDpi"}) {
            assertTrue(key, info.has(key));
        }
        // Expects SDK level 35 from the test runtime.
        assertEquals("35", info.getString("sdkVersion"));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
    }

    @Test
    public void appProfileIsTheSigningCertificateSha256() throws Exception {
        // With no signing info set, the profile is an empty string.
        assertEquals("", MobileInfo.JT_GetAppProfile(activity));
        // Arbitrary bytes are used, since the profile is a digest of the raw signature bytes.
        Signature certificate = new Signature(new byte[] {0x30, 0x01, (byte) 0xff});
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {certificate});
        // Changes the package info that the shadow package manager returns, so that
        // JT_GetAppProfile sees the signature.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = signingInfo;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray());
        // The expected value is the uppercase hex SHA-256. BigInteger drops leading zero bytes,
        // and %064X pads the result back to 64 characters.
        assertEquals(String.format("%064X", new BigInteger(1, digest)), MobileInfo.JT_GetAppProfile(activity));
    }

    @Test
    public void exitFinishesTheActivity() {
        // Finishing is checked after the looper drains.
        assertTrue(MobileInfo.JT_ExitApp(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // An application context is not an activity, so exit returns false.
        assertFalse(MobileInfo.JT_ExitApp(activity.getApplicationContext()));
    }
}
