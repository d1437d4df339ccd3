package myrunner.app.utils.image;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import myrunner.app.utils.ResultHandler;

/**
 * Lets the user take a photo or pick one from the gallery. The chosen app answers through the
 * activity's onActivityResult and ResultHandler; the image is then saved into the cache folder
 * and its path handed to the callback.
 */
public class ImagePicker implements ResultHandler.Receiver {

    private final Activity activity;
    private final ImagePickerCallback callback;
    private final int requestCode;

    public ImagePicker(Activity activity, ImagePickerCallback callback, int requestCode) {
        this.activity = activity;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Select Image")
                .setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = which == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        ResultHandler.register(ImagePicker.this);
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .show();
    }

    /**
     * A gallery answer carries a content Uri whose stream is copied; a camera answer carries a
     * small bitmap in its "data" extra, which is saved as a JPEG.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
            callback.onImageCancelled();
            return;
        }
        File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            if (data.getData() != null) {
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
            } else {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.close();
            callback.onImageSelected(file.getAbsolutePath(), requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onImageCancelled();
        }
    }
}
