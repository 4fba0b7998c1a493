package com.cytavan.powerup.analytics;

import android.content.Context;
import android.os.Process;
import android.util.Base64;

import com.cytavan.powerup.App;
import com.cytavan.utilities.utils.LogUtil.Log;
import com.cytavan.powerup.R;
import com.cytavan.powerup.RestClient;
import com.cytavan.powerup.utils.AssertUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Analytics system.
 */
public class Analytics
{
  /**
   * Seconds that idle threads above the core count stay alive before the pool ends them.
   */
  private static final int  KEEP_ALIVE               = 1;
  /**
   * At most one send starts per window; events queued in the meantime stay in storage for a later
   * send.
   */
  private static final long SEND_THROTTLE_TIME_MS    = (20*1000); // 20 seconds
  /**
   * A send carries only the oldest EVENT_BUFFER_SEND_COUNT events, so anything past that waits in
   * storage for the next send.
   */
  private static final int  EVENT_BUFFER_MAX_COUNT   = 30;        // Above this, the oldest events are removed.
  private static final int  EVENT_BUFFER_SEND_COUNT  = 15;        // At this, events will be sent.
  
  // Thread factory and pool information.
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * With 4 processors this gives 5 core threads and up to 9 threads in all.
   */
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
  private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
  private static final ThreadFactory sThreadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "com.cytavan.powerup.Analytics #" + mCount.getAndIncrement());
    }
  };
  /**
   * Threads beyond the core count start only once these 32 slots are full; past that, execute
   * throws and the callers below log it and drop the task.
   */
  private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(32);

  /**
   * An {@link Executor} that can be used to execute tasks in parallel.
   */
  public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
  TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

  // Storage id and key of the event buffer.
  private static final String EVENTBUFFER_STORAGEID = "ANALYTICS_EVENT_BUFFER";
  private static final String EVENTBUFFER_LABEL = "ANALYTICS_EVENT_BUFFER";
  
  // Lock the event buffer storage for any read/write as the thread pool could have multiple
  // threads calling this class at any time.
  private static final ReadWriteLock _eventBufferLock = new ReentrantReadWriteLock();
  
  /** Timestamp of last send. */
  private static AtomicLong _lastSendTimeMs = new AtomicLong(0);
  
  /** Indicates waiting on a prior send to complete. */
  private static AtomicBoolean _waitingOnAnalyticsSend = new AtomicBoolean(false);
  
  /** Number of events being sent under '_waitingOnAnalyticsSend'. */
  private static AtomicInteger _analyticsSendCount = new AtomicInteger(0);
  
  // REST call receiver implementation.
  private static final RestClient.ResponseReceiver _receiver = new RestClient.ResponseReceiver()
  {
    @SuppressWarnings("unused")
    public void onReceiveHttpResponse(int respCode,String respMsg,String responseId,ArrayList<String> respHdrProp,ArrayList<String> respHdrValue,String respBody,
      int responseCode,boolean errorReturnedInBody)
    {
      Log.i("Analytics","receiveHttpResults: respCode = "+respCode);
      // Any 2xx status counts as success. Other codes leave the events stored so a later send
      // carries them again.
      if (respCode/100 == 2)
      {
        // Success so remove the events sent from the buffer.
        Analytics._removeTopEventsFromBuffer(_analyticsSendCount.get());
      }
      
      // Data has been processed, can send anymore now.
      _waitingOnAnalyticsSend.set(false);
    }
  };
  
  /**
   * Private constructor so no one can instantiate this utility class.
   */
  private Analytics ()
  {
  }

  
  /**
   * Send analytics event. The event may be queued up in a buffer and not actually sent to the server until later.
   * 
   * @param evt
   *          The event to send
   * @param autoSend
   *          Indicates the buffer should be sent right away if it holds enough events.
   */
  public static void sendEvent(final AnalyticsEventBase evt, final boolean autoSend)
  {
    // Storage and serialization must not run on the UI thread, so the work moves to the pool; if
    // the pool rejects the task the event is lost.
    if (App.currentThreadIsUIThread())
    {
      // Ensure the event is sent from a thread with background priority.
      try {THREAD_POOL_EXECUTOR.execute(new Runnable() {public void run() {
        
          // The previous priority is restored only when one was returned, since pool threads are
          // reused.
          Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);       
          _addEventAndSendIfReady(evt,autoSend);
          if (oPriority != null)
            App.setThreadPriority(oPriority);
          
        }});}
      catch (Exception ex) {Log.e("Analytics","sendEvent failed: "+ex);}
    }
    else
    {
      // A background thread called this, so no need to spawn one to handle the rest of this.
      _addEventAndSendIfReady(evt,autoSend);
    }
  }

  
  /**
   * Flush any buffered events and send immediately.
   */
  public static void flushBufferedEvents ()
  {
    if (App.currentThreadIsUIThread())
    {
      // Ensure the event is sent from a thread with background priority.
      try {THREAD_POOL_EXECUTOR.execute(new Runnable() {public void run() {

          Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
          _sendEvents(null);
          if (oPriority != null)
            App.setThreadPriority(oPriority);

        }});}
      catch (Exception ex) {Log.e("Analytics","flushBufferedEvents failed: "+ex);}
    }
    else
    {
      // A background thread called this, so no need to spawn one to handle the rest of this.
      _sendEvents(null);
    }
  }

  
  /**
   * Adds an event to the analytics buffer and initiates a send if the buffer is full enough.
   * 
   * @param evt
   *          Event to add to the buffer for later sending.
   * @param autoSend Triggers a send immediately, if there are enough events in the queue.
   */
  public static void _addEventAndSendIfReady (AnalyticsEventBase evt,boolean autoSend)
  {
    AssertUtil.assertNotUiThread("Analytics._sendEvent may NOT be called on UI thread.");
    
    Context ctx = App.context();
    if (ctx == null)
      return;
    
    // The write lock spans the read, change and save, so two threads adding at once cannot
    // overwrite each other's event. The buffer is read without the read lock because this thread
    // already holds the write lock.
    acquireEventBufferWriteLock();
    ArrayList<AnalyticsEventBase> eventBuffer = _getEventBuffer(ctx,false);

    // Can not add event to the list unless we were able to get the current list.
    if (eventBuffer == null)
    {
      releaseEventBufferWriteLock();
      return;
    }
    
    eventBuffer.add(evt);

    // Back log of non-resolved events has grown too large, will have to start removing them on the low end.
    while (eventBuffer.size() > EVENT_BUFFER_MAX_COUNT)
    {
      eventBuffer.remove(0);
      _analyticsSendCount.decrementAndGet();
    }

    // Serialize and save the buffer to storage.
    String serStr = null;
    // Events must be serializable. If writing fails the stored buffer is left as it was, so the
    // new event is not kept.
    try
    {ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(eventBuffer);
    oos.close();
    serStr = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);}
    catch (Exception ex) {Log.e("Analytics","_addEventAndSendIfReady failed to serialize buffer: "+ex);}

    if (serStr != null)
      SharedPrefUtil.getSharedPrefs(ctx,EVENTBUFFER_STORAGEID).edit().putString(EVENTBUFFER_LABEL,serStr).commit();

    // Released before sending so the network path does not hold the lock; the send works on this
    // in-memory list.
    releaseEventBufferWriteLock();

    if (autoSend == true && eventBuffer.size() >= EVENT_BUFFER_SEND_COUNT)
      _sendEvents(eventBuffer);
  }

  
  /**
   * Sends recent events to server. Will not send if the buffer is empty, a prior send is pending or there was an event recently sent.
   * 
   * @param eventBuffer
   *          Event buffer to send. If null, the full buffer will be retrieved.
   */
  private static void _sendEvents (ArrayList<AnalyticsEventBase> eventBuffer)
  {
    AssertUtil.assertNotUiThread("Analytics._sendEvents may NOT be called on UI thread.");
    
    Context ctx = App.context();
    if (ctx == null)
      return;

    if (eventBuffer == null)
    {
      eventBuffer = _getEventBuffer(ctx,true);
      if (eventBuffer == null)
        return;
    }
    
    // The compare-and-set claims the single in-flight send, so at most one send is pending; every
    // later return in this method must clear the flag.
    if (eventBuffer.size() == 0 || _waitingOnAnalyticsSend.compareAndSet(false,true) == false)
      return; // Nothing to do.
    
    // Keeps only the oldest EVENT_BUFFER_SEND_COUNT events in this list, removing from the end;
    // storage is unchanged. Example: 22 events lose indexes 21 down to 15 and 15 are sent.
    for (int i = eventBuffer.size()-1 ; eventBuffer.size() > EVENT_BUFFER_SEND_COUNT ; i--)
      eventBuffer.remove(i);
    // After a successful response the receiver removes exactly this many events from the front of
    // storage.
    _analyticsSendCount.set(eventBuffer.size());

    // Create extra HTTP headers required by the Analytics REST services.
    ArrayList<String> headerKeys = new ArrayList<String>();
    ArrayList<String> headerValues = new ArrayList<String>();
    headerKeys.add("x-developer-key");
    headerKeys.add("x-device");
    headerKeys.add("Accept");
    headerKeys.add("Accept-Charset");
    headerKeys.add("Content-Type");
    // Values pair with the keys above by position, so both lists must keep the same order.
    headerValues.add(App.getAppDeveloperKey());
    headerValues.add(App.getDeviceId_2());
    headerValues.add("application/json; charset=utf-8");
    headerValues.add("utf-8");
    headerValues.add("application/json");
    
    String eventJson = "";
    // Events whose text is empty are skipped and get no separator.
    for (int i = 0 ; i < eventBuffer.size() ; i++)
    {
      // Get json of each event and add to main JSON.
      String json = eventBuffer.get(i).toString().trim();
      
      if (json.length() != 0)
      {
        eventJson += json;
        if (i != eventBuffer.size()-1)
          eventJson += ",";
      }
    }
    
    // Strip off any trailing comma from JSON.
    if (eventJson.endsWith(","))
      eventJson = eventJson.substring(0,eventJson.length()-1);
    eventJson = eventJson.trim();
    // If every event rendered empty, the batch is dropped from storage and the flag released, so
    // those events are never retried.
    if (eventJson.length() == 0)
    {
      // No data to send.
      _removeTopEventsFromBuffer(_analyticsSendCount.get());
      _waitingOnAnalyticsSend.set(false);
      return;
    }

    // Analytics system requires data to be an array, so wrap JSON output in brackets.
    eventJson = "[" + eventJson + "]";
    
    long currentTimeMs = System.currentTimeMillis();
    // Example: a last send at 100000 ms allows the next at 120000 ms or later. The flag is already
    // claimed here, so the throttled path has to release it.
    if ((_lastSendTimeMs.get()+SEND_THROTTLE_TIME_MS) <= currentTimeMs)
      _lastSendTimeMs.set(currentTimeMs);
    else
    {
      // Not time for a send yet so bail now to avoid possibly flooding the servers.
      _waitingOnAnalyticsSend.set(false);
      return;
    }

    String urlStr = ctx.getString(R.string.base_uri_mobilebeta)+ctx.getString(R.string.analytics_uri);
    // Stays 0 when the resource does not parse as an integer.
    int timeoutMs = 0;
    try {timeoutMs = Integer.parseInt(ctx.getString(R.string.default_httprequest_timeout));}
    catch (Exception ex) {};
    // The receiver clears the in-flight flag once a response arrives; if the call throws, it is
    // cleared here instead.
    try {new RestClient().execute(_receiver,"ANALYTICS",RestClient.RequestMethod.POST,urlStr,headerKeys,headerValues,eventJson,timeoutMs,0,true);} 
    catch (Exception ex) {_waitingOnAnalyticsSend.set(false);Log.e("Analytics","sendEvents failed: "+ex.toString());}
  }

  
  /**
   * Gets buffered up events from device storage.
   * 
   * @param ctx Application or activity context.
   * @param acquireLock Indicates the read lock should be acquired.
   * @return Deserialized buffer of events or empty list on error.
   */
  private static ArrayList<AnalyticsEventBase> _getEventBuffer (Context ctx,boolean acquireLock)
  {
    AssertUtil.assertNotUiThread("Analytics._getEventBuffer may NOT be called on UI thread.");
    
    // Callers that already hold the write lock pass false.
    if (acquireLock)
      acquireEventBufferReadLock();
    
    try
    {
      String serStr = null;
      try {serStr = SharedPrefUtil.getSharedPrefs(ctx,EVENTBUFFER_STORAGEID).getString(EVENTBUFFER_LABEL,null);}
      catch (Exception ex) {}
      
      ArrayList<AnalyticsEventBase> retVal = null;
      // A missing, undecodable or non-list value gives an empty list, never null. The cast does
      // not check element types.
      if (serStr != null)
      {
        try
        {ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serStr,Base64.NO_WRAP)));
        Object obj = ois.readObject();
        ois.close();
        retVal = (ArrayList<AnalyticsEventBase>)obj;}
        catch (Exception ex) {}
      }
      
      if (retVal == null)
        retVal = new ArrayList<AnalyticsEventBase>();
      
      return(retVal);
    }
    finally
    {
      // Runs on every return path, so a lock taken above is always released.
      if (acquireLock)
        releaseEventBufferReadLock();
    }
  }

  
  /**
   * Removes the first {@code count} number of events from the buffer of unsent events.<br>
   * If the buffer is empty, this does nothing.
   * 
   * @param count Number of events to remove.
   */
  private static void _removeTopEventsFromBuffer (final int count)
  {
    // On the UI thread the call re-runs itself on the pool with the same count.
    if (App.currentThreadIsUIThread())
    {
      // Ensure the event is sent from a thread with background priority.
      try {THREAD_POOL_EXECUTOR.execute(new Runnable() {public void run() {
          
          Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
          _removeTopEventsFromBuffer(count);
          if (oPriority != null)
            App.setThreadPriority(oPriority);
          
        }});}
      catch (Exception ex) {Log.e("Analytics","_removeTopEventsFromBuffer failed: "+ex);}
    }
    else
    {
      // A background thread called this, so no need to spawn one to handle the rest of this.
      AssertUtil.assertNotUiThread("Analytics._removeTopEventsFromBuffer may NOT be called on UI thread.");
      
      Context ctx = App.context();
      if (ctx == null)
        return;

      // First indicate we are writing to the event buffer.
      acquireEventBufferWriteLock();
      
      // Then get the current event buffer.
      ArrayList<AnalyticsEventBase> eventBuffer = _getEventBuffer(ctx,false);
      if (eventBuffer == null || eventBuffer.size() == 0)
      {
        releaseEventBufferWriteLock();
        return;
      }

      // A count larger than the buffer removes everything; for example count 15 with 10 stored
      // removes all 10.
      final int max = Math.min(count,eventBuffer.size());
      // Removing from the highest index down keeps the lower indexes in place while the loop runs.
      for (int i = max-1 ; i >= 0 ; i--)
        eventBuffer.remove(i);

      // Save updated buffer to storage.
      String serStr = null;
      try
      {ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(eventBuffer);
      oos.close();
      serStr = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);}
      catch (Exception ex) {}

      // If serialization fails, storage keeps the old buffer and the sent events stay queued.
      if (serStr != null)
        SharedPrefUtil.getSharedPrefs(ctx,EVENTBUFFER_STORAGEID).edit().putString(EVENTBUFFER_LABEL,serStr).commit();

      releaseEventBufferWriteLock();
    }
  }

  
  /**
   * Acquires read lock for reading analytics event buffer.
   * 
   * <br><br><b>WARNING</b><br>
   * This should always be called in a <i>try-finally</i> with {@link #releaseEventBufferReadLock()}.<br>
   * Failure to release the read lock will prevent the buffer from being written to.
   */
  private static void acquireEventBufferReadLock ()
  {
    // Exceptions are swallowed, so the caller is not told if locking failed.
    try {_eventBufferLock.readLock().lock();}
    catch (Exception ex) {}
  }

  
  /**
   * Releases read lock for reading analytics event buffer.<br><br>
   * 
   * <b>WARNING</b><br>
   * See {@link #acquireEventBufferReadLock()} for detail.
   */
  private static void releaseEventBufferReadLock ()
  {
    try {_eventBufferLock.readLock().unlock();}
    catch (Exception ex) {}
  }

  
  /**
   * Acquires write lock for modifying analytics event buffer.
   * 
   * <br><br><b>WARNING</b><br>
   * This should always be called in a <i>try-finally</i> with {@link #releaseEventBufferWriteLock()}.<br>
   * Failure to release the write lock will prevent the buffer from being written to.
   */
  private static void acquireEventBufferWriteLock ()
  {
    try {_eventBufferLock.writeLock().lock();}
    catch (Exception ex) {}
  }
  
  
  /**
   * Releases write lock for modifying analytics event buffer.<br><br>
   * 
   * <b>WARNING</b><br>
   * See {@link #acquireEventBufferWriteLock()} for detail.
   */
  private static void releaseEventBufferWriteLock ()
  {
    try {_eventBufferLock.writeLock().unlock();}
    catch (Exception ex) {}
  }

}
