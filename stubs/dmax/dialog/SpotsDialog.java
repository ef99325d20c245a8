/*
 * Stand-in for com.github.d-max:spots-dialog 1.x, which the registry does not serve (only 0.7,
 * without SpotsDialog.Builder): a plain dialog that shows the builder's message while it waits.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context, CharSequence message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }

    public static class Builder {

        private Context context;
        private CharSequence message;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context, message);
        }
    }
}
