package myrunner.app.utils.image;

/**
 * What the image picker hands back: the picked image's file path, or that nothing was picked.
 */
public interface ImagePickerCallback {

    void onImageSelected(String path, int requestCode);

    void onImageCancelled();
}
