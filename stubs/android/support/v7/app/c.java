// Stand-in for the support library's AlertDialog (short name c) and its builder c.a, written for
// this project: a framework AlertDialog built from the builder's parameters.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    /** The builder's parameters: a the context, k / l the negative button's text and listener. */
    public static class b {
        public final Context a;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        DialogInterface.OnCancelListener cancel;

        b(Context context) {
            a = context;
        }
    }

    public static class a {
        public final b a;

        public a(Context context) {
            a = new b(context);
        }

        public a a(int titleRes) {
            a.title = a.a.getText(titleRes);
            return this;
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The OK (positive) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.title);
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            // The OK button is always added, with or without a listener; the library adds a
            // positive button only when one is set, with its own text.
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
