package com.cytavan.utilities.utils;

import android.app.Activity;
import android.content.DialogInterface;

import android.support.v7.app.AlertDialog;

import com.cytavan.utilities.interfaces.PausableActivityInterface;

/**
 * AlertDialogUtil exists to build AlertDialogs that are predictable.
 *
 */
public class AlertDialogUtil
{
    //===========//
    // CONSTANTS //
    //===========//

    public static final DialogInterface.OnClickListener NO_BUTTON = new DialogInterface.OnClickListener()
    {
        // Pass this as the negative listener to hide the negative button. It is matched by
        // identity, so an equivalent empty listener would still show the button.
        @Override
        public void onClick(DialogInterface dialogInterface, int i) { }
    };

    //==============//
    // CONSTRUCTORS //
    //==============//

    private AlertDialogUtil()
    {
        // NOP
    }

    //=========//
    // PUBLICS //
    //=========//

    /**
     * Build and return a predictable AlertDialog instance.
     *
     * @param pausableActivity The caller mSourceActivity.
     * @param titleResOrString Specify the desired title.
     * @param messageResOrString Specify the desired message.
     * @param positiveButtonTextResOrString Specify the desired positive button text.
     * @param negativeButtonTextResOrString Specify the desired negative button text.
     * @param positiveListener Specify the desired positive button press listener.
     * @param negativeListener Specify the desired negative button press listener.
     * @return The created AlertDialog instance, or null if there was any problem.
     */
    public static AlertDialog showAlertDialog(final PausableActivityInterface<? extends Activity> pausableActivity,
                                              final Object titleResOrString,
                                              final Object messageResOrString,
                                              final Object positiveButtonTextResOrString,
                                              final Object negativeButtonTextResOrString,
                                              final DialogInterface.OnClickListener positiveListener,
                                              final DialogInterface.OnClickListener negativeListener)
    {
        // Callers must handle null. A paused caller gets no dialog, and nothing is queued to show
        // it later.
        if((pausableActivity == null) ||
           (pausableActivity.isPaused()))
        {
            return(null);
        }

        final Activity currentActivity = pausableActivity.activity();

        // A finishing Activity also gets no dialog, so the result is null here too.
        if((currentActivity == null) ||
           (currentActivity.isFinishing()))
        {
            return(null);
        }

        try
        {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);

            // Each text argument may be a CharSequence, used as-is, or an Integer, used as a
            // string resource ID. Any other type, including null, leaves that part of the dialog
            // unset.
            if(titleResOrString instanceof CharSequence)
            {
                alertDialogBuilder.setTitle((CharSequence)titleResOrString);
            }

            if(titleResOrString instanceof Integer)
            {
                // Unboxing selects the int overload, so the value is read as a resource ID rather
                // than as text.
                alertDialogBuilder.setTitle(((Integer)titleResOrString));
            }

            if(messageResOrString instanceof CharSequence)
            {
                alertDialogBuilder.setMessage((CharSequence)messageResOrString);
            }

            if(messageResOrString instanceof Integer)
            {
                alertDialogBuilder.setMessage(((Integer)messageResOrString));
            }

            if(positiveButtonTextResOrString instanceof CharSequence)
            {
                // A null positiveListener still shows the button.
                alertDialogBuilder.setPositiveButton((CharSequence)positiveButtonTextResOrString,
                                                   positiveListener);
            }

            if(positiveButtonTextResOrString instanceof Integer)
            {
                alertDialogBuilder.setPositiveButton(((Integer)positiveButtonTextResOrString),
                                                   positiveListener);
            }

            // Any listener other than NO_BUTTON shows the button, including null. Negative text is
            // needed too.
            if((negativeButtonTextResOrString instanceof CharSequence) &&
               (negativeListener != NO_BUTTON))
            {
                alertDialogBuilder.setNegativeButton((CharSequence)negativeButtonTextResOrString,
                                                      negativeListener);
            }

            if((negativeButtonTextResOrString instanceof Integer) &&
               (negativeListener != NO_BUTTON))
            {
                alertDialogBuilder.setNegativeButton(((Integer)negativeButtonTextResOrString),
                                                      negativeListener);
            }

            // show() creates and displays the dialog in one call, so the returned dialog is
            // already visible.
            return(alertDialogBuilder.show());
        }
        catch(Exception x)
        {
            // Any exception while building or showing is swallowed, for example an unknown
            // resource ID. Callers see it only as null.
            return(null);
        }
    }

    /**
     * Build and return a predictable AlertDialog instance.
     *
     * There is no OnClickListener, no negative button.
     *
     * @param pausableActivity The caller mSourceActivity.
     * @param titleResOrString Specify the desired title.
     * @param messageResOrString Specify the desired message.
     * @param positiveButtonTextResOrString Specify the desired positive button text.
     * @param negativeButtonTextResOrString Specify the desired negative button text.
     * @return The created AlertDialog instance, or null if there was any problem.
     */
    public static AlertDialog showAlertDialogSimple(final PausableActivityInterface<? extends Activity> pausableActivity,
                                                    final Object titleResOrString,
                                                    final Object messageResOrString,
                                                    final Object positiveButtonTextResOrString,
                                                    final Object negativeButtonTextResOrString)
    {
        // NO_BUTTON suppresses the negative button, so negativeButtonTextResOrString has no effect
        // through this method.
        return(showAlertDialog(pausableActivity,
                               titleResOrString,
                               messageResOrString,
                               positiveButtonTextResOrString,
                               negativeButtonTextResOrString,
                               null,
                               NO_BUTTON));
    }
}
