/*
 * Records up to about a minute of microphone audio in a dialog that cannot be cancelled. The
 * constructor prepares a MediaRecorder that writes AAC audio in an MPEG-4 container to a new file
 * under moshkelat_shahri/audio. The first tap on the recorder button enlarges the button, starts
 * recording and starts a countdown. A second tap shrinks the button and stops recording once that
 * animation ends. If no second tap comes, the countdown's finish stops recording instead. Stopping
 * releases the recorder, dismisses the dialog and passes the file and the elapsed seconds to the
 * listener. The click handler, the timer and stopRecording share the isRecording and sec fields.
 */
package net.seltetor.shahrdary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.seltetor.shahrdary.Interfaces.onAddNewExtraListener;
import net.seltetor.shahrdary.R;

public class VoiceRecorderDialog extends Dialog {

    private RelativeLayout recorder;
    private TextView timer;
    private Context context;
    private Boolean isRecording = false;
    private ImageView record_start, record_stop;
    private MediaRecorder mRecorder;
    private File filePath;
    private CountDownTimer ct;
    /**
     * Counts down from 60, losing one per timer tick. stopRecording reports 60 minus this value as
     * the duration.
     */
    private int sec = 60;
    private onAddNewExtraListener mListener;

    public VoiceRecorderDialog(@NonNull Context context, onAddNewExtraListener listener) {
        super(context);
        this.context = context;
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.voice_record_dialog_layout);
        // With cancelling disabled, the back key cannot close the dialog, so stopRecording is the
        // only path that dismisses it.
        setCancelable(false);
        initViews();
        // initRecorder runs after initViews, because the CountDownTimer that startRecording needs
        // is created inside viewsAction.
        initRecorder();
        show();
    }

    private void initViews() {
        recorder = findViewById(R.id.recorder_button);
        timer = findViewById(R.id.counter_txt);
        record_start = findViewById(R.id.record_rec_start);
        record_stop = findViewById(R.id.record_rec_stop);
        viewsAction();
    }

    private void viewsAction() {
        recorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    // Scales the start icon from 1x to 2.4x around its centre over one second.
                    // setFillAfter keeps it enlarged afterwards.
                    ScaleAnimation scaleAnim = new ScaleAnimation(1, 2.4f, 1, 2.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(1000);
                    scaleAnim.setFillAfter(true);
                    record_start.startAnimation(scaleAnim);
                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // The stop icon fades in as the enlarge animation begins.
                            record_stop.setVisibility(View.VISIBLE);
                            record_stop.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                            record_stop.getAnimation().setFillAfter(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Recording starts at once and does not wait for the animation to finish.
                    startRecording();
                } else {
                    // Reverses the scale over 500 ms and hides the stop icon with a fade-out.
                    ScaleAnimation scaleAnim = new ScaleAnimation(2.4f, 1, 2.4f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);
                    scaleAnim.setFillAfter(true);
                    record_start.startAnimation(scaleAnim);
                    record_stop.setVisibility(View.GONE);
                    record_stop.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                    record_stop.getAnimation().setFillAfter(true);
                    scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Recording stops only after the shrink animation ends, so roughly the
                            // last half second after the tap is also recorded.
                            stopRecording();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
        });

        // Counts down over 61 seconds with one tick per second. Each tick lowers sec and shows it,
        // so the reported duration is the number of ticks. For example, stopping when the display
        // reads 45 reports 15.
        ct = new CountDownTimer(61000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sec--;
                timer.setText(String.valueOf(sec));
            }

            @Override
            public void onFinish() {
                // Stops recording automatically when the countdown runs out, without a second tap.
                stopRecording();
            }
        };
    }

    private void initRecorder() {
        // The recorder is configured only when the audio folder exists or could be created.
        if (CheckFolder()) {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: set the source, then the output format, then the
            // output file and encoder, and call prepare last.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The file name is fixed when the dialog is built, not when recording begins.
            filePath = getNewFile();
            mRecorder.setOutputFile(filePath.getAbsolutePath());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startRecording() {
        ct.start();
        mRecorder.start();
        isRecording = true;
    }

    private void stopRecording() {
        ct.cancel();
        // stop must come before release. After release the recorder cannot be reused, which is why
        // the dialog is dismissed here.
        mRecorder.stop();
        mRecorder.release();
        isRecording = false;
        this.dismiss();
        int duration = 60 - sec;
        mListener.onVoiceRecorded(filePath, duration);
    }

    private File getFolder() {
        File directory = new File(Environment.getExternalStorageDirectory().getPath());
        // The audio folder is nested inside the same moshkelat_shahri folder that the photo dialog
        // uses.
        return new File(directory.getPath(), "/moshkelat_shahri/audio");
    }

    private Boolean CheckFolder() {
        File path = getFolder();
        if (!path.exists()) {
            // mkdirs creates both missing levels and returns false if it cannot. That false stops
            // initRecorder from creating a recorder.
            return path.mkdirs();
        } else {
            return true;
        }
    }

    private File getNewFile() {
        return new File(getFolder() + "/" + System.currentTimeMillis() + ".aac");
    }


}
