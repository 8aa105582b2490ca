/*
 * Fills each grid cell from its package model, reusing recycled cells and loading images through
 * the Picasso instance passed in.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.model.PackagesModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Cells of the payment screen's package grid: image, name and amount of each package.
 */
public class PackagesGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<PackagesModel> packages;
    private final Picasso picasso;

    public PackagesGridAdapter(Context context, List<PackagesModel> packages, Picasso picasso) {
        this.context = context;
        this.packages = packages;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public PackagesModel getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused as is; every field below is overwritten, so no value from its
        // previous package remains.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.com_gamota_item_package, parent, false);
        }
        PackagesModel item = packages.get(position);
        ((TextView) view.findViewById(R.id.com_gamota_package_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.com_gamota_package_price)).setText(item.getAmount());
        ImageView image = view.findViewById(R.id.com_gamota_package_image);
        // Picasso rejects an empty path, so a package without an image gets the placeholder
        // directly; setting it also clears a recycled cell's old picture.
        if (TextUtils.isEmpty(item.getImage())) {
            image.setImageResource(R.drawable.com_gamota_package_placeholder);
        } else {
            // The placeholder shows while the download is pending.
            picasso.load(item.getImage()).placeholder(R.drawable.com_gamota_package_placeholder).into(image);
        }
        return view;
    }
}
