/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder (not served by the
 * reachable registries): a list row holder that finds the row's views.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
