/*
 * Shows each UserDetails in a list as a removable tag row built from row_tag_item.
 * onCreateViewHolder inflates the row. onBindViewHolder writes the user's name into the tag text
 * and makes the remove icon call TagsAdapterListener.onItemRemoved with the bound position. The
 * adapter never changes the list itself, so what happens on removal is left to the listener.
 */
package pt.norvatra.companyplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import pt.norvatra.companyplus.R;
import pt.norvatra.companyplus.helpers.listeners.TagsAdapterListener;
import pt.norvatra.companyplus.ws.model.UserDetails;

public final class UserContactTagsAdapter extends RecyclerView.Adapter<UserContactTagsAdapter.ViewHolder> {
    private ArrayList<UserDetails> mUsers;
    private TagsAdapterListener mListener;

    public UserContactTagsAdapter(ArrayList<UserDetails> mUsers, TagsAdapterListener mListener) {
        this.mUsers = mUsers;
        this.mListener = mListener;
    }

    /**
     * Get item at the given position
     */
    public final UserDetails getItem(int position) {
        // Reads straight from the list, so a position outside 0 to size-1 throws instead of
        // returning null.
        return this.mUsers.get(position);
    }

    /**
     * Get total items
     */
    @Override
    public int getItemCount() {
        return mUsers.size();
    }

    /**
     * Populate the view holder
     */
    @Override
    public void onBindViewHolder(@NonNull UserContactTagsAdapter.ViewHolder holder, int pos) {
        // Any exception while binding is caught and printed. The row is then left partly or wholly
        // unbound instead of stopping the list.
        try {
            UserDetails user = mUsers.get(pos);
            String name = String.valueOf(user.getName());
            holder.getTagText().setText(name);
            holder.getBtnRemove().setOnClickListener((new View.OnClickListener() {
                public final void onClick(View v) {
                    // Passes the position captured when this row was bound, an index into mUsers,
                    // not the UserDetails object itself.
                    mListener.onItemRemoved(pos);
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create view holder row
     */
    @NonNull
    @Override
    public UserContactTagsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.row_tag_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Its fields are not final, so the setters can swap in other views after construction.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        private TextView tagText;
        @NotNull
        private ImageView btnRemove;

        public ViewHolder(@NotNull View itemView) {
            super(itemView);
            this.tagText = (TextView) itemView.findViewById(R.id.tagText);
            this.btnRemove = (ImageView) itemView.findViewById(R.id.btnRemove);
        }

        @NotNull
        public final ImageView getBtnRemove() {
            return this.btnRemove;
        }

        @NotNull
        public final TextView getTagText() {
            return this.tagText;
        }

        public final void setBtnRemove(@NotNull ImageView btnRemove) {
            this.btnRemove = btnRemove;
        }

        public final void setTagText(@NotNull TextView tagText) {
            this.tagText = tagText;
        }
    }
}
