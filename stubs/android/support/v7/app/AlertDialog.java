/*
 * Stand-in for the support library's AlertDialog under the short Builder method names the app's
 * code calls: each delegates to the framework AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener) */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setView */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** setCancelable(true) */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** create */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
