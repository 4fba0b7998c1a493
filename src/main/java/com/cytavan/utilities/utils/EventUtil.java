/*
 * Implements an in-process event bus. A receiver is any object whose public one-argument methods
 * carry the Receiver annotation. register reflects over the receiver into a ReceiverInfo, stores
 * it in a map keyed by the receiver, counts repeated registrations and rebuilds a list sorted by
 * priority. dispatch walks a snapshot of that list from highest priority down, until some method
 * returns true. unregister removes a receiver only once its count drops to zero. All shared
 * collections are guarded by locking on the dispatch map, while receiver methods run outside the
 * lock. Events sent with unique set are kept per runtime class, so later registrants can have them
 * replayed.
 */
package com.cytavan.utilities.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This is an 'Event Bus' implementation that can register and dispatch to interested receivers.
 *
 */
public final class EventUtil
{
    //===========//
    // CONSTANTS //
    //===========//

    public static final  int PRIORITY_DEFAULT = 0;
    /**
     * PRIORITY_HIGHEST is Integer.MAX_VALUE and PRIORITY_HIGH is 2^30 - 1. The low values are
     * formed as minus the high value minus one, giving -2^30 and Integer.MIN_VALUE, so they mirror
     * the int range without overflow.
     */
    public static final  int PRIORITY_HIGH    = 1073741823;
    public static final  int PRIORITY_HIGHEST = 2147483647;
    public static final  int PRIORITY_LOW     = -PRIORITY_HIGH - 1;
    public static final  int PRIORITY_LOWEST  = -PRIORITY_HIGHEST - 1;
    private static final String TAG           = "EventUtil";

    //==============//
    // CONSTRUCTORS //
    //==============//

    // Lazy Initialization Holder Class Pattern: the JVM loads Holder and initializes its fields
    // on first reference.

    private static final class Holder
    {
        /**
         * Maps each receiver object to its current ReceiverInfo, and registering the same object
         * again replaces the entry. This map is also the lock for every collection in Holder.
         */
        private static final HashMap<Object, ReceiverInfo>   dispatchMap         = new HashMap<>();
        /**
         * Holds the map's values sorted by priority. It is rebuilt on each register and on the
         * unregister that drops a count to zero, so dispatch never sorts.
         */
        private static final ArrayList<ReceiverInfo>         dispatchOrderedList = new ArrayList<>();
        /**
         * Counts register calls not yet matched by unregister; a missing key means zero.
         */
        private static final HashMap<Object, Integer>        regCounts           = new HashMap<>();
        // NOTE: Latest dispatched event per event class.
        private static final HashMap<Class<?>, Object>       latestEvents        = new HashMap<>();

        // Orders receivers by descending priority.
        private static final Comparator<ReceiverInfo> dispatchComparator  = new Comparator<ReceiverInfo>()
        {
            // Returns a negative value when ri0 has the higher priority, so it sorts first. Using
            // comparisons instead of subtraction avoids int overflow between extremes such as
            // PRIORITY_HIGHEST and PRIORITY_LOWEST. Equal priorities return 0, and because the
            // list is filled from a HashMap, their relative order is not defined.
            @Override
            public int compare(final ReceiverInfo ri0,
                               final ReceiverInfo ri1)
            {
                if(ri1.priority > ri0.priority)
                {
                    return(1);
                }
                else if(ri1.priority < ri0.priority)
                {
                    return(-1);
                }

                return(0);
            }
        };
    }

    //=========//
    // PUBLICS //
    //=========//

    private EventUtil()
    {
        // NOP
    }

    /**
     * Both callers already hold the dispatch map lock; Java monitors are reentrant, so the nested
     * synchronized acquires it again without blocking.
     */
    private static void buildOrderedList()
    {
        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();
        final ArrayList<ReceiverInfo>         dispatchOrderedList = orderedList();

        synchronized(dispatchMap)
        {
            dispatchOrderedList.clear();

            for(final EventUtil.ReceiverInfo receiverInfo : dispatchMap.values())
            {
                dispatchOrderedList.add(receiverInfo);
            }

            Collections.sort(dispatchOrderedList,
                             comparator());
        }
    }

    private static Comparator<ReceiverInfo> comparator()
    {
        return(Holder.dispatchComparator);
    }

    /**
     * Floors the count at zero and removes the key at zero, so no dead entries stay behind. For
     * example, 2 becomes 1 and is stored, 1 becomes 0 and is removed, and an unknown receiver
     * returns 0.
     */
    private static int decrementRegCount(final Object receiver)
    {
        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();
        final HashMap<Object, Integer>        dispatchMapRegCount = regCounts();

        synchronized(dispatchMap)
        {
            Integer regCount = dispatchMapRegCount.get(receiver);

            if(regCount == null)
            {
                regCount = 0;
            }

            regCount--;

            if(regCount < 0)
            {
                regCount = 0;
            }

            if(regCount == 0)
            {
                dispatchMapRegCount.remove(receiver);
            }
            else
            {
                dispatchMapRegCount.put(receiver,
                                        regCount);
            }

            return(regCount);
        }
    }

    private static HashMap<Class<?>, Object> latestEvents()
    {
        return(Holder.latestEvents);
    }

    private static HashMap<Object, ReceiverInfo> map()
    {
        return(Holder.dispatchMap);
    }

    private static ArrayList<ReceiverInfo> orderedList()
    {
        return(Holder.dispatchOrderedList);
    }

    private static HashMap<Object, Integer> regCounts()
    {
        return(Holder.regCounts);
    }

    //=========//
    // PUBLICS //
    //=========//

    /**
     * EventUtil.dispatch()
     *
     * @param event The event to dispatch to receivers.
     */
    public static boolean dispatch(final Object event)
    {
        return(dispatch(event,
                        false));
    }

    /**
     * EventUtil.dispatch()
     *
     * @param event The event to dispatch to receivers.
     * @param unique Flag if the event should be kept as the latest event of its runtime type, so it can be
     *               dispatched to receivers registered later.
     */
    public static boolean dispatch(final Object event,
                                   final boolean unique)
    {
        // A null event is neither stored nor dispatched.
        if(event == null)
        {
            return(false);
        }

        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();
        final ArrayList<ReceiverInfo>         dispatchOrderedList = orderedList();
        final HashMap<Class<?>, Object>       dispatchMapEvents   = latestEvents();

        // The event is stored before dispatch so a receiver that registers later with
        // dispatchMissedEvents can still get it. A later unique event of the same runtime class
        // replaces it.
        if(unique)
        {
            synchronized(dispatchMap)
            {
                dispatchMapEvents.put(event.getClass(),
                                      event);
            }
        }

        final ArrayList<ReceiverInfo> dest;

        synchronized(dispatchMap)
        {
            // The list is copied under the lock and walked outside it. Receiver methods can
            // therefore register or unregister during dispatch, and those changes take effect on
            // the next dispatch.
            dest = new ArrayList<>(dispatchOrderedList);
        }


        for(final ReceiverInfo receiver : dest)
        {
            // Stops at the first receiver that consumes the event, so lower-priority receivers
            // never see it. A false or void result lets the walk continue.
            final boolean consumed = receiver.dispatch(event);

            if(consumed)
            {
                return(true);
            }
        }

        return(false);
    }

    public static void register(final Object receiver)
    {
        register(receiver,
                 PRIORITY_DEFAULT,
                 false);
    }

    public static void register(final Object receiver,
                                final boolean dispatchMissedEvents)
    {
        register(receiver,
                 PRIORITY_DEFAULT,
                 dispatchMissedEvents);
    }

    public static void register(final Object receiver,
                                final int    priority)
    {
        register(receiver,
                 priority,
                 false);
    }

    /**
     * Registering an object twice raises its count to 2 and replaces its ReceiverInfo, so the
     * newer priority wins.
     */
    public static void register(final Object receiver,
                                final int    priority,
                                final boolean dispatchMissedEvents)
    {
        if(receiver == null)
        {
            return;
        }

        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();
        final HashMap<Class<?>, Object>       dispatchMapEvents   = latestEvents();
        // The reflection in the ReceiverInfo constructor runs on every register call, outside the
        // lock, even for a receiver already present.
        final ReceiverInfo                    receiverInfo        = new ReceiverInfo(receiver,
                                                                                     priority);

        synchronized(dispatchMap)
        {
            dispatchMap.put(receiver,
                            receiverInfo);

            // The count decides whether to log now, and later whether unregister removes the
            // receiver.
            final int regCount = incrementRegCount(receiver);

            buildOrderedList();

            if(regCount == 1)
            {
                // Log on first registration...
                LogUtil.Log.i(TAG,
                              "registered receiver '" + receiver.getClass().getSimpleName() + "' with priority " + priority);
            }
        }

        // Replays stored unique events whose class matches a parameter type this receiver
        // declares. They go to this receiver alone, whatever its priority, and its consumed result
        // is ignored. getAndClearRegisteredEventTypes is called at most once per ReceiverInfo, and
        // each register call builds a fresh one.
        if(dispatchMissedEvents)
        {
            final HashSet<Class<?>> eventClasses = receiverInfo.getAndClearRegisteredEventTypes();

            for(final Class<?> eventClass : eventClasses)
            {
                final Object event;

                synchronized(dispatchMap)
                {
                    event = dispatchMapEvents.get(eventClass);
                }

                // Types with no stored unique event are skipped.
                if(event != null)
                {
                    receiverInfo.dispatch(event);
                }
            }
        }
    }

    /**
     * Each call cancels one register call. For example, after registering twice and unregistering
     * once, the count is 1 and dispatch still reaches the receiver.
     */
    public static void unregister(final Object receiver)
    {
        if(receiver == null)
        {
            return;
        }

        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();

        synchronized(dispatchMap)
        {
            // The map entry and the sorted list change only when the count reaches zero.
            if(decrementRegCount(receiver) == 0)
            {
                if(dispatchMap.remove(receiver) != null)
                {
                    LogUtil.Log.i(TAG,
                                  "unregistered receiver '" + receiver.getClass().getSimpleName() + "'");
                }
                else
                {
                    // Reached when the count is zero but no entry existed, for example when
                    // unregistering an object that was never registered.
                    LogUtil.Log.e(TAG,
                                  "FAILED to unregister receiver '" + receiver.getClass().getSimpleName() + "'");
                }

                buildOrderedList();
            }
        }
    }

    //==============//
    // ACCESSORIES  //
    //==============//

    private static int incrementRegCount(final Object receiver)
    {
        // Missing counts start from 0, so a first registration stores and returns 1.
        final HashMap<Object, ReceiverInfo>   dispatchMap         = map();
        final HashMap<Object, Integer>        dispatchMapRegCount = regCounts();

        synchronized(dispatchMap)
        {
            Integer regCount = dispatchMapRegCount.get(receiver);

            if(regCount == null)
            {
                regCount = 0;
            }

            regCount++;

            dispatchMapRegCount.put(receiver,
                                    regCount);

            return(regCount);
        }
    }

    /**
     * ReceiverInfo implements Receiver metadata.
     *
     */
    private static class ReceiverInfo
    {
        /**
         * Methods that can be invoked.
         */
        final HashMap<Class<?>, Method> methodMap;
        /**
         * Event types that can be invoked.
         */
        HashSet<Class<?>>               eventTypes;
        /**
         * Register entity at this priority.
         */
        final int                       priority;
        /**
         * Event receiver.
         */
        final Object                    receiver;

        /**
         * ReceiverInfo()
         *
         * @param receiver The event receiver.
         */
        ReceiverInfo(final Object receiver,
                     final int    priority)
        {
            this.receiver = receiver;
            this.priority = priority;
            methodMap     = new HashMap<>();
            eventTypes    = new HashSet<>();

            // getDeclaredMethods returns only methods declared by the receiver's own class, so
            // annotated methods inherited from a superclass are not found.
            for(final Method method : receiver.getClass().getDeclaredMethods())
            {
                final Class<?>[] params = method.getParameterTypes();

                if(method.isAnnotationPresent(Receiver.class) &&
                   Modifier.isPublic(method.getModifiers()) &&
                   params.length == 1)
                {
                    final Class<?> event = params[0];

                    // Allows invocation even when the receiver's class itself is not public, such
                    // as a private nested or anonymous class.
                    method.setAccessible(true);
                    // Keyed by the exact parameter class, so a second qualifying method with the
                    // same parameter type replaces the first, in reflection order.
                    methodMap.put(event,
                                  method);
                    eventTypes.add(event);
                }
            }
        }

        /**
         * ReceiverInfo.dispatch()
         *
         * @param event The event to dispatch to the registered receiver.
         */
        boolean dispatch(final Object event)
        {
            // Lookup uses the event's exact runtime class, so a method whose parameter is a
            // supertype or interface never matches.
            final Method method = methodMap.get(event.getClass());

            if(method == null)
            {
                return(false);
            }

            try
            {
                final Object result = method.invoke(receiver, event);
                // Only a Boolean true result counts as consumed; void methods yield null from
                // invoke and never consume.
                final boolean consumed = ((result instanceof Boolean) &&
                                          ((Boolean)result));

                LogUtil.Log.i(TAG,
                              "dispatched event '" + event.getClass().getSimpleName() + "' to receiver '" + receiver.getClass().getSimpleName() + "' with priority " + priority);

                return(consumed);
            }
            catch(final Exception x)
            {
                // Reflection failures, and exceptions thrown by the receiver method, are logged
                // and treated as not consumed, so dispatch moves on to the next receiver.
                LogUtil.Log.e(TAG,
                              LogUtil.fullThrowableString(x));
            }

            return(false);
        }

        /**
         * Returns a copy and drops the original set, because it is needed only for replaying
         * missed events right after registration.
         */
        HashSet<Class<?>> getAndClearRegisteredEventTypes()
        {
            final HashSet<Class<?>> temp = new HashSet<>(eventTypes);

            eventTypes.clear();
            eventTypes = null;

            return(temp);
        }
    }

    /**
     * Receiver annotates public single-parameter methods that receive events of the parameter's type.
     *
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Receiver { }
}
