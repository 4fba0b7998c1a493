/*
 * Exposes native operations to React Native JavaScript under the module name returned by getName:
 * biometric checks and prompts, toggling QuantumMetric, saving offers or reward cards to a wallet,
 * opening HomeActivity or system settings, and marking the splash screen as hidden. Most methods
 * act on getCurrentActivity(), so they expect an activity to be attached when JavaScript calls
 * them. Biometric results come back through the React Callback: checkDeviceBiometricsType reports
 * a type string, and initiateBiometricsAuthentication builds the prompt in authUser and reports
 * true or false.
 */
package com.cytavan.powerup.react;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.biometric.b_2;
import androidx.fragment.app.d_2;

import b.f.e.a_2;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.cytavan.powerup.MainApplication;
import com.cytavan.powerup.R;
import com.cytavan.powerup.global.HomeActivity;
import com.cytavan.powerup.models.Offer;
import com.cytavan.powerup.models.SaveToWalletUtil;
import com.cytavan.powerup.models.User;
import com.cytavan.utilities.utils.SharedPrefUtil;
import com.quantummetric.instrument.QuantumMetric;

import java.util.concurrent.Executor;

public class ReactBridgeManager extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance shares it, and each constructor call overwrites it with its own
     * context.
     */
    private static ReactApplicationContext reactApplicationContext;

    //initialize ReactApplicationContext
    public ReactBridgeManager(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    /**
     * Builds the prompt settings with the builder and creates a BiometricPrompt bound to the
     * current activity, cast to d_2, with the given executor. It then shows the prompt on the UI
     * thread. The callback gets true on success and false on an error.
     */
    private void authUser(Executor executor, final Callback callback) {
        BiometricPrompt.e_2 biometricPrompt;
        // On API 29 and later the builder gets a(true) and no cancel text; below 29 the cancel
        // string is passed to b(...) instead.
        if (Build.VERSION.SDK_INT >= 29) {
            BiometricPrompt.e_2.a_2 promptBuilder = new BiometricPrompt.e_2.a_2();
            promptBuilder.c(getCurrentActivity().getResources().getString(R.string.auth_title));
            promptBuilder.a(getCurrentActivity().getResources().getString(R.string.auth_description));
            promptBuilder.a(true);
            biometricPrompt = promptBuilder.a();
        } else {
            BiometricPrompt.e_2.a_2 promptBuilder = new BiometricPrompt.e_2.a_2();
            promptBuilder.c(getCurrentActivity().getResources().getString(R.string.auth_title));
            promptBuilder.a(getCurrentActivity().getResources().getString(R.string.auth_description));
            promptBuilder.b(getCurrentActivity().getResources().getString(R.string.cancel));
            biometricPrompt = promptBuilder.a();
        }
        final BiometricPrompt biometricPrompt1 = new BiometricPrompt((d_2) getCurrentActivity(), executor, new BiometricPrompt.b_2() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                callback.invoke(false);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.c_2 result) {
                super.onAuthenticationSucceeded(result);
                callback.invoke(true);
            }
        });
        // Copied into a final local so the anonymous Runnable can capture it.
        final BiometricPrompt.e_2 finalBiometricPrompt = biometricPrompt;
        // runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
        // posts it there.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                biometricPrompt1.a(finalBiometricPrompt);
            }
        });
    }

    /**
     * Falls back to isKeyguardSecure below API 23, where isDeviceSecure does not exist.
     */
    private boolean isDeviceSecured() {
        KeyguardManager km = (KeyguardManager) getCurrentActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return km.isDeviceSecure();
        } else {
            return km.isKeyguardSecure();
        }
    }

    @ReactMethod
    void initiateBiometricsAuthentication(final Callback callback) {
        // Passes the result of a_2.c for the application context as the executor that the prompt
        // callbacks run on.
        authUser(a_2.c(getReactApplicationContext()), callback);
    }

    @ReactMethod
    void enableQM(Boolean enable) {
        // false stops QuantumMetric through its static stop, and true starts the instance held in
        // MainApplication.quantumObj.
        if (!enable)
            QuantumMetric.stop();
        else
            MainApplication.quantumObj.start();
    }

    @ReactMethod
    void checkDeviceBiometricsType(final Callback callback) {
        b_2 biometricManager = b_2.a(getCurrentActivity());
        // Only result codes 0 and 11 are mapped, and any other code yields "none". Example: code
        // 11 with a secured lock screen yields "supportsBiometrics" on API 30, but the same device
        // state on API 28 yields "none".
        switch (biometricManager.a()) {
            default:
                callback.invoke("none");
                break;
            case 0: // biometrics available
                callback.invoke("touchID");
                break;
            case 11: // no biometrics enrolled
                boolean isDeviceSecured = isDeviceSecured();
                if (isDeviceSecured && (Build.VERSION.SDK_INT >= 29)) {
                    callback.invoke("supportsBiometrics");
                } else {
                    callback.invoke("none");
                }
                break;
        }
    }

    @ReactMethod
    void addActiveOffersInWalletWithParameters(final String offer, final String user, final Callback callback) {
        // Requires more than two characters and not the literal "null". An empty JSON object "{}"
        // (length 2) is skipped, and "null" (length 4) needs its own check. When the input is
        // skipped, the callback is never invoked.
        if ((offer.length() > 2) && !offer.equals("null")) {
            SaveToWalletUtil.launchSaveOfferToWallet(new Offer(offer), User.inflate(user));
            callback.invoke();
        }
    }

    @ReactMethod
    void addRewardCardInWalletWithParameters(final String user, final Callback callback) {
        // Same guard as for offers, applied to the user string; the callback again fires only when
        // the card launch runs.
        if ((user.length() > 2) && !user.equals("null")) {
            SaveToWalletUtil.launchSaveCardToWallet(User.inflate(user));
            callback.invoke();
        }
    }

    @ReactMethod
    void initGamerInformationNews(@Nullable String topicName, @Nullable String token, @NonNull String cluster) {
        Activity activity = getCurrentActivity();
        // Without an attached activity the call does nothing. The extras carry the topic, the
        // token under the base-URL key, and the cluster to HomeActivity.
        if (activity != null) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.putExtra("navigate_gamer_informer", topicName);
            intent.putExtra("navigate_gamer_informer_base_url", token);
            intent.putExtra("Cluster", cluster);
            activity.startActivity(intent);
        }
    }

    @ReactMethod
    void openPhoneSettings(){
        // Request code 0 is passed to startActivityForResult.
        getCurrentActivity().startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
    }

    @ReactMethod
    void hideSplashScreen(){
        // Stores true as the hidden state in shared preferences.
        SharedPrefUtil.setHiddenState(getCurrentActivity(), true);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this name.
        return "ReactBridgeManager";
    }

}
