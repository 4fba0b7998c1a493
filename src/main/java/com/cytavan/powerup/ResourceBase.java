/*
 * Serializable base for cached resources that holds a uri, a type, timestamps and a lifespan, and
 * recomputes the expiration date whenever a date or the lifespan changes. The date setters
 * cascade: setting the creation date also sets the last update date, which in turn sets the last
 * accessed date, and each step recomputes the expiration. Subclasses supply getValue and
 * getEstimatedByteCount.
 */
package com.cytavan.powerup;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public abstract class ResourceBase implements Serializable {

    /**
     * Changing the serialized fields without changing this id breaks reading instances stored
     * under the current form.
     */
    private static final long serialVersionUID = 3L;

	private String _uri;
    private int _resourceType;
    private Date _creationDate;
    private Date _lastUpdateDate;
    private Date _lastAccessedDate;
    private Date _expirationDate;
    /**
     * Milliseconds, since SetCacheExpirationTime adds it as Calendar.MILLISECOND.
     */
    private int _lifespan;
    public ResourceBase()
    {
    	_uri = "";
        _resourceType = 0;
        _creationDate = null;
        _lastUpdateDate = null;
        _lastAccessedDate = null;
        _expirationDate = null;
        _lifespan = 0;
    }// ResourceBase()

    protected void setUri(String val)
    {
       _uri = val;
    } // setUri()
    public String getUri()
    {
        return _uri;
    } // getUri()
    protected void setResourceType(int val)
    {
       _resourceType = val;
    } // setResourceType()
    public int getResourceType()
    {
        return _resourceType;
    } // getResourceType()
    protected void setCreationDate(Date val)
    {
        // Creation, last update and last accessed all end up with the same value, and expiration
        // is recomputed at each step.
        _creationDate = val;
        setLastUpdateDate(val);
        SetCacheExpirationTime();
    } // setCreationDate()
    public Date getCreationDate()
    {
        return _creationDate;
    } // getCreationDate()
    protected void setLastUpdateDate(Date val)
    {
        _lastUpdateDate = val;
        setLastAccessedDate(_lastUpdateDate);
        SetCacheExpirationTime();
    } // setLastUpdateDate()
    public Date getLastUpdateDate()
    {
        return _lastUpdateDate;
    } // getLastUpdateDate()
    protected void setLastAccessedDate(Date val)
    {
       _lastAccessedDate = val;
       SetCacheExpirationTime();
    } // setLastAccessedDate()
    public Date getLastAccessedDate()
    {
        return _lastAccessedDate;
    } // getLastAccessedDate()
    protected void setExpirationDate(Date val)
    {
        SetCacheExpirationTime();
    } // setExpirationDate()
    public Date getExpirationDate()
    {
        return _expirationDate;
    } // getExpirationDate()
    protected void setLifespan(int val)
    {
       _lifespan = val;
       SetCacheExpirationTime();
    } // setLifespan()
    public int getLifespan()
    {
        return _lifespan;
    } // getLifespan()
    public Object getValue()
    {
        return null;
    } // getValue()
    public int getEstimatedByteCount()
    {
        //default minimum size for any resource
        return 0;
    } // getEstimatedByteCount()

    // expiration is the last update time plus the lifespan in milliseconds
    private void SetCacheExpirationTime()
    {
        // With last update T and lifespan 30000, expiration is T + 30 s; a null last update date
        // or a lifespan of 0 or less sets it to the current time, which is already expired.
        if (getLifespan() > 0 && getLastUpdateDate() != null)
        {
            Calendar newExpCal = Calendar.getInstance(); 
            newExpCal.setTime(getLastUpdateDate());
            newExpCal.add(Calendar.MILLISECOND, getLifespan());
            _expirationDate = newExpCal.getTime();
        }
        //Lifespan of 0 means an immediate  expiration
        else
        {
            _expirationDate = new Date();
        }
    } // SetCacheExpirationTime()

} // class ResourceBase
