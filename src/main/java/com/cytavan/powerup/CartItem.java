/*
 * Holds one cart entry: a product, the SKU that picks its variant, a pickup method and a quantity.
 * Price, condition and variant are looked up from the product by SKU on every call, so an
 * unmatched SKU gives price 0 and UNKNOWN condition. Quantity starts at 1; values below 0 become 0
 * and values above 10 are rejected without change. The class is Serializable and exposes a file
 * name constant for storing instances.
 */
package com.cytavan.powerup;

import java.io.Serializable;

/**
 * Represents a product variant, identified by its SKU, added to the shopping cart.
 */
public class CartItem                       implements Serializable 
{
    /**
     * Serialized instances deserialize only when their stored value matches this one.
     */
    private static final long                serialVersionUID = 3;
    private static final String             TAG = "CartItem";
    public static final String              SERIALIZED_FILENAME = "com.cytavan.powerup.CartItem.ser";

    private static final int                MAX_CART_QUANTITY = 10;
    private static final int                MIN_CART_QUANTITY = 0;

    private final Product                  _product;
    private final String                   _sku;
    private PickupMethod                   _pickupMethod;
    /**
     * New items start with a quantity of 1.
     */
    private int                            _quantity = 1;

    enum PickupMethod {
        STORE,
        ONLINE,
    };

    //---Methods and Functions----------------------------------------------------------------------

    public CartItem(Product product, String sku) {
        _product = product;
        _sku = sku;
    }

    public String getBoxArtURL() {
        return App.makeImageURL(_product.getBoxArtURL());
    }
    
    public String getSku() {
        return _sku;
    }

    public PickupMethod getPickupMethod() {
        // A null pickup method, including after setPickupMethod(null), reads back as STORE and is
        // stored that way.
        if (_pickupMethod == null) {
            _pickupMethod = PickupMethod.STORE;
        }
        return _pickupMethod;
    }
    
    public void setPickupMethod(PickupMethod pickupMethod) {
        _pickupMethod = pickupMethod;
    }
    
    public float getPrice() {
        ProductVariant variant = getVariant();
        return variant == null ? 0 : variant.getPrice();
    }

    public String getTitle() {
        return _product.getTitle();
    }

    public String getProductId() {
        return _product.getProductId();
    }

    public String getPlatformString() {
        return _product.getPlatformString();
    }

    public int getQuantity() {
        return _quantity;
    }
    
    public boolean setQuantity(int newQty) {
        // setQuantity(-3) stores 0 and returns true; setQuantity(11) keeps the old value and
        // returns false.
        if (newQty < MIN_CART_QUANTITY) newQty = MIN_CART_QUANTITY;
        if (newQty > MAX_CART_QUANTITY) {
            return false;
        }
        _quantity = newQty;
        return true;
    }

    /**
     * @return true if successful (cart wasn't already at the maximum).
     */
    public boolean incrementQuantity() {
        // At quantity 10 this asks for 11 and returns false.
        return setQuantity(_quantity+1); // Will verify that we didn't go over the max
    }

    public ProductVariant.Condition getCondition() {
        ProductVariant variant = getVariant();
        return variant == null ? ProductVariant.Condition.UNKNOWN : variant.getCondition();
    }
    
    public ProductVariant getVariant() {
        // Looked up on every call rather than cached, so it follows the product's current
        // variants.
        return _product.findVariantWithSku(_sku);
    }

    public Product getProduct() {
        return _product;
    }

    public boolean isValid() {
        // Checks short-circuit in order, so a null or empty SKU or null product returns false
        // before any variant lookup.
        return _sku != null && _sku.length() != 0
                && _product != null
                && getVariant() != null;
    }
}
