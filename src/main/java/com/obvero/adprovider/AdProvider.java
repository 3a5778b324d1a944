/*
 * Relays ad lifecycle events to Unity as JSON. Most send methods wrap an event name, and either a
 * network and revenue or an error text, in a Message. They stamp the ad unit id and stored network
 * name, then pass it to the named Unity game object's MessageFromNative method. Interstitial
 * revenue notifications go instead to the callback receiver set by configure, and token events use
 * TokenMessage. JSON or delivery errors are logged and dropped, so callers never see them.
 */
package com.obvero.adprovider;

import com.obvero.logging.TDSLog;
import com.unity3d.player.UnityPlayer;

public class AdProvider {

    // region Types
    public interface CallbackReceiver {
        /**
         * Receives the JSON text of a notified event.
         */
        public void Notify (final String message);
    }
    // endregion

    // region Members
    private static final String TAG = "Unity";

    /**
     * Set by configure; only notifyCallbackReceiver uses it.
     */
    private CallbackReceiver callbackReceiver;
    /**
     * Name of the Unity game object that receives MessageFromNative calls.
     */
    protected String unityGameObjectName;
    /**
     * Copied into every Message; this class never assigns it, so it stays null unless a subclass
     * or caller in the package sets it.
     */
    protected String networkName;
    // endregion

    // region SendMessage methods
    private void notifyCallbackReceiver (final String adUnitId, Message message) {
        // Overwrites the message's ad unit id and network name before serializing.
        message.adUnitId = adUnitId;
        message.networkName = networkName;

        try {
            callbackReceiver.Notify(message.toJson());
        } catch (Exception e) {
            TDSLog.error("[TDSSDK][Ads] Error converting to JSON", e);
        }
    }

    private void sendMessage(final String adUnitId, Message message) {
        message.adUnitId = adUnitId;
        message.networkName = networkName;

        try {
            String json = message.toJson();
            // Unity's SendMessage bridge targets the object named in configure and calls its
            // MessageFromNative method with the JSON.
            UnityPlayer.UnitySendMessage(unityGameObjectName, "MessageFromNative", json);
        } catch (Exception exception) {
            TDSLog.error("[TDSSDK][Ads] Error converting to JSON", exception);
        }
    }
    // endregion

    // region Initialization
    public void configure(String unitySenderObjectName, CallbackReceiver messageCallback) {
        // Must run before any send or notify, since both paths read these fields.
        unityGameObjectName = unitySenderObjectName;
        callbackReceiver = messageCallback;
    }

    public boolean isInitialized() {
        // Always true; no setup state is tracked.
        return true;
    }
    // endregion

    // region Send ad stuff
    public void notifyInterstitialRevenuePaid(final String adUnitId, final String adNetwork, final Float revenue) {
        // Same event name as sendInterstitialRevenuePaid, but delivered through the callback
        // receiver instead of UnitySendMessage.
        notifyCallbackReceiver(adUnitId, new Message("OnInterstitialAdRevenuePaidEvent", adNetwork, revenue));
    }

    public void sendInterstitialClicked(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnInterstitialAdClickedEvent", adNetwork, revenue));
    }

    public void sendInterstitialClosed(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnInterstitialAdHiddenEvent", adNetwork, revenue));
    }

    public void sendInterstitialFailedToDisplay(final String adUnitId, final String errorMessage) {
        // Failure messages carry only the error text, with no network or revenue.
        Message message = new Message("OnInterstitialAdFailedToDisplayEvent");
        message.errorMessage = errorMessage;
        sendMessage(adUnitId, message);
    }

    public void sendInterstitialFailedToLoad(final String adUnitId, final String errorMessage) {
        Message message = new Message("OnInterstitialLoadFailedEvent");
        message.errorMessage = errorMessage;
        sendMessage(adUnitId, message);
    }

    public void sendInterstitialLoaded(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnInterstitialLoadedEvent", adNetwork, revenue));
    }

    public void sendInterstitialRevenuePaid(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnInterstitialAdRevenuePaidEvent", adNetwork, revenue));
    }

    public void sendRewardedVideoClicked(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnRewardedAdClickedEvent", adNetwork, revenue));
    }

    public void sendRewardedVideoClosed(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnRewardedAdHiddenEvent", adNetwork, revenue));
    }

    public void sendRewardedVideoFailedToDisplay(final String adUnitId, final String errorMessage) {
        Message message = new Message("OnRewardedAdDisplayFailedEvent");
        message.errorMessage = errorMessage;
        sendMessage(adUnitId, message);
    }

    public void sendRewardedVideoFailedToLoad(final String adUnitId, final String errorMessage) {
        Message message = new Message("OnRewardedAdLoadFailedEvent");
        message.errorMessage = errorMessage;
        sendMessage(adUnitId, message);
    }

    public void sendRewardedVideoLoaded(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnRewardedAdLoadedEvent", adNetwork, revenue));
    }

    public void sendRewardedVideoRevenuePaid(final String adUnitId, final String adNetwork, final Float revenue) {
        sendMessage(adUnitId, new Message("OnRewardedAdRevenuePaidEvent", adNetwork, revenue));
    }

    public void sendTokenCollected(final String adUnitId, final String token) {
        // Token messages get the ad unit id directly and carry no network name.
        TokenMessage message = new TokenMessage("OnTokenCollected");
        message.adUnitId = adUnitId;
        message.token = token;
        sendMessage(message);
    }

    public void sendTokenFailedToCollect(final String adUnitId, final String errorMessage) {
        TokenMessage message = new TokenMessage("OnTokenFailedToCollect");
        message.adUnitId = adUnitId;
        message.errorMessage = errorMessage;
        sendMessage(message);
    }

    private void sendMessage(TokenMessage message) {
        // Same delivery as the Message overload, without stamping fields.
        try {
            String json = message.toJson();
            UnityPlayer.UnitySendMessage(unityGameObjectName, "MessageFromNative", json);
        } catch (Exception exception) {
            TDSLog.error("[TDSSDK][Ads] Error converting to JSON", exception);
        }
    }
    // endregion

    // region Ad controller
    public InterstitialAdUnit getInterstitialAdUnit(final String adUnitId) {
        // Always null here, as is getRewardedVideoAdUnit.
        return null;
    }

    public RewardedVideoAdUnit getRewardedVideoAdUnit(final String adUnitId) {
        return null;
    }
    // endregion
}
