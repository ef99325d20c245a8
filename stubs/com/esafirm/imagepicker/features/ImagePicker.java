/*
 * Stand-in for the esafirm image picker, which the registry does not serve. It asks the system
 * for a photo for result under its own request code: the camera, writing to a new file that the
 * app's FileProvider hands on, for cameraOnly(); a gallery picker for create(). From the result
 * it gives back the image's file.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.esafirm.imagepicker.model.Image;

import java.io.File;

public class ImagePicker {

    public static final int RC_IMAGE_PICKER = 553;

    // the file the camera was last asked to write
    private static File cameraFile;

    private Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public static ImagePicker cameraOnly() {
        return new ImagePicker(null);
    }

    public ImagePicker single() {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker toolbarDoneButtonText(String text) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    // the gallery
    public void start() {
        cameraFile = null;
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RC_IMAGE_PICKER);
    }

    // the camera
    public void start(Activity activity) {
        cameraFile = new File(activity.getCacheDir(), "camera" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".imagepicker.provider", cameraFile);
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK;
    }

    public static Image getFirstImageOrNull(Intent data) {
        if (data != null && data.getData() != null) {
            return new Image(data.getData().getPath());
        }
        return cameraFile == null ? null : new Image(cameraFile.getPath());
    }
}
