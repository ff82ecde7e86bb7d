/*
 * Stand-in for the support library's AlertDialog under the short Builder method names the app's
 * code calls: a framework AlertDialog, which the Builder fills as the framework Builder would.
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
        private final Context context;
        private CharSequence message;
        private boolean positive;
        private DialogInterface.OnClickListener positiveListener;
        private boolean negative;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public Builder a(DialogInterface.OnClickListener listener) {
            positive = true;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public Builder b(DialogInterface.OnClickListener listener) {
            negative = true;
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setView */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setCancelable(true) */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** create */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negative) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
