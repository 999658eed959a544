// Stand-in for the ad SDK's entry point: only records that banner ads were disabled.
package ir.adad.client;

public class Adad {
    static boolean bannerAdsDisabled;

    public static void disableBannerAds() {
        bannerAdsDisabled = true;
    }
}
