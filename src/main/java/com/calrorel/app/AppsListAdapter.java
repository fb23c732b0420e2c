/*
 * Shows PInfo entries as grid cells with a label and a round icon, whose border colour marks
 * whether the package is enabled in the stored settings. Binding reads that setting again through
 * IsEnabledChecker rather than using the flag kept in PInfo. A tap flips the stored setting with
 * toggle, recolours the border and tells the optional listener the new state.
 */
package com.calrorel.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class AppsListAdapter extends RecyclerView.Adapter<AppsListAdapter.ViewHolder> {

    List<PInfo> appsList;
    Context context;
    /**
     * Optional; calls from this adapter always pass null as the CompoundButton, so only the
     * boolean argument carries information.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public AppsListAdapter(List<PInfo> list, Context context) {
        appsList = list;
        this.context = context;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;

    }

    @NonNull
    @Override
    public AppsListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_rv_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppsListAdapter.ViewHolder holder, int position) {
        holder.title.setText(appsList.get(position).getAppName());
        holder.imageView.setImageDrawable(appsList.get(position).getIcon());
        // Reading SharedPreferences on each bind means a toggle made after the list was built
        // still shows the right border.
        boolean isChecked = new IsEnabledChecker(context).checkIfEnabled(appsList.get(position).getPname());
        if (isChecked)
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.colorAccent));
        else
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.colorPrimaryDark));

        Log.d("IMPORTANT!!!", Boolean.toString(isChecked));
    }

    @Override
    public int getItemCount() {
        // AppsListFragment first creates this adapter with a null list, which counts as empty
        // here.
        if (this.appsList == null)
            return 0;
        else
            return this.appsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CircularImageView imageView;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.name);
            imageView = v.findViewById(R.id.image);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() gives the item's index at click time; toggle returns
                    // the state it has just stored, which picks the border colour and the value
                    // sent to the listener.
                    boolean mIsEnabled = new IsEnabledChecker(context).toggle(appsList.get(getAdapterPosition()).getPname());

                    if (mIsEnabled) {
                        imageView.setBorderColor(context.getResources().getColor(R.color.colorAccent));
                        if (onCheckedChangeListener != null)
                            onCheckedChangeListener.onCheckedChanged(null, true);
                    } else {
                        imageView.setBorderColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        if (onCheckedChangeListener != null)
                            onCheckedChangeListener.onCheckedChanged(null, false);
                    }
                }
            });


        }
    }

}
