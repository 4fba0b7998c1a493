/*
 * Shows the user's cart as a list with a header holding the item count and a checkout button and a
 * footer holding the total and a second checkout button. populateListView builds a
 * CartArrayAdapter over the list returned by App.getUser_2().getCart() and attaches
 * mCartDataSetObserver, so every adapter change (quantity edit, removal, clear) reruns the count,
 * empty-state and total updates. Checkout hands the cart items to App.checkout and clears the
 * adapter a second later. onDestroyView detaches the observer, drops the adapter and cancels image
 * loads tagged with TAG; window insets pad the root's sides and the footer's bottom.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class CartFragment extends BaseFragment
{
    private static final String   TAG = "CartFragment";
    @FromXML(R.id.cart_emptycarttextview    ) private View          mEmptyCartView;
    @FromXML(R.id.cart_listview             ) private ListView      mListView;
    @FromXML(root = true, value = R.layout.fragment_cart) private ViewGroup mRootView;
    private View                                                    mListViewHeader;
    private View                                                    mListViewFooter;
    /**
     * Bottom padding the footer layout declares, captured once so inset padding is added to it
     * rather than to an already padded value.
     */
    private       int                                               mListViewFooterPaddingBottom;
    private       CartArrayAdapter                                  mCartAdapter;

    @Override
    protected void handleWindowInsets(Rect windowInsets) {
        ViewUtil.setPadding(mRootView, windowInsets.left, Integer.MIN_VALUE, windowInsets.right, Integer.MIN_VALUE);
        // Recomputed from the saved base every time, e.g. base 16 plus inset 48 gives 64, so
        // repeated inset callbacks do not stack.
        ViewUtil.setPadding(mListViewFooter, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, mListViewFooterPaddingBottom + windowInsets.bottom);
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);       
    }

    @Override 
    public void getDataFromResources(Resources resources) {
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        // Action bar for this screen: no tabs, up navigation titled with the cart string, solid
        // background, and mRootView padded by it.
        ActionBarManager.instance().beginConfiguration()
        .withoutTabs()
        .withUpNavigation(R.string.cart)
        .withSolidBackground()
        .withPaddedView(mRootView)
        .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // The list header contains the item count and a checkout button
        mListViewHeader = inflater.inflate(R.layout.view_cart_listheader, mListView, false);
        mListViewHeader.findViewById(R.id.cart_header_checkout_textview).setOnClickListener(mCheckoutOnClickListener);
        mListView.addHeaderView(mListViewHeader);
        mListView.setHeaderDividersEnabled(false);

        // The list footer contains a subtotal, etc.
        mListViewFooter = inflater.inflate(R.layout.view_cart_listfooter, mListView, false);
        mListViewFooter.findViewById(R.id.cart_footer_dashedaligner).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mListViewFooter.findViewById(R.id.cart_footer_checkoutttextview).setOnClickListener(mCheckoutOnClickListener);
        mListView.addFooterView(mListViewFooter);
        mListView.setFooterDividersEnabled(false);
        // Read right after inflation, before handleWindowInsets can change it.
        mListViewFooterPaddingBottom = mListViewFooter.getPaddingBottom();

        populateListView();

        this.setAdjustForWindowInsets(true, null, null);

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        // The adapter exists only if populateListView ran while the view was created.
        if (mCartAdapter != null) {
            mCartAdapter.unregisterDataSetObserver(mCartDataSetObserver);
        }
        mCartAdapter = null;
        // Cancels image loads registered under this fragment's TAG, which the row adapter uses as
        // the start of each loader tag.
        ImageLoader.cancelAll(TAG);
        super.onDestroyView();
    }

    //---Event listeners----------------------------------------------------------------------------

    private final View.OnClickListener mCheckoutOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The guard key includes the clicked view's id, so the header and footer checkout
            // buttons pass distinct keys.
            if (App.guardedAction("CartFragment.mCheckoutOnClickListener:" + ViewUtil.uniqueViewId(v))
                    && viewCreated()) {
                // toArray with an empty array returns a new array holding the cart items as they
                // are at click time.
                App.checkout(false, App.getUser_2().getCart().toArray(new CartItem[0]));

                // After one second on the main thread the adapter is cleared, unless onDestroyView
                // has already set it to null; clear notifies the observer, which then shows the
                // empty-cart view.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        if (mCartAdapter != null) {
                            mCartAdapter.clear();
                        }
                    }
                }, 1000);
            }
        }
    };

    //---Extra--------------------------------------------------------------------------------------

    private void populateListView() {
        // Does nothing without a view; onCreateView calls it after the header and footer exist,
        // which the updates below write into.
        if (viewCreated()) {
            updateEmptyCartViewState();
            updateTotalPrice();

            // A fresh adapter is built on each call and the observer is registered on it, so later
            // changes refresh header and footer.
            mCartAdapter = new CartArrayAdapter(getActivity(), App.getUser_2().getCart());
            mCartAdapter.registerDataSetObserver(mCartDataSetObserver); // Keeps the count and total in sync with the cart
            mListView.setAdapter(mCartAdapter);
        }
    }

    private void updateEmptyCartViewState() {
        if (viewCreated()) {
            // Counts total quantity, not rows: one row with quantity 3 shows 3 items.
            int cartSize = App.getUser_2().getCartTotalQuantity();
            if (cartSize == 0) {
                mEmptyCartView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mEmptyCartView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);

                String numResultsStr = new StringBuilder()
                .append(cartSize)
                .append(" ")
                .append(cartSize == 1 ? getString(R.string.item_in_cart) : getString(R.string.items_in_cart))
                .toString(); 

                SpannableStringBuilder sb = new SpannableStringBuilder(numResultsStr);
                final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
                // Only the digits are bold: for 12 the span covers characters 0 to 2 of the text
                // built above.
                sb.setSpan(bss, 0, String.valueOf(cartSize).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // Make the count bold

                ((TextView) mListViewHeader.findViewById(R.id.cart_header_count_textview)).setText(sb);
            }
        }
    }

    private void updateTotalPrice() {
        if (viewCreated()) {
            // Sums price times quantity over the cart in float, e.g. 2 at 19.99 plus 1 at 5.00
            // gives 44.98.
            float totalPrice = 0;
            ArrayList<CartItem> cartItems = App.getUser_2().getCart();      
            for (CartItem cartItem : cartItems) {
                totalPrice += cartItem.getPrice() * cartItem.getQuantity();
            }
            ((TextView)mListViewFooter.findViewById(R.id.cart_footer_yourtotalvaluetextview)).setText(App.makeCurrencyFormattedString(totalPrice));
        }
    }

    /**
     * Custom adapter that overrides getView() and displays
     * our customized list view.
     */
    static class CartArrayAdapter extends ArrayAdapter<CartItem> {
        
        private final Context              mContext;
        /**
         * The same list handed to ArrayAdapter, so positions here match the adapter's items and
         * remove() on the adapter changes it.
         */
        ArrayList<CartItem>                mCartItems;
        /**
         * Labels for the quantity spinner; index i stands for quantity i+1, as used by
         * setSelection and by mQuantitySelectedListener.
         */
        private final String []            mQuantityStrings;

        public CartArrayAdapter(Context context, ArrayList<CartItem> cartItems) {
            super(context, R.layout.view_cart_listitem, cartItems);
            mContext = context;
            mCartItems = cartItems;
            mQuantityStrings = context.getResources().getStringArray(R.array.cart_quantities_array);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            CartItem cartItem = mCartItems.get(position);
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(R.layout.view_cart_listitem, parent, false);
            }
            // The row tag holds the identity hash of the item whose art was last loaded into it,
            // so a recycled row reloads art only when it now shows a different item.
            Object rowTag = row.getTag();
            int cartItemHash = System.identityHashCode(cartItem);

            // Thumbnail art
            ImageView artImageView = ((ImageView) row.findViewById(R.id.cart_listitem_artimageview));
            // The position is read back by mOnImageClickListener to find the tapped item.
            artImageView.setTag(position);
            artImageView.setOnClickListener(mOnImageClickListener);
            if (rowTag == null || (Integer)rowTag != cartItemHash) {
                new ImageLoader(TAG + ":" + ViewUtil.uniqueViewId(row), artImageView)
                .setCacheDuration(86400000)
                .start(cartItem.getBoxArtURL());
                row.setTag(cartItemHash);
            }        

            // "Remove Item" button
            View headerView = row.findViewById(R.id.cart_listitem_removeitemtextview);
            headerView.setOnClickListener(mRemoveItemOnClickListener);
            // The remove listener reads the item to delete from this tag.
            headerView.setTag(cartItem);

            // The dashed aligner view below the details section
            row.findViewById(R.id.cart_listitem_dashedaligner).setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The quantity spinner
            Spinner quantitySpinner = (Spinner) row.findViewById(R.id.cart_listitem_quantityspinner);
            // The tag lets the shared selection listener know which item a spinner belongs to.
            quantitySpinner.setTag(cartItem);
            ArrayAdapter<String> quantityAdapter = new ArrayAdapter<String>(mContext, R.layout.view_cart_spinneritem, mQuantityStrings);
            quantityAdapter.setDropDownViewResource(R.layout.view_search_spinnerdropdown);
            quantitySpinner.setAdapter(quantityAdapter);
            // Quantity 1 selects index 0, quantity 3 selects index 2.
            quantitySpinner.setSelection(cartItem.getQuantity()-1);
            quantitySpinner.setOnItemSelectedListener(mQuantitySelectedListener);

            // Title, platform, and condition
            ((TextView)row.findViewById(R.id.cart_listitem_titletextview)).setText(cartItem.getTitle());
            // A non-empty platform gets the divider string appended, giving platform, divider,
            // condition; otherwise only the condition shows.
            String platform = cartItem.getPlatformString();
            if (platform == null || platform.length() == 0) {
                platform = "";
            } else {
                platform = new StringBuilder()
                .append(platform)
                .append(mContext.getString(R.string.vertical_divider))
                .toString();
            }
            String condition = mContext.getString(cartItem.getCondition().getDisplayStringResId());
            // Prerelease variants show the preorder label and a space between platform and
            // condition.
            if (cartItem.getVariant().getAvailability() == ProductVariant.Availability.PRERELEASE) {
                ((TextView)row.findViewById(R.id.cart_listitem_platformconditiontextview))
                .setText(new StringBuilder()
                .append(platform)
                .append(mContext.getString(R.string.preorder_notupper))
                .append(" ")
                .append(condition)
                .toString());
            } else {
                ((TextView)row.findViewById(R.id.cart_listitem_platformconditiontextview))
                .setText(new StringBuilder()
                .append(platform)
                .append(condition)
                .toString());
            }

            // Total
            ((TextView)row.findViewById(R.id.cart_listitem_totalvaluetextview)).setText(App.makeCurrencyFormattedString(cartItem.getPrice() * cartItem.getQuantity()));

            return row;
        }

        //---Event listeners----------------------------------------------------------------------

        private final View.OnClickListener mRemoveItemOnClickListener = new View.OnClickListener() {
            @Override public void onClick(final View v) {
                Log.i(TAG, "mRemoveItemOnClickListener.onClick");
                // Removal happens only after the user confirms the dialog; the negative button has
                // no action.
                if (App.guardedAction("CartFragment.mRemoveItemOnClickListener")) {
                    AlertDialogUtil.showAlertDialog(
                            Integer.valueOf(R.string.cart_remove_item_title), Integer.valueOf(R.string.cart_remove_item_msg),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // ArrayAdapter.remove deletes the tagged item from
                                        // mCartItems and notifies observers, which refreshes the
                                        // count and total.
                                        remove((CartItem) v.getTag());
                                    } catch (Exception e) { }
                                }
                            },
                            null);
                }
            }
        };

        private final View.OnClickListener mOnImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mOnImageClickListener.onClick");
                if (App.guardedAction("CartFragment.mOnImageClickListener")) {
                    // The tag set in getView holds the row position, used to look up the item.
                    CartItem cartItem = mCartItems.get((Integer) v.getTag());
                    App.navigateToProduct(cartItem.getProductId());
                }
            }
        };

        /**
         * Attached to the quantity spinner; updates the item's quantity
         * when a different quantity is selected.
         */
        private final AdapterView.OnItemSelectedListener mQuantitySelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CartItem cartItem = (CartItem)parent.getTag();
                // Spinner position p means quantity p+1; skipping equal values stops the selection
                // made in getView from triggering another refresh cycle.
                if (cartItem.getQuantity() != position + 1) {
                    cartItem.setQuantity(position + 1);
                    notifyDataSetChanged();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
    }

    /**
     * Attached to each adapter built in populateListView; every notify refreshes the header count,
     * empty state and footer total.
     */
    private DataSetObserver mCartDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyCartViewState();
            updateTotalPrice();
        }
    };
}
