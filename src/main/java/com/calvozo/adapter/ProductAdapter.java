/*
 * Binds a list of ProductModel to product_item rows for a RecyclerView. Each bind writes every
 * view and listener from the model at that position, because holders are reused across positions
 * and would otherwise keep another row's text, image, checkbox state or click target. A checkbox
 * writes straight into its model, so checked state lives in the list that the adapter shares with
 * its caller, not in the views. The Activity is kept apart from the Context because it starts
 * CatalogInfo.
 */
package com.calvozo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvozo.CatalogInfo;
import com.calvozo.R;
import com.calvozo.model.ProductModel;

import java.util.ArrayList;

/**
 * Shows each ProductModel as its image, name and price. Rows of a catalog (inCatalog 1) carry a
 * checkbox bound to the row's checked flag; any other row opens its catalog in CatalogInfo.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
    Context context;
    ArrayList<ProductModel> productModelsArray;
    Activity activity;

    public ProductAdapter(Context context, ArrayList<ProductModel> productModelsArray, Activity activity) {
        this.context = context;
        this.productModelsArray = productModelsArray;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are read against it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ProductModel productModel = productModelsArray.get(position);
        holder.productName.setText(productModel.getProductName());
        // The price string is shown as it comes, so "450" becomes "Rs. 450"; a null price would
        // show "Rs. null".
        holder.productPrice.setText("Rs. " + productModel.getProductPrice());
        // Glide loads asynchronously and replaces whatever image a reused holder last showed once
        // the load lands.
        Glide.with(context).load(productModel.getProductImage()).into(holder.productImage);
        boolean inCatalog = productModel.getInCatalog() == 1;
        // GONE rather than INVISIBLE, so catalog rows take no space for the box.
        holder.checkBox.setVisibility(inCatalog ? View.VISIBLE : View.GONE);
        // Cleared first, so that a recycled row's listener doesn't write this row's state elsewhere.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(productModel.isChecked());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writing to the model is what lets a later bind, or CatalogInfoTest's fresh
                // binds, see the user's choice.
                productModel.setChecked(b);
            }
        });
        // Image rows get null explicitly, so a holder reused from a catalog row doesn't keep a
        // listener that opens that other catalog.
        holder.itemView.setOnClickListener(inCatalog ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CatalogInfo.class);
                // The id goes as a string; a model with id 103 sends "103", which CategoryTest
                // checks.
                intent.putExtra("id", String.valueOf(productModel.getProductId()));
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return productModelsArray.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView productName, productPrice;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.productImage);
            productName = itemView.findViewById(R.id.productName);
            productPrice = itemView.findViewById(R.id.productPrice);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }
}
