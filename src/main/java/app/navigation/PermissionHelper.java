/*
 * Checks and requests one runtime permission for an Activity. Each check call records the
 * permission and request code, and requestPermission and showRationale reuse the latest ones, so a
 * check must come first.
 */
package app.navigation;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionHelper {
	private Activity activity;
	private String permission;
	private int requestCode;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	public boolean checkPermission(String permission, int requestCode) {
		this.permission = permission;
		this.requestCode = requestCode;
		return androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The callback runs synchronously, before this method returns.
	 */
	public void checkPermissionAsync(String permission, int requestCode, PermissionCallback callback) {
		this.permission = permission;
		this.requestCode = requestCode;
		if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			callback.onResult(false);
		} else {
			callback.onResult(true);
		}
	}

	/**
	 * The result comes back through the Activity's permission result callback with the stored
	 * request code.
	 */
	public void requestPermission() {
		androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	public void showRationale(String msg) {
		androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	public interface PermissionCallback {
		void onResult(boolean granted);
	}
}
