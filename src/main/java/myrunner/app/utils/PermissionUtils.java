package myrunner.app.utils;

/**
 * Holds the listener of permission answers that OperatorMainActivity implements.
 */
public class PermissionUtils {

    public interface PermissionListener {
        void onPermissionRejected(String permission, int requestCode);
    }
}
