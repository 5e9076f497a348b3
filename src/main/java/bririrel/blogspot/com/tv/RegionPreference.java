/*
 * Shows one entry of a caller-supplied array of region names in a preference row, chosen by an
 * integer index that starts at 0. The index changes only through setDefaultValue. Both
 * onCreateView and onBindView call setRegion, so the label follows the current index whenever the
 * row is built or rebound.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RegionPreference extends Preference {
    private TextView regionTextView;
    private int mSelectedIndex = 0;
    private Context mContext;
    private CharSequence[] mArrayCity;

    public RegionPreference(Context c, CharSequence[] ArrayCity) {
        super(c);
        mContext=c;
        mArrayCity=ArrayCity;
        // The key is fixed to "regionzone" here and again in getKey, so getKey reports this value
        // whatever key is set later.
        setKey("regionzone");
        }

        @Override
        protected View onCreateView(ViewGroup parent) {
            RelativeLayout root = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.widget_region_preference, parent, false);
            
            regionTextView = (TextView) root
                    .findViewById(R.id.txtV);
            setRegion();
            return root;
        }

        public int getRegion() {
            return mSelectedIndex;
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            setRegion();
        }

        private void setRegion() {
            // setDefaultValue can run before any row view exists; the text update is skipped then,
            // and onCreateView applies the index once the TextView is found.
            if (regionTextView != null) {
            	// The index must lie within the array passed to the constructor.
            	regionTextView.setText(mArrayCity[mSelectedIndex]);
            }
        }

        @Override
        protected Object onGetDefaultValue(TypedArray a, int index) {
            // An integer default read from XML, falling back to 0 when the attribute has no value.
            return a.getInteger(index, 0);
        }

        @Override
        public void setDefaultValue(Object defaultValue)
        {
        	mSelectedIndex = (Integer) defaultValue;
           	setRegion();
        }
        
        @Override
        public String getKey() {
         return "regionzone";
        }

}
