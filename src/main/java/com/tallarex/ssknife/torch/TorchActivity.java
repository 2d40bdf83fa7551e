/*
 * Turns the camera flash on and off as a torch, choosing the path by API level once in onCreate.
 * From Android M it keeps a CameraManager with camera id "0" and calls setTorchMode. Below M it
 * opens the legacy Camera with a running preview and changes the flash mode through setTorch. In
 * both paths torchOn records whether the light is on, and it decides both the next request and the
 * switch button background. onDestroy undoes whichever setup ran.
 */
package com.tallarex.ssknife.torch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

@SuppressLint("ShowToast")
public class TorchActivity extends Activity {
    Camera camera;
    public Button switchButton;
    public Button homeButton;
    public Button aboutButton;
    boolean torchOn;
    private CameraManager cameraManager;
    String cameraId;

    /**
     * Read once when the camera opens and reused for every flash change, so only the flash mode
     * differs between calls.
     */
    private Camera.Parameters cameraParams;

    @SuppressWarnings("deprecation")
    private void openLegacyCamera() {
        try {
            camera = Camera.open();
            cameraParams = camera.getParameters();
            // A throwaway SurfaceTexture gives the preview a target, so startPreview can run
            // without a visible view.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (Exception e) {
            // If opening fails, camera stays null and setTorch later only shows the toast2
            // message.
            e.printStackTrace();
        }
    }

    private void initCameraManager() {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        cameraId = "0";
    }


    /**
     * status is the current light state, not the one wanted: false switches the flash to torch
     * mode and sets torchOn, and true switches it off. For example, with torchOn false a click
     * calls setTorch(false), which lights the flash; the next click calls setTorch(true), which
     * turns it off.
     */
    public void setTorch(boolean status) {
        if (!status) {
            if (camera == null) {
                ToastUtil.show(this, getString(R.string.toast2), Toast.LENGTH_LONG);
                return;
            } else {
                this.switchButton.setBackgroundResource(R.drawable.light_s);
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
                torchOn = true;

            }

        } else {

            switchButton.setBackgroundResource(R.drawable.light_n);
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);

            torchOn = false;
        }
    }


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_torch);

        switchButton = findViewById(R.id.lightswich);
        homeButton = findViewById(R.id.lighthome);
        aboutButton = findViewById(R.id.lightabout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //初始化相机管理服务
            initCameraManager();
        } else {
            //相机初始化
            openLegacyCamera();
        }

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cameraId != null) {
                        try {
                            // Asks for the opposite of torchOn. The flag and the background flip
                            // only if this call does not throw, so a CameraAccessException leaves
                            // both unchanged.
                            cameraManager.setTorchMode(cameraId, !torchOn);
                            if (!torchOn) {
                                switchButton.setBackgroundResource(R.drawable.light_s);
                                torchOn = true;
                            } else {
                                switchButton.setBackgroundResource(R.drawable.light_n);
                                torchOn = false;
                            }
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtil.show(TorchActivity.this, getString(R.string.toast2), Toast.LENGTH_LONG);
                    }
                } else {
                    setTorch(torchOn);
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TorchActivity.this, HomePage.class);
                startActivity(intent);
                // This screen finishes after opening HomePage, while the about button below keeps
                // it on the back stack.
                finish();
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TorchActivity.this, TallarexAbout.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Clears the preview callback and stops the preview before release, then nulls the field
        // so the camera is not released twice.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }


        if (cameraManager != null) {
            try {
                // Turns the torch off on the way out; the manager reference is dropped only when
                // this call succeeds.
                cameraManager.setTorchMode(cameraId, false);
                cameraManager = null;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        com.b.a.b.a(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.b.a.b.b(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
