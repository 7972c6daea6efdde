/*
 * Shows the camera preview on a full-window surface and decodes QR codes one frame at a time until
 * one reads, then finishes with its text. The camera opens only in startPreview, which onResume,
 * surfaceCreated and a granted permission result each call. It goes ahead only once a surface
 * exists, permission is held and no camera is open, so whichever of those events comes last opens
 * it; onPause and surfaceDestroyed close it.
 */
package com.welbefen.smarthome.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview and returns its text as "idScan" with result code 2.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
  public static final int RESULT_SCAN = 2;
  private static final int REQUEST_CAMERA = 1;

  private CameraManager cameraManager;
  private SurfaceHolder surfaceHolder;
  private final QRCodeReader reader = new QRCodeReader();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SurfaceView surfaceView = new SurfaceView(this);
    setContentView(surfaceView);
    surfaceView.getHolder().addCallback(this);
    cameraManager = new CameraManager(this);
    // While the request is pending, startPreview returns early. A refusal or an empty result then
    // finishes the activity.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CAMERA) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startPreview();
      } else {
        finish();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    startPreview();
  }

  @Override
  protected void onPause() {
    cameraManager.close();
    super.onPause();
  }

  private void startPreview() {
    if (surfaceHolder == null || cameraManager.getCamera() != null
        || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    try {
      cameraManager.open();
      Camera camera = cameraManager.getCamera();
      camera.setPreviewDisplay(surfaceHolder);
      camera.startPreview();
      // A one-shot callback delivers a single frame, and onPreviewFrame re-arms it after each
      // failed decode.
      camera.setOneShotPreviewCallback(this);
    } catch (IOException | RuntimeException e) {
      cameraManager.close();
      finish();
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    // Only the first width*height bytes, the luminance plane, are read, and the crop covers the
    // whole frame.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
        0, 0, size.width, size.height, false);
    try {
      Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
      setResult(RESULT_SCAN, new Intent().putExtra("idScan", result.getText()));
      finish();
    } catch (ReaderException e) {
      camera.setOneShotPreviewCallback(this);
    } finally {
      // reset clears the reader after every frame, whether or not it decoded.
      reader.reset();
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceHolder = holder;
    startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceHolder = null;
    cameraManager.close();
  }
}
