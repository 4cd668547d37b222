package insight.streeteagle.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One modal progress dialog shared by the screens that wait for the server. Both methods may be
 * called from any thread; the dialog is handled on the UI thread.
 */
public class CustomProgressDialog {

    private static ProgressDialog progressDialog;

    /**
     * Shows the dialog with the message ("please wait" when there is none), replacing one already
     * shown.
     */
    public static void showProgDialog(final Activity act, final String message) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (act.isFinishing())
                    return;
                progressDialog = new ProgressDialog(act);
                progressDialog.setMessage(message != null ? message : act.getString(R.string.please_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Dismisses the dialog; nothing happens when none is shown.
     */
    public static void hideProgDialog() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    private static void dismiss() {
        if (progressDialog == null)
            return;
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }
}
