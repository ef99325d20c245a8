/*
 * Listener for submitting problem text, cancelling, adding images, and recording or deleting a
 * voice clip with its time.
 */
package net.seltetor.shahrdary.Interfaces;

import java.io.File;

public interface onAddNewExtraListener {

    void onSubmitProblemClick(String problems);
    void onCancelProcess();
    void onAddNewImageClick();
    void onAddVoiceClick();
    void onVoiceRecorded(File voice,int time);
    void onVoiceDelete();
}
