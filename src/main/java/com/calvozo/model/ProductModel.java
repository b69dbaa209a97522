/*
 * Plain mutable holder: each field keeps Java's default (0, null, false) until a setter runs, and
 * no setter checks or changes what it is given.
 */
package com.calvozo.model;

/**
 * One row of a grid: a catalog in Category's list, or one of a catalog's images in CatalogInfo's
 * (inCatalog 1), whose checked flag marks it for sharing.
 */
public class ProductModel {
    private int productId, image_id, inCatalog;
    private String slug, productName, productImage, stock, productPrice, mobile, image;
    /**
     * Kept on the model rather than on a CheckBox, because ProductAdapter reuses row views and
     * sets each box from this flag on every bind.
     */
    private boolean checked;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    /**
     * ProductAdapter treats only the value 1 as an image row; the default 0, or any other value,
     * makes a tappable catalog row.
     */
    public int getInCatalog() {
        return inCatalog;
    }

    public void setInCatalog(int inCatalog) {
        this.inCatalog = inCatalog;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
