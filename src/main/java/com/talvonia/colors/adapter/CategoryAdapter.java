/*
 * Shows category entities as colored labels in list order. onCreateViewHolder and onBindViewHolder
 * hand off to inflateHolder and bindHolder, which set each ColorLabelView's color and text from
 * its entity. The caller's list is held as it is, so changes to it show only after a notify, and a
 * null list yields no rows. A row click passes the row's layout position and entity to the
 * listener, then rebinds every row.
 */
package com.talvonia.colors.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.spled.talvonia.R;
import com.talvonia.colors.entity.CategoryLabelEntity;
import com.talvonia.colors.view.ColorLabelView;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<CategoryLabelEntity> categories;
    private OnCategoryClickListener clickListener;

    public CategoryAdapter(Context context, List<CategoryLabelEntity> items) {
        this.context = context;
        this.categories = items;
    }

    private int getViewHolderPosition(RecyclerView.ViewHolder holder) {
        // Layout position is where the row was last drawn, which can differ from the adapter
        // position while updates are pending.
        return holder.getLayoutPosition();
    }

    public CategoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.lo_category_label, parent, false);
        return new CategoryViewHolder(item);
    }

    public void bindHolder(CategoryViewHolder holder, int position) {
        CategoryLabelEntity item = categories.get(position);
        holder.colorLabel.setColor(item.getColor());
        holder.colorLabel.setText(item.getLabel());
    }

    public void setOnItemClickListener(OnCategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return this.categories != null ? this.categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only makes CategoryViewHolder.
        bindHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ColorLabelView colorLabel;

        CategoryViewHolder(View itemView) {
            super(itemView);
            colorLabel = itemView.findViewById(R.id.id_color_label);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getViewHolderPosition(this);
            if (CategoryAdapter.this.clickListener != null) {
                CategoryAdapter.this.clickListener.onClick(index, CategoryAdapter.this.categories.get(index));
            }
            // Runs whether or not a listener is set, and rebinds all rows.
            notifyDataSetChanged();
        }
    }

    public interface OnCategoryClickListener {
        void onClick(int position, CategoryLabelEntity item);
    }
}
