/*
 * Checks that AndroidID.getDeviceId builds a tagged ID from the IMEI and returns the same ID on a
 * second call. Also checks isRight, which validates an identifier by kind.
 */
package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidIDTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void deviceIdIsTaggedAndStable() {
        Application context = RuntimeEnvironment.getApplication();
        // the host's wifi reports the placeholder MAC 02:00:00:00:00:00, so the IMEI is used
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        String id = AndroidID.getDeviceId(context);
        assertEquals("ZonTen-IMEI-861234567890123", id);
        // A second call must return the identical ID.
        assertEquals(id, AndroidID.getDeviceId(context));
    }

    @Test
    public void identifiersAreCheckedByKind() {
        // Kind 0 is a MAC address: a normal address passes, while the all-zero address and the
        // placeholder 02:00:00:00:00:00 fail.
        assertTrue(AndroidID.isRight("0A:1B:2C:3D:4E:5F", 0));
        assertTrue(!AndroidID.isRight("00:00:00:00:00:00", 0));
        assertTrue(!AndroidID.isRight("02:00:00:00:00:00", 0));
        // Kind 1: the 15-digit IMEI passes and the 14-digit one fails.
        assertTrue(AndroidID.isRight("861234567890123", 1));
        assertTrue(!AndroidID.isRight("86123456789012", 1));
        // A null identifier fails.
        assertTrue(!AndroidID.isRight(null, 3));
    }
}
