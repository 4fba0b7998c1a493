/*
 * Keeps the home-screen banners in one shared set guarded by sLock and hands out copies of it.
 * getHomeBanners and attemptToMakeHomeBannersReady send a RequestManager request when the banners
 * are missing, stale or all backups. HomeBannersListener takes the reply, installs it when
 * newBannersAreBetterThanOrEqualToOldBanners allows, and fires the queued ready callbacks. Each
 * installed set is also serialized into shared preferences, and getHomeBanners reads it back, or
 * falls back to HomeBanner backups, when fewer than three banners are held. The methods nest their
 * synchronized blocks, which works because Java locks are re-entrant for the same thread.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.util.Base64;

import com.cytavan.powerup.utils.SharedPrefUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;

public final class BannerManager
{
    private static final String TAG = BannerManager.class.getSimpleName();
    /**
     * Banners fetched more than a minute ago no longer count as ready, so the next attempt
     * requests them again.
     */
    private static final long BANNER_EXPIRATION_TIME_MS = 60000;
    private static final long BANNER_RETRY_TICK_MS = 20000;

    public static interface HomeBannersReadyCallback
    {
        public void OnHomeBannersReady(boolean isReady);
    }

    // **ABSOLUTELY MUST** be obtained before accessing
    // ANY private members in this class!!
    static final Object sLock = new Object();

    //
    // BEGIN: All members should be touched only when users hold the lock.
    //
    static String sGetHomeBannersMsgId = "";
    /**
     * Zero means no set has been installed yet; only replaceOldBannersWithNewBanners sets it, and
     * reading the cache leaves it alone.
     */
    private static long sBannerRetrievalTimeMs = 0;
    /**
     * TreeSet keeps banners in their natural order and drops any that compare equal, so it can
     * hold fewer banners than were passed in.
     */
    private static final TreeSet<HomeBanner> sHomeBanners = new TreeSet<HomeBanner>();
    /**
     * Callbacks wait here until the next dispatch, which calls each one and then empties the set;
     * adding the same callback twice queues it once.
     */
    private static final HashSet<HomeBannersReadyCallback> sReadyCallbacks
        = new HashSet<HomeBannersReadyCallback>();
    //
    // END: All members should be touched only when users hold the lock.
    //

    static final RequestManager.GetHomeBannersListener sGetHomeBannersListener = new HomeBannersListener();
       
    public static ArrayList<HomeBanner> getHomeBanners()
    {
        synchronized (sLock)
        {
            // Attempt to ensure we have banners.
            attemptToMakeHomeBannersReady(null);

            // If we don't have at least three banners,
            // try to read them from the disk cache.
            if (sHomeBanners.size() < 3)
            {
                // Cached banners replace the current set but leave sBannerRetrievalTimeMs
                // untouched, so on their own they never make bannersAreReady true.
                readBannersFromSharedPrefs();

                // No cache, so convert list to all backups.
                if (sHomeBanners.size() < 3)
                    replaceOldBannersWithNewBanners(
                        HomeBanner.getBackupBanners(Integer.MAX_VALUE));
            }

            // Such a failure should never happen.
            if (sHomeBanners.size() < 3)
            {
                String errMsg = TAG + ": RETURNING LESS THAN THREE HOMEBANNERS SHOULD NEVER HAPPEN";
                throw new RuntimeException(errMsg);
            }

            // A copy is returned so callers cannot change the shared set outside the lock.
            return new ArrayList<HomeBanner>(sHomeBanners); 
        }
    }
    
    /**
     * The callback is queued before the check so the immediate dispatch includes it; when banners
     * are not ready it stays queued until HomeBannersListener dispatches on the reply.
     */
    public static void attemptToMakeHomeBannersReady(HomeBannersReadyCallback cb)
    {
        synchronized (sLock)
        {
            if (cb != null)
                sReadyCallbacks.add(cb);

            // If we're already ready, dispatch callbacks now.
            if (bannersAreReady())
            {
                dispatchHomeBannersReadyCallbacks();
            }
            else
                requestNewHomeBanners();
        }
    }

    /**
     * Does nothing when App.context() is null; otherwise Java-serializes the whole TreeSet,
     * Base64-encodes it without line breaks and stores it under "sHomeBanners" in preferences
     * named by TAG.
     */
    private static void saveBannersToSharedPrefs()
    {
        Context ctx = App.context();
        if (ctx != null)
        {
            synchronized (sLock)
            {
                // Serialize the current HomeBanners.
                String serStr = null;
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(sHomeBanners);
                    oos.close();
                    serStr = Base64.encodeToString(baos.toByteArray(),
                        Base64.NO_WRAP);
                }
                catch (Exception e)
                {
                }

                // If serialization throws, serStr stays null and the previously cached value is
                // kept; apply() writes to disk asynchronously.
                if (serStr != null)
                {
                    SharedPrefUtil.getSharedPrefs(ctx, TAG).edit()
                        .putString("sHomeBanners", serStr)
                        .apply();
                }
            }
        }
    }

    private static void readBannersFromSharedPrefs()
    {
        Context ctx = App.context();
        if (ctx != null)
        {
            synchronized (sLock)
            {
                // Read previously retrieved HomeBanners.
                String serStr = null;
                try
                {
                    serStr = SharedPrefUtil.getSharedPrefs(ctx, TAG)
                        .getString("sHomeBanners", null);
                }
                catch (Exception e)
                {
                }

                if (serStr != null)
                {
                    try
                    {
                        ObjectInputStream ois = new ObjectInputStream(
                            new ByteArrayInputStream(Base64.decode(serStr,
                                Base64.NO_WRAP)) );
                        Object obj = ois.readObject();
                        ois.close();
                        // Any decoding error, or an object that is not a TreeSet, leaves the
                        // current banners as they are; the set is cleared only after a TreeSet has
                        // been read.
                        if (obj instanceof TreeSet<?>)
                        {
                            sHomeBanners.clear();
                            sHomeBanners.addAll((TreeSet<HomeBanner>)obj);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    static void dispatchHomeBannersReadyCallbacks()
    {
        synchronized (sLock)
        {
            // Every queued callback gets the same flag, so callers must handle false, such as
            // after a reply that held only backups.
            final boolean isReady = bannersAreReady();

            for (HomeBannersReadyCallback cb : sReadyCallbacks)
            {
                cb.OnHomeBannersReady(isReady);
            }

            sReadyCallbacks.clear();
        }
    }

    private static void requestNewHomeBanners()
    {
        synchronized (sLock)
        {
            RequestManager.instance()
                .addGetHomeBannersListener(sGetHomeBannersListener);

            // The returned id is compared with each reply's msgId in HomeBannersListener, so only
            // the latest request is acted on.
            sGetHomeBannersMsgId = RequestManager.instance().getHomeBanners();

            // Failure modes...
            if (sGetHomeBannersMsgId == null)
            {
                // A null id means no request went out, so the id is reset and the listener removed
                // because no reply will come.
                sGetHomeBannersMsgId = "";
                RequestManager.instance().removeGetHomeBannersListener(sGetHomeBannersListener);
            }
        }
    }

    static void replaceOldBannersWithNewBanners(Collection<? extends HomeBanner> newBanners)
    {
        synchronized (sLock)
        {
            sHomeBanners.clear();
            sHomeBanners.addAll(newBanners);

            // Cache
            saveBannersToSharedPrefs();

            // The time is stamped even for all-backup sets; bannersAreReady still rejects those
            // through its backup check.
            sBannerRetrievalTimeMs = System.currentTimeMillis();

            // Pass banners to home fragment instance if it exists.
            HomeFragment.giveNewBanners(new ArrayList<HomeBanner>(sHomeBanners));
        }
    }

    /**
     * Rejects null or empty input and accepts anything when nothing is held. Beyond that it
     * refuses only an all-backup set replacing one that has a real banner: three backups over two
     * real banners gives false, while any set containing a real banner gives true.
     */
    static boolean newBannersAreBetterThanOrEqualToOldBanners(Collection<? extends HomeBanner> newBanners)
    {
        synchronized (sLock)
        {
            if (newBanners == null || newBanners.size() == 0)
                return false;
            else if (sHomeBanners.size() == 0)
                return true;

            final boolean newBannersAreAllBackup = bannersAreAllBackup(newBanners);
            final boolean oldBannersAreAllBackup = bannersAreAllBackup(sHomeBanners);
            if (newBannersAreAllBackup && oldBannersAreAllBackup)
                return true;
            else if (newBannersAreAllBackup && !oldBannersAreAllBackup)
                return false;
            
            return true;
        }
    }

    static boolean bannersAreReady()
    {
        synchronized (sLock)
        {
            // Ready means fetched within the last minute, non-empty and holding a real banner;
            // fetched at 1,000,000 ms, the set is ready through 1,059,999 ms and stale from
            // 1,060,000 ms.
            return (sBannerRetrievalTimeMs != 0) &&
                (System.currentTimeMillis() - sBannerRetrievalTimeMs < BANNER_EXPIRATION_TIME_MS) &&
                (sHomeBanners.size() > 0) &&
                !bannersAreAllBackup(sHomeBanners);
        }
    }

    /*
     * WARNING: This function should ONLY be called after locking sLock!!
     */
    private static boolean bannersAreAllBackup(Collection<? extends HomeBanner> banners)
    {
        // An empty collection returns true, since no non-backup banner is found.
        for (HomeBanner b : banners)
        {
            if (!b.isBackupBanner())
                return false;
        }
        
        return true;
    }

    private BannerManager() { }    
}
