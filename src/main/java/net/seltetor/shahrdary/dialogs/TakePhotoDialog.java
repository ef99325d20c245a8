/*
 * Shows a full-screen, titleless dialog with a live camera preview and saves one captured photo to
 * external storage. Pressing submit shows a spinner and triggers a capture. The picture callback
 * rotates the image 90 degrees, re-encodes it as JPEG and writes it to a file named by the current
 * millisecond time. It then hands the File to one of two listeners: SendProblemInterFace when
 * isStart is true, AddExtraInterface otherwise. The constructor opens the camera and shows the
 * dialog itself, so creating an instance is enough to display it.
 */
package net.seltetor.shahrdary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.seltetor.shahrdary.Interfaces.AddExtraInterface;
import net.seltetor.shahrdary.Interfaces.SendProblemInterFace;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.customClasses.CameraPreview;

public class TakePhotoDialog extends Dialog {

    private Button submit;
    private ImageView close;
    private Context context;
    private Camera mCamera;
    private SendProblemInterFace mListener;
    private AddExtraInterface extraListener;
    private Dialog loadingDialog;
    private Boolean isStart = false;

    /**
     * isStart selects which listener receives the photo and how the close button behaves.
     * requestWindowFeature must run before setContentView, as Android rejects feature requests
     * once content is set. initViews must follow setContentView because it looks up views in the
     * inflated layout.
     */
    public TakePhotoDialog(@NonNull Context context, SendProblemInterFace listener, Boolean isStart,
                           AddExtraInterface extraListener) {
        super(context);
        this.context = context;
        this.mListener = listener;
        this.isStart = isStart;
        this.extraListener = extraListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.take_photo_dialog_layout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initViews();
        loadingDialog = new SpotsDialog.Builder().setContext(context)
                .setMessage("در حال پردازش اطلاعات").build();
        this.show();
    }


    private void initViews() {
        submit = findViewById(R.id.take_photo_dialog_submit);
        FrameLayout camera = findViewById(R.id.take_photo_dialog_camera_layout);
        close = findViewById(R.id.take_photo_dialog_close);
        // getInstance opens the camera and stores it in mCamera, so the preview and the later
        // capture share one Camera object.
        camera.addView(new CameraPreview(context, getInstance()));
        viewsAction();
    }

    private void viewsAction() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                // The capture runs on a new thread. Its result arrives in mPicture, which hides
                // the spinner.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.takePicture(null, null, mPicture);
                    }
                }).start();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.hide();
                // When isStart is true the dialog closes itself. Otherwise only the extra listener
                // is notified, and this handler does not dismiss the dialog.
                if (isStart) {
                    dismiss();
                    cancel();
                } else {
                    extraListener.onCanceled();
                }
            }
        });
    }

    /**
     * The third argument passed to takePicture makes this the JPEG callback, so data holds
     * compressed JPEG bytes that BitmapFactory can decode.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            CheckFolder();
            try {
                Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix = new Matrix();
                // A 90 degree rotation swaps the dimensions, so a 1920x1080 capture is saved as
                // 1080x1920.
                matrix.postRotate(90);
                Bitmap rotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
                        mBitmap.getHeight(), matrix, true);
                // Produces a path of the form <external storage>/moshkelat_shahri/<millis>.jpg.
                // CheckFolder above ensures the folder exists first.
                String path = getFolder() + "/" + System.currentTimeMillis() + ".jpg";
                FileOutputStream fos = new FileOutputStream(path);
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                byte[] bitmapdata = blob.toByteArray();
                fos.write(bitmapdata);
                fos.close();
                // Both branches hide the spinner before notifying, and the dialog is closed
                // afterwards in either case.
                if (isStart) {
                    loadingDialog.hide();
                    mListener.onPictureTaken(new File(path));
                } else {
                    loadingDialog.hide();
                    extraListener.onImageAdded(new File(path));
                }
                dismiss();
                cancel();
            } catch (FileNotFoundException e) {
                Log.d("", "File not found: " + e.getMessage());
                loadingDialog.hide();
            } catch (IOException e) {
                Log.d("", "Error accessing file: " + e.getMessage());
                loadingDialog.hide();
            }
        }
    };

    /**
     * Camera.open() with no argument opens the first back-facing camera.
     */
    private Camera getInstance() {
        mCamera = Camera.open();
        return mCamera;

    }

    private File getFolder() {
        File directory = new File(Environment.getExternalStorageDirectory().getPath());
        // The leading slash in the child name still resolves to a subfolder of the storage root.
        return new File(directory.getPath(), "/moshkelat_shahri");
    }

    /**
     * mkdir creates only the last path level, which is enough here because its parent is the
     * storage root.
     */
    private void CheckFolder() {
        File path = getFolder();
        if (!path.exists()) {
            path.mkdir();
        }
    }

}
