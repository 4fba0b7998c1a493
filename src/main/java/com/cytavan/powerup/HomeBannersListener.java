/*
 * Handles RequestManager's home-banner replies for BannerManager while holding its lock, and acts
 * only on the reply whose id matches the pending request.
 */
package com.cytavan.powerup;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

class HomeBannersListener implements RequestManager.GetHomeBannersListener
{
    @Override
    public void onGetHomeBannersSuccess(String msgId, ArrayList<HomeBanner> banners)
    {
        synchronized (BannerManager.sLock)
        {
            // A mismatched id is a stale or foreign reply, so it is ignored and the pending
            // request stays in place.
            if (msgId.equals(BannerManager.sGetHomeBannersMsgId))
            {
                BannerManager.sGetHomeBannersMsgId = "";
                RequestManager.instance().removeGetHomeBannersListener(BannerManager.sGetHomeBannersListener);

                if (BannerManager.newBannersAreBetterThanOrEqualToOldBanners(banners))
                    BannerManager.replaceOldBannersWithNewBanners(banners);

                // Call any waiting callbacks.
                BannerManager.dispatchHomeBannersReadyCallbacks();

                // If banners still aren't ready, retry after a delay (ms).
                if (!BannerManager.bannersAreReady())
                {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The retry goes back through HomeBannersRetryTask; if that sends a new
                    // request, this handler can schedule another.
                    handler.postDelayed(new HomeBannersRetryTask(this), 20000L);
                }
            }
        }
    }
}
