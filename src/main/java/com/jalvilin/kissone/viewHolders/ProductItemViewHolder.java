/*
 * Shows one product in a list cell: the name as text, with the background and device picture both
 * picked by the product's toyType. The two lookup methods use the same 1-to-8 range, so the
 * background and the picture always match for a given type.
 */
package com.jalvilin.kissone.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.ProductInfo;

public class ProductItemViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout container;
    private TextView nameTV;
    private ImageView thumbIV;

    /**
     * Kept from the last bind; only updateProductInfo reads it.
     */
    private ProductInfo productInfo;

    public ProductItemViewHolder(View itemView) {
        super(itemView);
        this.initViews(itemView);
    }

    private void initViews(View itemView) {
        this.container = itemView.findViewById(R.id.container);
        this.nameTV = itemView.findViewById(R.id.name_tv);
        this.thumbIV = itemView.findViewById(R.id.thumb_iv);
    }

    /**
     * Both images come from the same toyType, so the background and device picture stay in step.
     */
    public void updateProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
        int bkId = this.getBKResIDByIndex(this.productInfo.toyType);
        // A toyType outside 1 to 8 gives 0, and setBackgroundResource(0) removes the background.
        this.container.setBackgroundResource(bkId);
        this.nameTV.setText(this.productInfo.toyName);
        int thumbId = this.getThumbIDByIndex(this.productInfo.toyType);
        this.thumbIV.setImageResource(thumbId);
    }

    /**
     * Types 1 to 8 map to product_bk1 to product_bk8 in order; anything else returns 0. For
     * example, type 3 gives product_bk3, and 0 or 9 gives 0.
     */
    private int getBKResIDByIndex(int index) {
        if (index == 1) {
            return R.mipmap.product_bk1;
        }
        else if (index == 2) {
            return R.mipmap.product_bk2;
        }
        else if (index == 3) {
            return R.mipmap.product_bk3;
        }
        else if (index == 4) {
            return R.mipmap.product_bk4;
        }
        else if (index == 5) {
            return R.mipmap.product_bk5;
        }
        else if (index == 6) {
            return R.mipmap.product_bk6;
        }
        else if (index == 7) {
            return R.mipmap.product_bk7;
        }
        else if (index == 8) {
            return R.mipmap.product_bk8;
        }
        else {
            return 0;
        }
    }

    /**
     * Same mapping rule as the background lookup: 1 to 8 give product_device1 to product_device8,
     * and any other value gives 0.
     */
    private int getThumbIDByIndex(int index) {
        if (index == 1) {
            return R.mipmap.product_device1;
        }
        else if (index == 2) {
            return R.mipmap.product_device2;
        }
        else if (index == 3) {
            return R.mipmap.product_device3;
        }
        else if (index == 4) {
            return R.mipmap.product_device4;
        }
        else if (index == 5) {
            return R.mipmap.product_device5;
        }
        else if (index == 6) {
            return R.mipmap.product_device6;
        }
        else if (index == 7) {
            return R.mipmap.product_device7;
        }
        else if (index == 8) {
            return R.mipmap.product_device8;
        }
        else {
            return 0;
        }
    }
}
