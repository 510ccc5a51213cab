/*
 * Stand-in for the support library's preference-v7 CheckBoxPreference (not served by the
 * reachable registries): only the constructors and the bind hook that the app calls.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference {
    protected final Context context;

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.context = context;
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
