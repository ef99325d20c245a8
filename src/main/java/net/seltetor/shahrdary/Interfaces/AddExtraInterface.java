/*
 * Callback for an image step that either cancels or delivers one image File.
 */
package net.seltetor.shahrdary.Interfaces;

import java.io.File;

public interface AddExtraInterface {
    void onCanceled();
    void onImageAdded(File image);
}
