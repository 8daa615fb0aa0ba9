/*
 * One shared instance keeps the opened camera and the chosen facing. Callers open it with
 * getCamera and must call releaseCamera before a camera of a different facing can be opened. A new
 * type takes effect only after releaseCamera, because getCamera keeps returning the camera already
 * open.
 */
package com.lorvenia.pencilcamerahd.core;

import android.hardware.Camera;

/**
 * The app's one camera: which cameras the device has, which one is current, and the opened
 * android.hardware.Camera of that type.
 */
public class CameraManager {

	public enum CameraTypeEnum {
		Front, Rear
	}

	private static CameraManager cameraManager;

	Camera camera;
	CameraTypeEnum currentCameraType;

	public static synchronized CameraManager getCameraManager() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	/**
	 * Opens the camera of the current type on first use and returns the same one until
	 * releaseCamera.
	 */
	public synchronized Camera getCamera() {
		if (camera == null) {
			// Camera.open takes a device index, which is looked up from the facing each time a
			// camera is opened.
			camera = Camera.open(findCameraId(getCurrentCameraType()));
		}
		return camera;
	}

	public synchronized void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Rear by default when the device has one, else front.
	 */
	public synchronized CameraTypeEnum getCurrentCameraType() {
		if (currentCameraType == null) {
			// An unset type is computed on every call and never stored; a device with only a front
			// camera gets Front.
			return hasRearCamera() || !hasFrontCamera() ? CameraTypeEnum.Rear : CameraTypeEnum.Front;
		}
		return currentCameraType;
	}

	public synchronized void setCurrentCameraType(CameraTypeEnum cameraType) {
		currentCameraType = cameraType;
	}

	public boolean hasFrontCamera() {
		return findCameraId(CameraTypeEnum.Front) >= 0;
	}

	public boolean hasRearCamera() {
		return findCameraId(CameraTypeEnum.Rear) >= 0;
	}

	/**
	 * Returns the first camera index with that facing, or -1 when there is none.
	 */
	private int findCameraId(CameraTypeEnum cameraType) {
		int facing = cameraType == CameraTypeEnum.Front ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}
}
