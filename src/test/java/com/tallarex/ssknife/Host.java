/*
 * Test helpers that fake what a device provides under Robolectric and drive the app's startup.
 * device() must run before any activity that needs the camera. splashAgreed() skips the consent
 * and permission prompts. waitFor links real background threads to the paused main looper.
 */
package com.tallarex.ssknife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;

import com.tallarex.ssknife.torch.MyApplicatioin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** What a device gives the app: a camera "0" with a flash, mounted storage, a main thread that runs. */
public class Host {

    public static CameraManager device() {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marks this camera as having a flash unit.
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return cameraManager;
    }

    /** The splash as the app opens it once the privacy dialog was agreed and the permissions are held. */
    public static SplashActivity2 splashAgreed() {
        MyApplicatioin.getAppState().setPrivacyAccepted(true);
        // Grants exactly the permission list that the splash test expects to be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SplashActivity2Test.PERMISSIONS);
        return Robolectric.buildActivity(SplashActivity2.class).setup().get();
    }

    /** Runs the main thread until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the paused main looper each
        // round so that work posted by worker threads runs.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the limit passes without the condition holding.
        assertTrue(condition.getAsBoolean());
    }
}
