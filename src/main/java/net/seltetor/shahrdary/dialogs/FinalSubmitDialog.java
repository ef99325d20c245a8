/*
 * The last step of reporting a problem: a dialog that gathers a description, images and an
 * optional voice note, then hands the user's choice back through onAddNewExtraListener. Most
 * buttons call one listener method and dismiss, leaving the work to the caller. Shared state comes
 * from MainActivity: pictureList feeds the image counter and the five-image limit, and recorded is
 * the audio file played back. Once a recording exists, the caller calls setAudioRecorded, which
 * disables the record button and thereby enables playback.
 */
package net.seltetor.shahrdary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;

import net.seltetor.shahrdary.Interfaces.onAddNewExtraListener;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.activitys.MainActivity;

public class FinalSubmitDialog extends Dialog {

    private ImageView close, voice_recorded, play_voice, remove_voice;
    private Button submit, cancel, record_voice, add_image;
    private EditText description;
    private TextView image_count;
    private MediaPlayer player;
    private Context context;
    /**
     * Tracks whether audio is playing. It is set when the player is prepared and started, cleared
     * on completion or stop, and decides what the next play_voice tap does.
     */
    private Boolean play_stop = false;

    private onAddNewExtraListener mListener;

    public FinalSubmitDialog(@NonNull Context context, onAddNewExtraListener listener) {
        super(context);
        this.context = context;
        this.mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the dialog's own buttons close it.
        setCancelable(false);
        setContentView(R.layout.final_submit_dialog_layout);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        initViews();
        this.show();
    }

    private void initViews() {

        // An idle player is created here so that playAudio always has one to release.
        player = new MediaPlayer();

        close = this.findViewById(R.id.final_submit_dialog_close);
        submit = this.findViewById(R.id.final_submit_dialog_submit);
        description = this.findViewById(R.id.final_submit_dialog_description);
        cancel = this.findViewById(R.id.final_submit_dialog_cancel);
        record_voice = this.findViewById(R.id.final_submit_dialog_record_voice);
        add_image = this.findViewById(R.id.final_submit_dialog_add_image);
        image_count = this.findViewById(R.id.final_submit_image_count);

        voice_recorded = this.findViewById(R.id.voice_recorded_img);
        play_voice = this.findViewById(R.id.voice_play_btn);
        remove_voice = this.findViewById(R.id.remove_sound);

        viewsAction();
    }

    private void viewsAction() {

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FinalSubmitDialog.this.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is passed exactly as typed, possibly empty; no check is done
                // here.
                mListener.onSubmitProblemClick(description.getText().toString());
                FinalSubmitDialog.this.dismiss();
            }
        });

        record_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddVoiceClick();
                FinalSubmitDialog.this.dismiss();
            }
        });

        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once MainActivity.pictureList holds five pictures, the tap is ignored and the
                // dialog stays open.
                if (MainActivity.pictureList.size() == 5)
                    return;
                mListener.onAddNewImageClick();
                FinalSubmitDialog.this.dismiss();
            }
        });

        play_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is offered only while record_voice is disabled, which setAudioRecorded
                // sets up once a recording exists; before that, taps do nothing.
                if (!record_voice.isEnabled()) {
                    if (!play_stop) {
                        // The icon switches to stop before playback begins.
                        Glide.with(context).load(R.drawable.ic_stop_black_24dp2).into(play_voice);
                        playAudio();
                    } else {
                        Glide.with(context).load(R.drawable.ic_play_circle_outline_black_24dp).into(play_voice);
                        stopAudio();
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancelProcess();
                FinalSubmitDialog.this.dismiss();
            }
        });

        remove_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onVoiceDelete();
                afterRemoveVoice();
            }
        });

        // Shows the current picture count as soon as the dialog is built.
        refreshCounter();

    }

    /**
     * Reverses setAudioRecorded after the listener deletes the recording. The record button is
     * enabled again, so play_voice taps are ignored until a new recording exists.
     */
    private void afterRemoveVoice() {
        remove_voice.setVisibility(View.GONE);
        Glide.with(context).load(R.drawable.voice_recorder).into(play_voice);
        record_voice.setEnabled(true);
        voice_recorded.setVisibility(View.GONE);
    }

    private void playAudio() {
        try {
            // Each play uses a fresh player: the previous one is released, since a released
            // MediaPlayer cannot be reused.
            if (player != null)
                player.release();
            player = new MediaPlayer();

            // Plays whatever file MainActivity.recorded currently points to.
            player.setDataSource(MainActivity.recorded.getAbsolutePath());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                    play_stop = true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    play_stop = false;
                    Glide.with(context).load(R.drawable.ic_play_circle_outline_black_24dp).into(play_voice);
                }
            });
            // prepare() blocks until the file is ready; playback starts from the prepared callback
            // above, which also sets play_stop.
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            // On failure the icon goes back to play, so the button does not keep showing stop.
            Glide.with(context).load(R.drawable.ic_play_circle_outline_black_24dp).into(play_voice);
        }
    }

    private void stopAudio() {
        if (player != null) {
            // Only a playing player is stopped. If playback already finished, the completion
            // callback has already cleared play_stop.
            if (player.isPlaying()) {
                player.stop();
                play_stop = false;
            }
        }
    }

    /**
     * Called by the caller once a voice note exists. It shows the recorded marker and the remove
     * button, and disables record_voice, which is the condition play_voice checks.
     */
    public void setAudioRecorded() {
        voice_recorded.setVisibility(View.VISIBLE);
        record_voice.setEnabled(false);
        Glide.with(context).load(R.drawable.ic_play_circle_outline_black_24dp).into(play_voice);
        remove_voice.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the caller can refresh the count after pictureList changes. The text is the count
     * followed by a fixed label; for example, three pictures give "3" plus the label.
     */
    public void refreshCounter() {
        String counter = MainActivity.pictureList.size() + " تصویر";
        image_count.setText(counter);
    }

}
