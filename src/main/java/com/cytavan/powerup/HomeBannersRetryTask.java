/*
 * Reruns the banner readiness check after a delay, but only while MainActivity.instance() returns
 * an instance.
 */
package com.cytavan.powerup;

class HomeBannersRetryTask implements Runnable {
    final HomeBannersListener listener;

    HomeBannersRetryTask(HomeBannersListener listener) {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if (MainActivity.instance() != null)
            BannerManager.attemptToMakeHomeBannersReady(null);
    }
}
