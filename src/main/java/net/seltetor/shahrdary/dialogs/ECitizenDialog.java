/*
 * A dialog without a title bar that shows the e_citizen layout and closes from its close view. The
 * constructor builds and shows it, so creating one is enough to display it.
 */
package net.seltetor.shahrdary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

import net.seltetor.shahrdary.R;

public class ECitizenDialog extends Dialog {

    public ECitizenDialog(@NonNull Context context) {
        super(context);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.e_citizen_dialog_layout);

        findViewById(R.id.e_citizen_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ECitizenDialog.this.dismiss();
            }
        });
        this.show();
    }
}
