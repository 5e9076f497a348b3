/*
 * Shows a one-field numeric input dialog and hands the edited text back through a callback. The
 * caller supplies the title, initial value, input type and a key in the arguments bundle, and
 * registers a listener with setOnClickListener. When OK is pressed, the key and cleaned text go to
 * that listener and the dialog closes.
 */
package bririrel.blogspot.com.tv.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * The fragment is its own OK-button handler, so the key read in onCreateDialog is still in this
 * instance when onClick runs.
 */
public class DialogInputNumber extends DialogFragment implements DialogInterface.OnClickListener{
    private onInputNumberListener mListener;
    private EditText ET;
    private int key;

    public interface onInputNumberListener {
        void onInputNewValue(int key, String value);
    }

    public void setOnClickListener(onInputNumberListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ET = new EditText(getActivity());
        int inputType = getArguments().getInt("input_type");
        ET.setInputType(inputType);
        // This runs after setInputType and only replaces the content type integer, so the phone
        // keypad is requested without resetting the rest of the field state.
        ET.setRawInputType(InputType.TYPE_CLASS_PHONE);
        ET.setSelectAllOnFocus(true);
        String title = getArguments().getString("title");
        key = getArguments().getInt("key");
        builder.setTitle(title);
        int value = getArguments().getInt("value");
        // An absent "value" argument reads as 0, so the field then starts as "0".
        ET.setText(String.valueOf(value));
        builder.setView(ET);
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every "+" is stripped. For example, "+12" becomes "12", while a lone "-" is skipped. An
        // empty field is still reported as "".
        String value = ET.getText().toString().replace("+", "");
        if (!value.equals("-")) {
            mListener.onInputNewValue(key, value);
        }

        this.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog already exists here because onCreateDialog ran earlier in the lifecycle, so
        // the keyboard can be requested open at once.
        this.getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
