/*
 * Backs a grid of picked photo paths that always ends with a camera cell. The camera cell is a
 * null entry kept last in `data`. addPhoto inserts paths before that entry, and a cell's delete
 * button removes its path. index selects the one cell whose delete button is visible. Every change
 * to the list resets index and refreshes the views, because positions shift.
 */
package com.tortavan.yt_express.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.tortavan.yt_express.R;
import com.tortavan.yt_express.model.DpOrSpConstant;
import com.tortavan.yt_express.utils.GlideAPP;
import com.tortavan.yt_express.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
    private final float pixelSize;
    private final int maxCount;
    private final int mipmapCamera;

    /**
     * The list always holds the null camera entry as its last element, so it is never empty.
     */
    private final List<String> data = new ArrayList<>();
    private RequestOptions options;
    /**
     * The position whose delete button shows; -1 means none. Values outside the list simply show
     * no button.
     */
    private int index = -1;

    /**
     * With maxCount 0 the camera cell is always hidden, since getCount() is at least 1.
     */
    public PhotoAdapter(float pixelSize) {
        this(pixelSize, 0, 0);
    }

    public PhotoAdapter(float pixelSize, int maxCount, int mipmapCamera) {
        this.pixelSize = pixelSize;
        this.maxCount = maxCount;
        this.mipmapCamera = mipmapCamera;
        this.data.add(null);
    }

    public void resetCloseBtn() {
        index = -1;
        notifyDataSetChanged();
    }

    public int closeBtnIndex() {
        return index;
    }

    public void setCloseBtnIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    public void addPhoto(String path) {
        if (path != null) {
            // Inserting at size-1 keeps the null last: [null] becomes ["a", null], then ["a", "b",
            // null].
            data.add(data.size() - 1, path);
            resetCloseBtn();
        }
    }

    public void reset() {
        data.clear();
        data.add(null);
        resetCloseBtn();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VH vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_img_del, parent, false);
            // The cell side is the photo size plus a margin of 6.5 times the sum of densityDpi/160
            // and density, rounded, which leaves room for the delete button.
            int size = Utils.pixel(pixelSize)
                    + Math.round(6.5F * (DpOrSpConstant.densityDpi / 160 + DpOrSpConstant.density));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
            convertView.setLayoutParams(params);
            vh = new VH();
            vh.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            vh.ib_del = (ImageView) convertView.findViewById(R.id.ib_del);
            vh.ib_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object o = v.getTag();
                    // The path comes from the button's tag. List.remove drops the first equal
                    // string, so with duplicate paths the earliest copy goes. The null camera
                    // entry is never a String and cannot be removed this way.
                    if (o instanceof String && data.remove(o)) {
                        resetCloseBtn();
                    }
                }
            });
            convertView.setTag(vh);
        } else {
            vh = (VH) convertView.getTag();
        }

        String path = getItem(position);
        vh.ib_del.setTag(path);

        if (path == null || position == getCount() - 1) {
            if (mipmapCamera > 0)
                GlideAPP.load(mipmapCamera, vh.iv_img);
            // Each photo adds one to the count: with maxCount 3, three photos plus the camera
            // entry give 4, which hides the camera cell.
            if (getCount() > maxCount)
                convertView.setVisibility(View.GONE);
            else
                convertView.setVisibility(View.VISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            // Options are built once on first use, with the same pixelSize-based override for
            // every photo.
            if (options == null) {
                options = new RequestOptions().
                        placeholder(R.mipmap.uni_loading_circle_pic).
                        error(R.mipmap.img_photo02).
                        centerCrop().
                        override(Utils.pixel(pixelSize));
            }
            GlideAPP.load(path, options, vh.iv_img);
        }

        // Recycled views are reset on each bind, so only the cell at index shows its delete
        // button.
        if (index == position) {
            vh.ib_del.setVisibility(View.VISIBLE);
        } else {
            vh.ib_del.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class VH {
        private ImageView iv_img;
        private ImageView ib_del;
    }
}
