package com.cytavan.powerup;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Insets and listeners are static, so a listener registered before or after any layout receives
 * the latest insets.
 */
public class MainDrawerLayout extends DrawerLayout {
	private static final String TAG = "MainDrawerLayout";
	
	// Most recent window insets, or null before fitSystemWindows has been called
	private static Rect sInsets;
	
	/** Listeners that are given a copy of the insets whenever they become available **/
	private static Set<WindowInsetsAvailableListener> sWindowInsetsAvailableListeners = new HashSet<>();
	
	interface WindowInsetsAvailableListener{
		public void onWindowInsetsAvailable(Rect insets);
	}
	
	/** Add a listener for when a most-recent-accurate window inset has become available **/
	public static void addWindowInsetsAvailableListener(WindowInsetsAvailableListener listener){
		if(listener != null){
			// Because this is a Set, adding the same listener twice keeps a single entry.
			sWindowInsetsAvailableListeners.add(listener);
			
			// Dispatch now if possible
			dispatchInsetsAvailableEvent();
		}
	}
	
	/** Remove a listener from the list to get most-recent-accurate window inset events **/
	public static void removeWindowInsetsAvailableListener(WindowInsetsAvailableListener listener){
		if(listener != null){
			sWindowInsetsAvailableListeners.remove(listener);
		}
	}
	
	/** Returns the most recent bottom inset value, or -1 if there is not a value for it yet **/
	public static int getMostRecentBottomInset(){
		return (sInsets == null) ? -1 : sInsets.bottom;
	}
	
	/** Sets the stored bottom inset to zero **/
	public static void forceSetBottomInsetToZero(){
		// With no insets yet, this stores an all-zero Rect, so getMostRecentBottomInset returns 0
		// instead of -1. Listeners are not notified.
		if(sInsets == null) sInsets = new Rect();
		else sInsets.bottom = 0;
	}
	
	private static void dispatchInsetsAvailableEvent(){
		if(sInsets != null){
			// The set is iterated directly, so a callback must not add or remove listeners.
			for(WindowInsetsAvailableListener listener : sWindowInsetsAvailableListeners){
				// Each listener gets its own copy, so changing it cannot alter the stored insets.
				listener.onWindowInsetsAvailable(new Rect(sInsets));
			}
		}
	}
	
	public MainDrawerLayout(Context context){
		super(context);
	}
	
	public MainDrawerLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public MainDrawerLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	protected boolean fitSystemWindows(Rect insets){
		// This is a copy, so later changes to the passed Rect don't affect the stored value.
		sInsets = new Rect(insets);
		dispatchInsetsAvailableEvent();
		
		// Super is not called and true reports the insets as consumed, so this layout applies no
		// padding from them.
		return true;
	}
}
