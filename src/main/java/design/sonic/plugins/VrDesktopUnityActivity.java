/*
 * Extends the Unity player activity so that code can register callbacks for each permission name
 * and be told, on every permission result, whether that permission was granted.
 */
package design.sonic.plugins;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class VrDesktopUnityActivity extends UnityPlayerActivity {
    /**
     * Several listeners may share one permission, and none is removed after a result, so every
     * later result for that permission reaches them again.
     */
    private HashMap<String, ArrayList<PermissionResultListener>> permissionListeners = new HashMap<>();

    public void addPermissionResultListener(final String permission, final PermissionResultListener listener) {
        if(!this.permissionListeners.containsKey(permission)) {
            this.permissionListeners.put(permission, new ArrayList<>());
        }

        this.permissionListeners.get(permission).add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults are parallel arrays, so grantResults[i] is the outcome for
        // permissions[i].
        for(int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if(this.permissionListeners.containsKey(permission)) {
                for(PermissionResultListener listener : this.permissionListeners.get(permission)) {
                    listener.permissionResultReceived(permission, grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }

    public interface PermissionResultListener {
        void permissionResultReceived(String permission, boolean granted);
    }
}
