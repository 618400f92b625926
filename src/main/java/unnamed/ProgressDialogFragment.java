/*
 * Builds a ProgressDialog with no progress value and the loading message each time the dialog
 * fragment creates its dialog. The dialog shows while the fragment is added and goes when the
 * caller removes or dismisses it. newInstance passes no arguments.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import enoky.apps.DSLRCamera.R;

/** An indeterminate progress dialog, shown while the crop view loads or crops. */
public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = "ProgressDialogFragment";

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        return dialog;
    }
}
