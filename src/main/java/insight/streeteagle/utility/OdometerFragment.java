/*
 * Shows a one-field input dialog in one of two modes, which setType picks before the dialog is
 * shown. The odometer mode takes a decimal number and labels it with the user's units. Any other
 * mode asks for an inspector email. The Done button and the keyboard's Done action both go through
 * finishEvent, which passes the text to the host activity and closes the dialog. Cancel closes it
 * without passing anything.
 */
package insight.streeteagle.utility;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;

public class OdometerFragment extends DialogFragment implements OnEditorActionListener {

    private EditText mEditText;
    /**
     * Read in onCreateView, so setType must run before the view is created. With no call the
     * default gives the odometer mode with an empty title.
     */
    private String dialogType = "Odometer";
    private String myTitle = "";
    private String myText = "";

    public OdometerFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `new OdometerFragment()`
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_odometer, container);
        mEditText = (EditText) view.findViewById(R.id.txt_odometer);
        getDialog().setTitle(myTitle);
        ((TextView) view.findViewById(R.id.lbl_your_name)).setText(myText);

        // The match is exact and case-sensitive, so only "Odometer" gets numeric input.
        if (dialogType.equals("Odometer")) {
            // The decimal flag allows readings such as "12345.6".
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        mEditText.requestFocus();

        // Keeps the soft keyboard open as soon as the dialog appears, so the focused field can be
        // typed into at once. The checks skip this when the fragment has no dialog or window.
        if (!(getDialog() == null) && !(getDialog().getWindow() == null)) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        mEditText.setOnEditorActionListener(this);

        view.findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finishEvent();
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes without calling finishEvent, so the host activity is not told of any
                // text.
                getDialog().dismiss();
            }
        });

        return view;
    }

    public interface OdometerDialogListener {
        void onFinishEditDialog(String inputText);
    }

    public void setType(String type) {
        dialogType = type;
        if (dialogType.equals("Odometer")) {
            // The units come from the same preference that Settings_Activity writes in lowercase,
            // so the label reads e.g. "Your odometer (km)". It falls back to "miles" when the
            // preference is unset.
            myText = "Your odometer (" + GlobalScope.mApplication.myPrefs().getString("defaultUnits", "miles") + ")";

        } else {
            // In this mode the title is set and the label is blank. In the odometer mode the title
            // keeps its initial empty value.
            myTitle = "Inspector Email:";
            myText = "";
        }
    }


    /**
     * Hands the typed value to the host activity when it is an OdometerDialogListener, then hides
     * and dismisses. A failed hide is logged and dismissal is still tried. The inner
     * return runs only if printing the trace itself throws.
     */
    private void finishEvent() {
        // If the host activity does not implement the listener, or there is no activity, the typed
        // text is not passed on. The dialog still closes.
        if (getActivity() instanceof OdometerDialogListener)
            ((OdometerDialogListener) getActivity()).onFinishEditDialog(mEditText.getText().toString());
        try {
            getDialog().hide();
        } catch (Exception e1) {
            try {
                e1.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
                return;
            }
        }
        try {
            getDialog().dismiss();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's Done action submits. Other actions return false, so the editor
        // handles them itself.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            finishEvent();
            // finishEvent has already tried to dismiss, so this is a second dismissal of the same
            // dialog.
            this.dismiss();
            return true;
        }
        return false;
    }


}
