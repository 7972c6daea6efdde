/*
 * Works out the preview size in initFromCameraParameters and applies it, along with focus mode and
 * a 90-degree display turn, in setDesiredCameraParameters. The first must run before the second
 * for the chosen size to be set.
 */
package com.welbefen.smarthome.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Picks the preview size closest to the screen's shape and applies it to the camera.
 */
final class CameraConfigurationManager {

  private final Context context;
  private Point screenResolution;
  private Point cameraResolution;

  CameraConfigurationManager(Context context) {
    this.context = context;
  }

  void initFromCameraParameters(Camera camera) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    // Preview sizes are listed in landscape.
    int longSide = Math.max(screenResolution.x, screenResolution.y);
    int shortSide = Math.min(screenResolution.x, screenResolution.y);
    Camera.Parameters parameters = camera.getParameters();
    Camera.Size current = parameters.getPreviewSize();
    // The camera's current size is the fallback when no supported sizes are listed.
    cameraResolution = current == null ? null : new Point(current.width, current.height);
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    if (sizes != null) {
      int bestDiff = Integer.MAX_VALUE;
      for (Camera.Size size : sizes) {
        // The score adds the differences on both sides. On a 1080x1920 screen, 1920x1080 scores 0
        // and 1280x720 scores 640+360=1000; the strict < keeps the earlier size on a tie.
        int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
        if (diff < bestDiff) {
          bestDiff = diff;
          cameraResolution = new Point(size.width, size.height);
        }
      }
    }
  }

  /**
   * In safe mode only the preview size is set.
   */
  void setDesiredCameraParameters(Camera camera, boolean safeMode) {
    Camera.Parameters parameters = camera.getParameters();
    // If no size was found, the camera keeps its own preview size.
    if (cameraResolution != null) {
      parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
    }
    if (!safeMode) {
      List<String> focusModes = parameters.getSupportedFocusModes();
      if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
    }
    camera.setParameters(parameters);
    // The turn is fixed at 90 degrees, whatever the device's rotation.
    camera.setDisplayOrientation(90);
  }

  Point getScreenResolution() {
    return screenResolution;
  }
}
