/*
 * Shows a summary of one reward order (title, subtitle, points, image, and the shipping name,
 * email and optional address) and submits the order. The two factory methods store everything in
 * the argument bundle, and onCreate copies it into the fields. onCreateView draws the views from
 * those fields and registers this fragment for order results and window insets; onDestroyView
 * removes both registrations. A submit tap checks the fields, sends the order through
 * RequestManager and keeps the returned message id. The success and error callbacks act only when
 * their id matches, then clear the id and hide the blocking progress.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ToastUtil;

import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Receives order results as a RequestManager.OrderRewardListener, but only while registered
 * between onCreateView and onDestroyView.
 */
public class RewardSummaryFragment extends BaseFragment implements RequestManager.OrderRewardListener
{
    private static final String                             TAG = "RewardSummaryFragment";

    /**
     * Bundle keys shared by both factory methods and onCreate; each key string matches the name of
     * the field it fills.
     */
    private static final String                             WE_REWARD_PRODUCT_KEY = "mRewardProductKey";
    private static final String                             WE_REWARD_PRODUCT_SKU = "mRewardProductSku";
    private static final String                             WE_REWARD_TITLE = "mRewardTitle";
    private static final String                             WE_REWARD_SUB_TITLE = "mRewardSubTitle";
    private static final String                             WE_REWARD_IMAGE_URL = "mRewardImageUrl";
    private static final String                             WE_REWARD_POINTS_FORMATTED = "mRewardPointsFormatted";
    private static final String                             WE_REWARD_CATEGORY = "mRewardCategory";

    /**
     * Only newInstance writes these address keys, so for the no-address variant onCreate finds
     * them missing and falls back to empty strings.
     */
    private static final String                             WE_SHIP_FIRST_NAME = "mShipFirstName";
    private static final String                             WE_SHIP_LAST_NAME = "mShipLastName";
    private static final String                             WE_SHIP_EMAIL = "mShipEmail";
    private static final String                             WE_SHIP_ADDRESS_ONE = "mShipAddressOne";
    private static final String                             WE_SHIP_ADDRESS_TWO = "mShipAddressTwo";
    private static final String                             WE_SHIP_CITY = "mShipCity";
    private static final String                             WE_SHIP_STATE = "mShipState";
    private static final String                             WE_SHIP_POSTAL_CODE = "mShipPostalCode";

    /**
     * Set true by newInstance and false by newInstanceWithoutAddress; onCreate also reads a
     * missing flag as true.
     */
    private static final String                             WE_HAS_ADDRESS = "mHasAddress";

    /**
     * Root of the summary layout; setShippingInfo and setRewardInfo look up every view through it.
     */
    @FromXML(root = true, value = R.layout.fragment_reward_summary)
    private View                                            mRootView;

    @FromXML(R.id.rewardsummary_linearlayout)
    private LinearLayout                                    mLinearLayout;

    /**
     * Shipping block whose click opens shipping editing.
     */
    @FromXML(R.id.rewardsummary_sinfo_layout)
    private LinearLayout                                    mShipLinearLayout;

    /**
     * Reward and shipping fields start as empty strings, so the length checks in setRewardInfo,
     * setShippingInfo and submit do not meet null before arguments are read.
     */
    @SaveInstanceState
    private String                                          mRewardProductKey = "";

    @SaveInstanceState
    private String                                          mRewardProductSku = "";

    @SaveInstanceState
    private String                                          mRewardTitle = "";

    @SaveInstanceState
    private String                                          mRewardSubTitle = "";

    @SaveInstanceState
    private String                                          mRewardImageUrl = "";

    @SaveInstanceState
    private String                                          mRewardPointsFormatted = "";

    /**
     * UNKNOWN counts as no category: the submit check refuses to order with it.
     */
    @SaveInstanceState
    private Reward.Category                                 mRewardCategory = Reward.Category.UNKNOWN;

    @SaveInstanceState
    private String                                          mShipFirstName = "";

    @SaveInstanceState
    private String                                          mShipLastName = "";

    @SaveInstanceState
    private String                                          mShipEmail = "";

    @SaveInstanceState
    private String                                          mShipAddressOne = "";

    @SaveInstanceState
    private String                                          mShipAddressTwo = "";

    @SaveInstanceState
    private String                                          mShipCity = "";

    @SaveInstanceState
    private String                                          mShipState = "";

    @SaveInstanceState
    private String                                          mShipPostalCode = "";

    /**
     * When false, the address lines are hidden and the order is sent with a null address.
     */
    @SaveInstanceState
    private boolean                                         mHasAddress = true;

    /**
     * Id of the order request in flight, or empty when none; it is not marked for saved state, and
     * callbacks whose id differs are ignored.
     */
    private String                                          mOrderRewardMsgId = "";

    /**
     * Keeps left, top and right padding and replaces the bottom padding with the reported bottom
     * inset, so the lowest content sits above the inset area.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener    mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @Override
        public void onWindowInsetsAvailable(Rect windowInsets)
        {
            // The listener can be called when there is no view; the padding is then skipped.
            if (viewCreated() == true)
            {
                mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), windowInsets.bottom);
            }
        }
    };

    /**
     * Handles taps on both submit labels: validates, builds the optional address and sends the
     * order.
     */
    private final View.OnClickListener                      mSubmitOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (App.guardedAction("RewardSummaryFragment.mSubmitOnClickListener:") == true)
            {
                // The check below trims the names, email and SKU in place while testing them, so
                // the request and later screens get trimmed values; for example a first name "
                // Ann " becomes "Ann", while "   " fails. Because the || chain stops at the first
                // failure, fields after it are left untrimmed.
                if (viewCreated() == true)
                {
                    //The info better not be null (if it is, it means data wasn't configured properly)
                    if (mRewardCategory == null
                            || mRewardCategory == Reward.Category.UNKNOWN
                            || mShipFirstName == null
                            || (mShipFirstName = mShipFirstName.trim()).length() == 0
                            || mShipLastName == null
                            || (mShipLastName = mShipLastName.trim()).length() == 0
                            || mShipEmail == null
                            || (mShipEmail = mShipEmail.trim()).length() == 0
                            || mRewardProductSku == null
                            || (mRewardProductSku = mRewardProductSku.trim()).length() == 0)
                    {
                        // A missing category, name, email or SKU ends here and no request is sent.
                        ToastUtil.showToast(R.string.cannot_order_reward);
                    }
                    else
                    {
                        //If there is no address, it stays null
                        Address address = (mHasAddress == true)
                                ? new Address("", mShipCity, mShipPostalCode, mShipState, mShipAddressOne, mShipAddressTwo, "", "")
                                : null;

                        //Ensure valid address if present
                        if (address == null || address.isValidForRewardOrdering() == true)
                        {
                            // Reached with no address, or with an address that passes
                            // isValidForRewardOrdering; the returned id is kept so only this
                            // request's callback is handled.
                            mOrderRewardMsgId = RequestManager.instance().OrderReward(mRewardCategory, mRewardProductSku,
                                                                                      address,
                                                                                      mShipEmail,
                                                                                      mShipFirstName,
                                                                                      mShipLastName);
                            // A null id means no request went out, so the field goes back to the
                            // empty no-request state and no progress is shown.
                            if (mOrderRewardMsgId == null)
                            {
                                mOrderRewardMsgId = "";

                                ToastUtil.showToast(R.string.cannot_order_reward);
                            }
                            else
                            {
                                // Progress stays up until a matching success or error callback
                                // hides it.
                                setBlockingProgressVisible(true);
                            }
                        }
                        else
                        {
                            // An address was given but failed isValidForRewardOrdering.
                            ToastUtil.showToast(R.string.cannot_order_reward);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns to the newest shipping fragment if there is one and writes the current values into
     * its fields; otherwise opens a new shipping fragment built from every reward and shipping
     * field.
     */
    private final View.OnClickListener                      mEditShippingOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (App.guardedAction("RewardSummaryFragment.mEditShippingOnClickListener:") == true)
            {
                if (viewCreated() == true)
                {
                    RewardShippingFragment rwdShippingFrag = (RewardShippingFragment) App.navigateBackToNewestFragment(RewardShippingFragment.class);
                    if (rwdShippingFrag == null)
                    {
                        // Passes the address flag along, so a shipping screen opened from a
                        // no-address summary stays in that mode; the nanoTime string makes the
                        // last argument differ on each navigation.
                        App.navigateToFragment(RewardShippingFragment.newInstance(mRewardProductKey,
                                                                                  mRewardProductSku,
                                                                                  mRewardTitle, mRewardSubTitle,
                                                                                  mRewardImageUrl, mRewardPointsFormatted,
                                                                                  mRewardCategory,
                                                                                  mHasAddress, mShipFirstName, mShipLastName, mShipEmail, mShipAddressOne, mShipAddressTwo, mShipCity, mShipState, mShipPostalCode), true, String.valueOf(System.nanoTime()));
                    }
                    else
                    {
                        // Only the shipping fields are pushed into the existing fragment; its
                        // reward details are left as they were.
                        rwdShippingFrag.setTextFields(mShipFirstName, mShipLastName, mShipEmail, mShipAddressOne, mShipAddressTwo, mShipCity, mShipState, mShipPostalCode);
                    }

                }
            }
        }
    };


    /**
     * Builds a summary for a reward shipped to an address; every value goes into the argument
     * bundle and the address flag is stored as true.
     */
    public static RewardSummaryFragment newInstance(String rewardProductKey, String rewardProductSku, String rewardTitle, String rewardSubTitle, String rewardImageUrl, String rewardPointsFormatted, Reward.Category rewardCategory,
                                                    String shipFirstName, String shipLastName, String shipEmail, String shipAddressOne, String shipAddressTwo, String shipCity, String shipState, String shipPostalCode)
    {
        RewardSummaryFragment rewardSummaryFragment = new RewardSummaryFragment();

        Bundle args = new Bundle();

        args.putString(RewardSummaryFragment.WE_REWARD_PRODUCT_KEY, rewardProductKey);
        args.putString(RewardSummaryFragment.WE_REWARD_PRODUCT_SKU, rewardProductSku);
        args.putString(RewardSummaryFragment.WE_REWARD_TITLE, rewardTitle);
        args.putString(RewardSummaryFragment.WE_REWARD_SUB_TITLE, rewardSubTitle);
        args.putString(RewardSummaryFragment.WE_REWARD_IMAGE_URL, rewardImageUrl);
        args.putString(RewardSummaryFragment.WE_REWARD_POINTS_FORMATTED, rewardPointsFormatted);
        args.putSerializable(RewardSummaryFragment.WE_REWARD_CATEGORY, rewardCategory);

        args.putString(RewardSummaryFragment.WE_SHIP_FIRST_NAME, shipFirstName);
        args.putString(RewardSummaryFragment.WE_SHIP_LAST_NAME, shipLastName);
        args.putString(RewardSummaryFragment.WE_SHIP_EMAIL, shipEmail);
        args.putString(RewardSummaryFragment.WE_SHIP_ADDRESS_ONE, shipAddressOne);
        args.putString(RewardSummaryFragment.WE_SHIP_ADDRESS_TWO, shipAddressTwo);
        args.putString(RewardSummaryFragment.WE_SHIP_CITY, shipCity);
        args.putString(RewardSummaryFragment.WE_SHIP_STATE, shipState);
        args.putString(RewardSummaryFragment.WE_SHIP_POSTAL_CODE, shipPostalCode);

        args.putBoolean(RewardSummaryFragment.WE_HAS_ADDRESS, true);

        rewardSummaryFragment.setArguments(args);

        return(rewardSummaryFragment);
    }

    /**
     * Same as newInstance but stores no address keys and sets the address flag to false, so the
     * address is neither shown nor sent.
     */
    public static RewardSummaryFragment newInstanceWithoutAddress(String rewardProductKey, String rewardProductSku, String rewardTitle, String rewardSubTitle, String rewardImageUrl, String rewardPointsFormatted, Reward.Category rewardCategory,
                                                                  String shipFirstName, String shipLastName, String shipEmail)
    {
        RewardSummaryFragment rewardSummaryFragment = new RewardSummaryFragment();

        Bundle args = new Bundle();

        args.putString(RewardSummaryFragment.WE_REWARD_PRODUCT_KEY, rewardProductKey);
        args.putString(RewardSummaryFragment.WE_REWARD_PRODUCT_SKU, rewardProductSku);
        args.putString(RewardSummaryFragment.WE_REWARD_TITLE, rewardTitle);
        args.putString(RewardSummaryFragment.WE_REWARD_SUB_TITLE, rewardSubTitle);
        args.putString(RewardSummaryFragment.WE_REWARD_IMAGE_URL, rewardImageUrl);
        args.putString(RewardSummaryFragment.WE_REWARD_POINTS_FORMATTED, rewardPointsFormatted);
        args.putSerializable(RewardSummaryFragment.WE_REWARD_CATEGORY, rewardCategory);

        args.putString(RewardSummaryFragment.WE_SHIP_FIRST_NAME, shipFirstName);
        args.putString(RewardSummaryFragment.WE_SHIP_LAST_NAME, shipLastName);
        args.putString(RewardSummaryFragment.WE_SHIP_EMAIL, shipEmail);

        args.putBoolean(RewardSummaryFragment.WE_HAS_ADDRESS, false);

        rewardSummaryFragment.setArguments(args);

        return(rewardSummaryFragment);
    }



    /**
     * This screen loads nothing from resources.
     */
    @Override
    public void getDataFromResources(Resources res)
    {

    }

    /**
     * The id is cleared before anything else, so a repeated callback for the same id is ignored.
     * Progress is hidden even without a view, but moving on to the confirmation screen needs one.
     */
    @Override
    public void onOrderRewardSuccess(String msgId, String message, String orderNumber)
    {
        if (msgId.equals(mOrderRewardMsgId) == true)
        {
            mOrderRewardMsgId = "";

            setBlockingProgressVisible(false);

            if (viewCreated() == true)
            {
                // A null or blank order number becomes a fixed placeholder; for example "  " turns
                // into ORDER NUMBER UNKNOWN, while " 1042 " is passed on as "1042".
                if (orderNumber == null || (orderNumber = orderNumber.trim()).length() == 0)
                {
                    orderNumber = "ORDER NUMBER UNKNOWN";
                }

                // Hands every reward and shipping field plus the order number to the confirmation
                // screen.
                App.navigateToFragment(RewardConfirmationFragment.newInstance(mRewardProductKey, mRewardProductSku,
                        mRewardTitle, mRewardSubTitle,
                        mRewardImageUrl, mRewardPointsFormatted,
                        mRewardCategory,
                        mShipFirstName, mShipLastName, mShipEmail, mShipAddressOne, mShipAddressTwo, mShipCity, mShipState, mShipPostalCode,
                        mHasAddress, orderNumber), true, String.valueOf(System.nanoTime()));
            }
        }
    }

    /**
     * Mirrors the success path: a matching id is cleared and progress hidden, and the error toast
     * is shown only when a view exists.
     */
    @Override
    public void onOrderRewardError(String msgId, RequestManager.RequestError err)
    {
        if (msgId.equals(mOrderRewardMsgId) == true)
        {
            mOrderRewardMsgId = "";

            setBlockingProgressVisible(false);

            if (viewCreated() == true)
            {
                ToastUtil.showToast(R.string.cannot_order_reward);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Copies the arguments into the fields. getString with a default returns empty for a missing
     * key or a null value, so the string fields are never null after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            mRewardProductKey = getArguments().getString(RewardSummaryFragment.WE_REWARD_PRODUCT_KEY, "");
            mRewardProductSku = getArguments().getString(RewardSummaryFragment.WE_REWARD_PRODUCT_SKU, "");
            mRewardTitle = args.getString(RewardSummaryFragment.WE_REWARD_TITLE, "");
            mRewardSubTitle = args.getString(RewardSummaryFragment.WE_REWARD_SUB_TITLE, "");
            mRewardImageUrl = args.getString(RewardSummaryFragment.WE_REWARD_IMAGE_URL, "");
            mRewardPointsFormatted = args.getString(RewardSummaryFragment.WE_REWARD_POINTS_FORMATTED, "");
            // A missing category becomes UNKNOWN, which the submit check rejects.
            mRewardCategory = (Reward.Category) args.getSerializable(RewardSummaryFragment.WE_REWARD_CATEGORY);
            if (mRewardCategory == null)
            {
                mRewardCategory = Reward.Category.UNKNOWN;
            }

            mShipFirstName = getArguments().getString(RewardSummaryFragment.WE_SHIP_FIRST_NAME, "");
            mShipLastName = getArguments().getString(RewardSummaryFragment.WE_SHIP_LAST_NAME, "");
            mShipEmail = getArguments().getString(RewardSummaryFragment.WE_SHIP_EMAIL, "");
            mShipAddressOne = getArguments().getString(RewardSummaryFragment.WE_SHIP_ADDRESS_ONE, "");
            mShipAddressTwo = getArguments().getString(RewardSummaryFragment.WE_SHIP_ADDRESS_TWO, "");
            mShipCity = getArguments().getString(RewardSummaryFragment.WE_SHIP_CITY, "");
            mShipState = getArguments().getString(RewardSummaryFragment.WE_SHIP_STATE, "");
            mShipPostalCode = getArguments().getString(RewardSummaryFragment.WE_SHIP_POSTAL_CODE, "");

            mHasAddress = getArguments().getBoolean(RewardSummaryFragment.WE_HAS_ADDRESS, true);
        }
    }

    /**
     * Action bar for this screen: no tabs, up navigation titled with the rewards string, a solid
     * background, and padding for the root view.
     */
    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        ActionBarManager.instance().beginConfiguration()
                .withoutTabs()
                .withUpNavigation(R.string.rewards)
                .withSolidBackground()
                .withPaddedView(mRootView)
                .commit();
    }

    /**
     * The super call runs first because everything below uses mRootView and mShipLinearLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup      container,
                             Bundle         savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        TextView topSubmitTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_submit_toptextview);
        TextView bottomSubmitTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_submit_bottomtextview);

        // Both redraws read the fields set in onCreate or later by updateShippingInfo.
        setShippingInfo();
        setRewardInfo();

        mShipLinearLayout.setOnClickListener(mEditShippingOnClickListener);
        topSubmitTextView.setOnClickListener(mSubmitOnClickListener);
        bottomSubmitTextView.setOnClickListener(mSubmitOnClickListener);

        // Paired with removal in onDestroyView, so order callbacks arrive only while a view
        // exists.
        RequestManager.instance().addOrderRewardListener(this);

        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return(mRootView);
    }

    /**
     * Redraws the shipping block from the fields and does nothing without a view. The city line is
     * built as city, comma, state, space, postal code, for example "Austin, TX 78701".
     */
    public void setShippingInfo()
    {
        if (viewCreated() == true)
        {
            TextView nameTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_name_textview);
            TextView addressOneTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_lineone_textview);
            TextView addressTwoTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_linetwo_textview);
            TextView cityStateZipTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_citystatezip_textview);
            TextView emailTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddress_email_textview);
            TextView shippingAddressLabel = (TextView) mRootView.findViewById(R.id.rewardsummary_shippingaddresstitle_textview);

            // With no address, the address lines and their label are hidden and only name and
            // email are shown.
            if(!mHasAddress)
            {
                addressOneTextView.setVisibility(View.GONE);
                addressTwoTextView.setVisibility(View.GONE);
                cityStateZipTextView.setVisibility(View.GONE);
                shippingAddressLabel.setVisibility(View.GONE);
            }
            else
            {
                addressOneTextView.setVisibility(View.VISIBLE);
                addressTwoTextView.setVisibility(View.VISIBLE);
                cityStateZipTextView.setVisibility(View.VISIBLE);
                shippingAddressLabel.setVisibility(View.VISIBLE);

                addressOneTextView.setText(mShipAddressOne);
                // An empty second line is hidden, which overrides the VISIBLE set just above.
                if (mShipAddressTwo.length() > 0)
                {
                    addressTwoTextView.setText(mShipAddressTwo);
                    addressTwoTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    addressTwoTextView.setVisibility(View.GONE);
                }

                //Info We're Setting
                cityStateZipTextView.setText(mShipCity + ", " + mShipState + " " + mShipPostalCode);
            }

            // First and last name are joined with a space and trimmed, so an empty last name gives
            // "Ann", not "Ann ".
            nameTextView.setText((mShipFirstName + " " + mShipLastName).trim());
            emailTextView.setText(mShipEmail);
        }
    }

    /**
     * Replaces all eight shipping fields, turning null into empty and trimming each one, then
     * redraws; the address flag and reward fields stay unchanged.
     */
    public void updateShippingInfo(String shipFirstName, String shipLastName, String shipEmail, String shipAddressOne, String shipAddressTwo, String shipCity, String shipState, String shipPostalCode)
    {
        //Assignment
        mShipFirstName = shipFirstName;
        mShipLastName = shipLastName;
        mShipEmail = shipEmail;
        mShipAddressOne = shipAddressOne;
        mShipAddressTwo = shipAddressTwo;
        mShipCity = shipCity;
        mShipState = shipState;
        mShipPostalCode = shipPostalCode;

        //Defaulting
        if (mShipFirstName == null)
        {
            mShipFirstName = "";
        }
        if (mShipLastName == null)
        {
            mShipLastName = "";
        }
        if (mShipEmail == null)
        {
            mShipEmail = "";
        }
        if (mShipAddressOne == null)
        {
            mShipAddressOne = "";
        }
        if (mShipAddressTwo == null)
        {
            mShipAddressTwo = "";
        }
        if (mShipCity == null)
        {
            mShipCity = "";
        }
        if (mShipState == null)
        {
            mShipState = "";
        }
        if (mShipPostalCode == null)
        {
            mShipPostalCode = "";
        }

        //Trim
        mShipFirstName = mShipFirstName.trim();
        mShipLastName = mShipLastName.trim();
        mShipEmail = mShipEmail.trim();
        mShipAddressOne = mShipAddressOne.trim();
        mShipAddressTwo = mShipAddressTwo.trim();
        mShipCity = mShipCity.trim();
        mShipState = mShipState.trim();
        mShipPostalCode = mShipPostalCode.trim();

        // Without a view setShippingInfo does nothing, but the fields still hold the new values
        // for the next onCreateView.
        setShippingInfo();
    }

    /**
     * Unlike setShippingInfo this has no view check, so it needs mRootView to exist; it is called
     * from onCreateView.
     */
    public void setRewardInfo()
    {
        ImageView rewardImageView = (ImageView) mRootView.findViewById(R.id.rewardsummary_productimageview);
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_titletextview);
        TextView subTitleTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_subtitletextview);
        TextView pointsTextView = (TextView) mRootView.findViewById(R.id.rewardsummary_pointcosttextview);

        titleTextView.setText(mRewardTitle);
        subTitleTextView.setText(mRewardSubTitle);
        pointsTextView.setText(mRewardPointsFormatted);

        // The subtitle row is hidden when the subtitle is empty.
        if (mRewardSubTitle.length() != 0)
        {
            subTitleTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            subTitleTextView.setVisibility(View.GONE);
        }

        // The image view's tag holds the URL last requested for it. A load starts only when there
        // is no tag or it differs, so a repeat call with the same URL does not start a second
        // load.
        Object mainImageViewTag = rewardImageView.getTag();

        if (mainImageViewTag == null ||
                ((String) mainImageViewTag).equals(mRewardImageUrl) == false)
        {
            //Set The New Image Tag
            rewardImageView.setTag(mRewardImageUrl);

            //Start Loading It
            new ImageLoader(TAG + "." + UUID.randomUUID().toString(), rewardImageView).start(mRewardImageUrl);
        }
    }

    /**
     * Removes both listeners added in onCreateView, after the super call.
     */
    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");

        super.onDestroyView();

        RequestManager.instance().removeOrderRewardListener(this);

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    }
}
