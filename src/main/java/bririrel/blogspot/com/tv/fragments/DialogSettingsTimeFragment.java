/*
 * Offers a 24-hour time picker plus preset buttons, and reports the chosen hour and minute to a
 * listener before closing. The picker starts at the hour and minute from the arguments bundle. The
 * morning, afternoon and evening hours come from default shared preferences. Every button goes
 * through one onClick switch, which moves the picker, calls the listener and dismisses.
 * setDialogListener must be called before any button is tapped.
 */
package bririrel.blogspot.com.tv.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

import bririrel.blogspot.com.tv.R;

public class DialogSettingsTimeFragment extends DialogFragment implements View.OnClickListener{
    /**
     * Argument keys the caller uses to pass the starting minute and hour.
     */
    public static final String FILTERMINUTES = "minute";
    public static final String FILTERHOURS = "hour";

    private IDialogSettingsTimeFragment mListener;

    /**
     * Preset hours parsed from preferences in onCreateDialog and used by the matching buttons in
     * onClick.
     */
    private int morning;
    private int afternoon;
    private int evening;
    /**
     * This field is kept so onClick can move the picker and read its values after creation.
     */
    TimePicker timepicker;

    public interface IDialogSettingsTimeFragment {
        void onTimeSet(int hour, int minute);
    }

    public void setDialogListener(IDialogSettingsTimeFragment listener) {
        this.mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_settings_time, null, false);

        builder.setView(view);
        builder.setTitle(R.string.setuptimefilter);

        View button = view.findViewById(R.id.evening);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.afternoon);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.morning);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.now);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.setup);
        button.setOnClickListener(this);

        timepicker = (TimePicker) view.findViewById(R.id.TimePicker01);
        timepicker.setIs24HourView(true);
        // An arguments bundle is required, since args.getInt is called on it below.
        Bundle args = getArguments();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preferences hold these hours as strings. If none is saved, the defaults are 8, 12
        // and 18. A saved value that is not an integer makes Integer.valueOf throw.
        morning = Integer.valueOf(sharedPrefs.getString("morning","8"));
        afternoon = Integer.valueOf(sharedPrefs.getString("afternoon","12"));
        evening = Integer.valueOf(sharedPrefs.getString("evening","18"));

        // With no saved hour or minute, the picker opens at 12:00.
        timepicker.setCurrentHour(args.getInt(FILTERHOURS, 12));
        timepicker.setCurrentMinute(args.getInt(FILTERMINUTES, 0));

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.morning:
                // Each preset moves the picker first and then reports its hour with minute 0. For
                // example, with no saved preference, morning reports (8, 0).
                timepicker.setCurrentHour(morning);
                mListener.onTimeSet(timepicker.getCurrentHour(), 0);
                this.dismiss();
                break;
            case R.id.afternoon:
                timepicker.setCurrentHour(afternoon);
                mListener.onTimeSet(timepicker.getCurrentHour(), 0);
                this.dismiss();
                break;
            case R.id.now: {
                // "Now" uses the device clock in 24-hour form, so 3:45 PM is reported as (15, 45).
                Calendar c = Calendar.getInstance();
                timepicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                timepicker.setCurrentMinute(c.get(Calendar.MINUTE));
                mListener.onTimeSet(timepicker.getCurrentHour(), timepicker.getCurrentMinute());
                this.dismiss();
            }
            break;
            case R.id.evening:
                timepicker.setCurrentHour(evening);
                mListener.onTimeSet(timepicker.getCurrentHour(), 0);
                this.dismiss();
                break;
            case R.id.setup:
                // "Setup" reports whatever the user dialled in without changing the picker.
                mListener.onTimeSet(timepicker.getCurrentHour(), timepicker.getCurrentMinute());
                this.dismiss();
                break;
        }
    }

}
