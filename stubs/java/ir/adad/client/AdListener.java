// Stand-in for the ad SDK's listener interface; the stand-in AdView never calls it.
package ir.adad.client;

import org.json.JSONObject;

public interface AdListener {
    void onAdFailedToLoad();

    void onAdLoaded();

    void onRemoveAdsRequested();

    void onMessageReceive(JSONObject message);
}
