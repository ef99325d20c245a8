/*
 * The same grid chooser as ChooseCatDialog, built on its own layout, for the done-request flow.
 * Its CatsAdapter is created with isFromMain false, so taps come back through onCatDonedSelected.
 * Each selection is forwarded to the caller's SendProblemInterFace, and then the dialog closes
 * itself. The dialog shows itself from the constructor and can be left only by choosing or through
 * the close icon.
 */
package net.seltetor.shahrdary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import net.seltetor.shahrdary.Interfaces.SendProblemInterFace;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.adapters.CatsAdapter;

public class ChooseCatForDonedDialog extends Dialog implements SendProblemInterFace {

    private ImageView close;
    private Context context;
    private SendProblemInterFace mListener;

    public ChooseCatForDonedDialog(@NonNull Context context, SendProblemInterFace mListener) {
        super(context);
        this.context = context;
        this.mListener = mListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_cat_doned_dialog_layout);
        // Back presses and outside taps are ignored because the dialog is not cancelable.
        setCancelable(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        initViews();
        this.show();
    }

    private void initViews() {
        final RecyclerView cats_recycler = this.findViewById(R.id.choose_dialog_cats_recycler);

        cats_recycler.setLayoutManager(new GridLayoutManager(context, 3));
        // false routes tile taps to onCatDonedSelected below. The list is the static
        // MainActivity.requestTypes and must be loaded beforehand.
        CatsAdapter adapter = new CatsAdapter(context, MainActivity.requestTypes, this,false);
        cats_recycler.setAdapter(adapter);

        close = this.findViewById(R.id.choose_dialog_cats_close);

        viewsAction();
    }

    private void viewsAction() {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCatForDonedDialog.this.dismiss();
                ChooseCatForDonedDialog.this.cancel();
            }
        });
    }

    @Override
    public void onCatSelected(int categoryID) {
        // Not reached from this dialog's adapter, which is built with isFromMain false, but it
        // forwards and closes in the same way if called.
        mListener.onCatSelected(categoryID);
        dismiss();
        cancel();
    }

    @Override
    public void onCatDonedSelected(int categoryID) {
        // The caller receives the id before the dialog is dismissed.
        mListener.onCatDonedSelected(categoryID);
        dismiss();
        cancel();
    }

    @Override
    public void onPictureTaken(File file) {

    }
}
