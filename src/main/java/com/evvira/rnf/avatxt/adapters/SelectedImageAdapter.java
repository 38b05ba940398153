/*
 * RecyclerView adapter that shows bitmap thumbnails, each with a remove button. It keeps the list
 * passed to its constructor, so removeImage and clearImages change the caller's list. A remove
 * button tap passes the bound position to removeImage, which drops that bitmap and notifies the
 * view.
 */
package com.evvira.rnf.avatxt.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvira.rnf.avatxt.R;

import java.util.ArrayList;

public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.SelectedImageHolder> {
    ArrayList<Bitmap> images;

    public SelectedImageAdapter(ArrayList<Bitmap> images){
        this.images = images;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public SelectedImageAdapter.SelectedImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mms_selected_image_view,parent,false);
        return new SelectedImageHolder(view);
    }

    /**
     * Removes the first element equal to bitmap, not the element at index; index is only handed on
     * to notifyItemRemoved.
     */
    public void removeImage(Bitmap bitmap, int index) {
        images.remove(bitmap);
        // The full notifyDataSetChanged rebinds every row, refreshing the positions that click
        // listeners captured. For example, after removing item 0 of 3, the old item 2 gets a
        // listener with position 1.
        notifyItemRemoved(index);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(SelectedImageAdapter.SelectedImageHolder holder){
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final SelectedImageHolder holder, final int position) {
        Bitmap bitmap = images.get(position);
        holder.thumbnail.setImageBitmap(bitmap);
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the one captured at bind time and is refreshed only by the rebind in
                // removeImage.
                removeImage(getImage(position),position);
            }
        });
    }

    public void clearImages() {
        // No notify call is made here, so the thumbnails update only once the caller notifies the
        // adapter.
        images.clear();
    }

    public Bitmap getImage(int position) {
        return images.get(position);
    }


    public class SelectedImageHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView removeButton;
        public SelectedImageHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.selectedMmsImage);
            removeButton = (ImageView) itemView.findViewById(R.id.cancelMms);
        }
    }
}
