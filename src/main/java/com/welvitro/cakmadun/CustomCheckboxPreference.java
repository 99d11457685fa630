/*
 * Checkbox preference whose title can wrap over several lines instead of being held to one; the
 * four constructors only pass their arguments on to the superclass.
 */
package com.welvitro.cakmadun;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs,
                                    int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Binding in the superclass comes first, so the single-line setting below is applied after
        // the standard binding.
        super.onBindViewHolder(holder);
        // Let the title wrap onto multiple lines.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The lookup gives null when the layout has no view with that ID, in which case the title
        // is left as it is.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
