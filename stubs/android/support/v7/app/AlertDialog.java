/*
 * Stand-in for the support library's AlertDialog under the short Builder method names the app's
 * code calls: a framework AlertDialog that the Builder fills through the framework's setters.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** setView */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setCancelable(true) */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return dialog;
        }
    }
}
