/*
 * Process-wide singleton over BaseRequestManager that turns feature calls into dispatched
 * requests. getRssItems builds the RSS request with the app context and returns what
 * dispatchRequest gives back.
 */
package com.cytavan.powerup.requests;

import com.cytavan.utilities.requests.RequestBase;

public class RequestManager extends BaseRequestManager
{
    // The instance itself
    private static RequestManager sInstance = null;

    public RequestManager()
    {
        TAG = RequestManager.class.getSimpleName();
    }

    public static synchronized RequestManager instance()
    {
        if (sInstance == null)
        {
            sInstance = new RequestManager();
        }
        return sInstance;
    }

    public String getRssItems(String feed, boolean ignoreCache)
    {
        // newInstance returns null for a null context or blank feed, and that null is passed
        // straight to dispatchRequest.
        return dispatchRequest(RequestGetRssItems.newInstance(RequestBase.getAppContext(), feed, ignoreCache));
    }

    public String getOffers(int i, int j){
        return null;
    }

    public String getPreordersNew(String string,String slug,boolean flag){ return null;}
}
