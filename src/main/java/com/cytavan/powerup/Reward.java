/*
 * Wraps one reward record from a JSON feed and exposes its fields through lazily cached getters.
 * Instances are built with inflate, which uses a nested "Reward" object when the outer model has
 * one and otherwise wraps the outer model as is. Each getter reads its key array on the first
 * call, normalises the value (plain text, upper-cased variant descriptions, blanked placeholder
 * images, formatted points), stores it in a backing field and returns that field from then on.
 * Variants are built by a shared resolver, and rewards compare equal by reward id alone.
 */
package com.cytavan.powerup;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class Reward extends JsonWrapperModel
{
    public static final DecimalFormat POINTS_FORMAT = new DecimalFormat("###,###,###,###");
    /**
     * Sentinel handed to getInteger as the default for PointCost; getPointsFormatted turns it into
     * an empty string rather than printing the minimum int.
     */
    public static final int POINTS_UNKNOWN = Integer.MIN_VALUE;
    private static final long serialVersionUID = 3L;
    /**
     * This evaluates to "com.cytavan.powerup.Reward.ser".
     */
    public static final String SERIALIZED_FILENAME = Reward.class.getPackage().getName() + '.' + Reward.class.getSimpleName() + ".ser";
    private static final String TAG = "Reward";
    
    private static final String[] INFLATION_KEY        = { "Reward"               };
    private static final String[] NAME_KEY             = { "Title"                };
    private static final String[] REWARDID_KEY         = { "RewardKey"            };
    private static final String[] DESCRIPTION_KEY      = { "FullDescription"      };
    private static final String[] MARKETINGTEXT_KEY    = { "MarketingText"        };
    /**
     * The ":::" separator and the "[ARRAY]" marker below are key-path syntax read by the inherited
     * getters, not literal JSON field names.
     */
    private static final String[] IMAGEURL_KEY         = { "Image:::LargeUrl"     };
    private static final String[] SMALL_IMAGEURL_KEY   = { "Image:::SmallUrl"     };
    private static final String[] REQUIRESADDRESS_KEY  = { "RequiresAddress"      };
    private static final String[] VARIANTS_KEY         = { "Variants:::[ARRAY]"   };
    private static final String[] POINTCOST_KEY        = { "PointCost"            };
    private static final String[] CATEGORY_KEY         = { "Category"             };
    private static final String[] LEGALTEXT_KEY        = { "LegalText"            };
    private static final String[] ACTIVE_KEY           = { "Active"               };

    static final String[] VARIANT_DESCRIPTION_KEY      = { "Description"          };
    static final String[] VARIANT_SKU_KEY              = { "Sku"                  };
    static final String[] VARIANT_ISINSTOCK_KEY        = { "IsInStock"            };

    /**
     * Turns one element of the Variants array into a Variant. It throws a RuntimeException if the
     * element is not a JSONObject or has a null or empty Sku, so a malformed variant stops
     * getVariants instead of being skipped.
     */
    private static final ValueResolver VARIANT_RESOLVER = new ValueResolver()
    {
        @Override
        public Object resolveValue(final Object unresolvedValue)
        {
            if (!(unresolvedValue instanceof JSONObject))
                throw new RuntimeException();
            
            final JSONObject jsonObj = (JSONObject)unresolvedValue;
            // The anonymous subclass wraps the bare JSONObject so the same keyed getters can be
            // used on it as on a full model.
            final JsonWrapperModel tmpMdl = new JsonWrapperModel(jsonObj){};
            final String description = tmpMdl.getString(VARIANT_DESCRIPTION_KEY).toUpperCase(App.LOCALE);
            final String sku = tmpMdl.getString(VARIANT_SKU_KEY);
            final boolean isInStock = tmpMdl.getBoolean(VARIANT_ISINSTOCK_KEY);
            if (sku == null || sku.length() == 0)
                throw new RuntimeException();
            return new Variant(description, sku, isInStock);
        }
    };

	public static Reward inflate(final JsonWrapperModel outerMdl)
    {
	    ArrayList<?> jsonObjs = outerMdl.getObjectsNamed(INFLATION_KEY, true);
	    // Only the first object found under "Reward" is used; any further matches are ignored.
	    return (jsonObjs.size() == 0) ? new Reward(outerMdl) : new Reward((JSONObject)jsonObjs.get(0));
    }
    
    private Reward(final JSONObject jsonObj)
    {
        super(jsonObj);
        precacheGetters();
    }
    
    private Reward(final JsonWrapperModel outerMdl)
    {
        super(outerMdl);
        precacheGetters();
    }
    
    enum Category
    {
        MERCH,
        COUPON,
        DIGITAL,
        SWEEPS,
        UNKNOWN;
        
        /**
         * Matches against the display names from toString, ignoring case. So "physical" gives
         * MERCH and "Digital Content" gives DIGITAL, but the order form "DigitalContent" falls
         * through to UNKNOWN.
         */
        public static Category parse(final String str)
        {
            return str.equalsIgnoreCase(MERCH.toString()) ? MERCH : str.equalsIgnoreCase(COUPON.toString()) ? COUPON : str.equalsIgnoreCase(DIGITAL.toString()) ? DIGITAL : str.equalsIgnoreCase(SWEEPS.toString()) ? SWEEPS : UNKNOWN;
        }
        
        /**
         * @return The readable display name of this category.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case MERCH:
                    return "Physical";
                case COUPON:
                    return "Coupon";
                case DIGITAL:
                    return "Digital Content";
                case SWEEPS:
                    return "Sweepstakes";
                default:
                    return "";
            }
        }
        
        /**
         * @return The name of this category in the form used for orders. Call toString() for UI purposes.
         */
        public String toOrderString()
        {
            // This differs from toString only for DIGITAL, which has no space here.
            switch (this)
            {
                case MERCH:
                    return "Physical";
                case COUPON:
                    return "Coupon";
                case DIGITAL:
                    return "DigitalContent";
                case SWEEPS:
                    return "Sweepstakes";
                default:
                    return "";
            }
        }
        
        public int getDisplayStringResId()
        {
            switch (this)
            {
                case MERCH:
                    return R.string.merch_notupper;
                case COUPON:
                    return R.string.coupons_notupper;
                case DIGITAL:
                    return R.string.rew_digital_notupper;
                case SWEEPS:
                    return R.string.sweeps_notupper;
                default:
                    // UNKNOWN has no category string of its own, so it falls back to the app name.
                    return R.string.app_name;
            }
        }
    }

    /**
     * Each backing field stays null until its getter first runs. After that the cached value is
     * returned as is, so later changes to the underlying JSON are not seen.
     */
    private String _legalText = null;
    @Getter
    public String getLegalText()
    {
        if (_legalText != null)
            return _legalText;
        _legalText = getString(LEGALTEXT_KEY);
        return _legalText;
    }
    
    private Category _category = null;
    @Getter
    public Category getCategory()
    {
        if (_category != null)
            return _category;
        _category = Category.parse(getString(CATEGORY_KEY));
        return _category;
    }
    
    private String _name = null;
    @Getter
    public String getName()
    {
        if (_name != null)
            return _name;
        _name = getHtmlToPlaintextString(NAME_KEY);
        return _name;
    }
    
    private String _rewardId = null;
    @Getter
    public String getRewardId()
    {
        if (_rewardId != null)
            return _rewardId;
        _rewardId = getString(REWARDID_KEY);
        return _rewardId;
    }
    
    private String _description = null;
    @Getter
    public String getDescription()
    {
        if (_description != null)
            return _description;
        // The legal text is appended after a blank line and the result is trimmed. For example,
        // "Mug" with empty legal text gives "Mug\n\n", which trims to "Mug".
        _description = (getHtmlToPlaintextString(DESCRIPTION_KEY) + "\n\n" + getHtmlToPlaintextString(LEGALTEXT_KEY)).trim();
        return _description;
    }
    
    private String _marketingText = null;
    @Getter
    public String getMarketingText()
    {
        if (_marketingText != null)
            return _marketingText;
        _marketingText = getString(MARKETINGTEXT_KEY);
        return _marketingText;
    }
    
    private String _imageURL = null;
    @Getter
    public String getImageURL()
    {
        if (_imageURL != null)
            return _imageURL;
        _imageURL = getString(IMAGEURL_KEY);
        
        // a url ending with the placeholder image counts as no image
        if (_imageURL.endsWith("no_image_b.jpg"))
        {
            // The empty string is cached as well, so the placeholder check runs only on the first
            // call.
            _imageURL = "";
        }
        else
        {
            // check to see if there is an exact match in the invalid url array
            for (String invalidBoxArtURL : Product.INVALID_BOXART_URLS) 
            {
                if (_imageURL.equals(invalidBoxArtURL)) 
                {
                    _imageURL = "";
                    break;
                }
            }
        }
        
        return _imageURL;
    }
    
    private String _smallImageURL = null;
    @Getter
    public String getSmallImageURL()
    {
        if (_smallImageURL != null)
            return _smallImageURL;
        _smallImageURL = getString(SMALL_IMAGEURL_KEY);

        // Same normalisation as getImageURL, applied to the small image URL.
        if (_smallImageURL.endsWith("no_image_b.jpg"))
        {
            _smallImageURL = "";
        }
        else
        {
            for (String invalidBoxArtURL : Product.INVALID_BOXART_URLS) 
            {
                if (_smallImageURL.equals(invalidBoxArtURL)) 
                {
                    _smallImageURL = "";
                    break;
                }
            }
        }
        
        return _smallImageURL;
    }
    
    private Boolean _isAddressRequired = null;
    @Getter
    public Boolean isAddressRequired()
    {
        if (_isAddressRequired != null)
            return _isAddressRequired;
        // The result of getBoolean is boxed on assignment, so a false value is also cached and is
        // not read again.
        _isAddressRequired = getBoolean(REQUIRESADDRESS_KEY);
        return _isAddressRequired;
    }
    
    private Boolean _isActive = null;
    @Getter
    public Boolean isActive()
    {
        if (_isActive != null)
            return _isActive;
        _isActive = getBoolean(ACTIVE_KEY);
        return _isActive;
    }
    
    /**
     * Variant value object. Its description is already upper-cased and its sku is non-empty when
     * built by VARIANT_RESOLVER.
     */
    public static class Variant implements Serializable
    {
        private static final long serialVersionUID = 3L;
        
        Variant(final String description, final String sku, final boolean isInStock)
        {
            this.description = description;
            this.sku = sku;
            this.isInStock = isInStock;
        }
        
        public final String description;
        public final String sku;
        public final boolean isInStock;
        
        @Override
        public boolean equals(final Object other)
        {
            // Two variants are equal when their skus match, whatever their description or stock
            // flag.
            return (other instanceof Variant) ? ((Variant)other).sku.equals(sku) : false;
        }
        
        @Override
        public int hashCode()
        {
            // The hash uses only the sku, so it stays consistent with equals.
            return 527 + (sku == null ? 0 : sku.hashCode());
        }
    }
    
    public Variant[] _variants = null;
    @Getter
    public Variant[] getVariants()
    {
        if (_variants != null)
            return _variants;
        // The resolver is applied to each array element. An empty array gives a zero-length
        // Variant array, which is non-null and so is cached.
        _variants = getObjectsNamed(VARIANTS_KEY, false, VARIANT_RESOLVER).toArray(new Variant[0]);
        return _variants;
    }
    
    private Integer _pointCost = null;
    @Getter
    public Integer getPointCost()
    {
        if (_pointCost != null)
            return _pointCost;
        // A missing PointCost becomes POINTS_UNKNOWN.
        _pointCost = getInteger(POINTCOST_KEY, POINTS_UNKNOWN);
        return _pointCost;
    }
    
    private String _pointsFormatted = null;
    
    @Getter
    public String getPointsFormatted()
    {
        if (_pointsFormatted != null)
            return _pointsFormatted;
        final int pointCost = getPointCost();
        if (pointCost == POINTS_UNKNOWN)
            _pointsFormatted = "";
        else
            _pointsFormatted = POINTS_FORMAT.format(pointCost);
        return _pointsFormatted;
    }
    
    @Override
    public boolean equals(final Object other)
    {
        // Rewards are compared by reward id only, so two wrappers around different JSON with the
        // same RewardKey are equal.
        return (other instanceof Reward) ? (((Reward)other).getRewardId().equals(getRewardId())) : false;
    }
    
    @Override
    public int hashCode()
    {
        final String rwdId = getRewardId();
        // Hashes the same reward id that equals compares, with 527 as the base when the id is
        // null.
        return 527 + (rwdId == null ? 0 : rwdId.hashCode());
    }
}
