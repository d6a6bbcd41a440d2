package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        Context context = RuntimeEnvironment.getApplication();
        String id = AndroidID.getDeviceId(context);
        assertTrue(id, id.matches("ZonTen-(MAC|IMEI|SN|RND)-.+"));
        assertEquals(id, AndroidID.getDeviceId(context));
    }

    @Test
    public void identifiersAreCheckedByKind() {
        assertTrue(AndroidID.isRight("0A:1B:2C:3D:4E:5F", 0));
        assertTrue(!AndroidID.isRight("00:00:00:00:00:00", 0));
        assertTrue(AndroidID.isRight("861234567890123", 1));
        assertTrue(!AndroidID.isRight("86123456789012", 1));
        assertTrue(!AndroidID.isRight(null, 3));
    }
}
