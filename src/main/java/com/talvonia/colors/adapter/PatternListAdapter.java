/*
 * Shows patterns as rows with a letter avatar and a name, and highlights one selected row. It
 * reads the caller's list directly, and a null list yields no rows. selectedPosition is -1 for
 * none. A click on another row sets it, reports that pattern to the listener and rebinds every
 * row, while removeItem shifts it and clearSelection resets it. Binding reads selectedPosition to
 * choose between highlight and plain styling.
 */
package com.talvonia.colors.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.text.drawable.TextDrawable;
import com.text.drawable.color.ColorGenerator;
import com.talvonia.colors.entity.PatternItemEntity;

import java.util.List;

public class PatternListAdapter extends RecyclerView.Adapter {

    /**
     * Index into patterns, or -1 when none is selected.
     */
    private int selectedPosition = -1;
    private Context context;
    private List<PatternItemEntity> patterns;
    private OnPatternClickListener clickListener;

    public PatternListAdapter(Context context, List<PatternItemEntity> items) {
        this.context = context;
        this.patterns = items;
    }

    private int getViewHolderPosition(RecyclerView.ViewHolder holder) {
        // Layout position is the row's last drawn index, which can lag behind pending adapter
        // updates.
        return holder.getLayoutPosition();
    }

    public PatternViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.lo_pattern_list_item, parent, false);
        return new PatternViewHolder(item);
    }

    public void clearSelection() {
        // There is no notify here, so the highlight stays on screen until rows are rebound.
        selectedPosition = -1;
    }

    /**
     * Only notifies RecyclerView; the entry must already be gone from the list passed to the
     * constructor, since the adapter reads that same list. A selection below the removed row moves
     * up with its row.
     */
    public void removeItem(int position) {
        // Example: with the selection at 4, removing 2 gives 3, removing 4 clears it, and removing
        // 5 leaves it at 4.
        notifyItemRemoved(position);
        if (selectedPosition == position) {
            selectedPosition = -1;
        } else if (selectedPosition > position) {
            selectedPosition--;
        }
    }

    public void bindHolder(PatternViewHolder holder, int position) {
        PatternItemEntity entity = patterns.get(position);
        // Both branches set the color and background, so a recycled holder never keeps a previous
        // row's highlight.
        if (selectedPosition == position) {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.global_highlight_text_color));
            holder.itemView.setBackgroundResource(R.drawable.bg_list_item);
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.global_text_color));
            holder.itemView.setBackground(null);
        }
        // A null entry leaves the avatar and name as the holder last had them.
        if (entity != null) {
            String name = entity.getName();
            // The avatar color is chosen from the name by the MATERIAL generator.
            int color = ColorGenerator.MATERIAL.getColor(name);
            TextDrawable drawable = TextDrawable.builder().build(name, true, color);
            holder.portraitView.setImageDrawable(drawable);
            holder.nameView.setText(name);
        }
    }

    public void setOnItemClickListener(OnPatternClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Drops the click listener, which holds the fragment, when the list's view goes.
     */
    public void release() {
        clickListener = null;
    }

    @Override
    public int getItemCount() {
        return this.patterns != null ? this.patterns.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes PatternViewHolder.
        bindHolder((PatternViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    class PatternViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView portraitView;
        private TextView nameView;

        PatternViewHolder(View itemView) {
            super(itemView);
            portraitView = itemView.findViewById(R.id.id_portrait_view);
            nameView = itemView.findViewById(R.id.id_pattern_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getViewHolderPosition(this);
            // Clicking the row that is already selected does nothing.
            if (PatternListAdapter.this.selectedPosition != index) {
                // Set before the listener runs, so the listener sees the new selection.
                PatternListAdapter.this.selectedPosition = index;
                PatternItemEntity item = PatternListAdapter.this.patterns.get(index);
                if (PatternListAdapter.this.clickListener != null) {
                    PatternListAdapter.this.clickListener.onClick(item);
                }
                // A full rebind moves the highlight off the old row and onto the new one.
                notifyDataSetChanged();
            }
        }
    }

    public interface OnPatternClickListener {
        void onClick(PatternItemEntity item);
    }
}
