/*
 * Shows the same rectangle layout as MyRectFragment, but waits until onActivityCreated to look up
 * and load the ad, when getView() already returns the inflated root. Until then mAdView stays
 * null, so pause, resume and destroy check it before forwarding.
 */
package com.oblebex.oneinstagramdownloder.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.oblebex.oneinstagramdownloder.R;

public class RectangleBannerAdFragment extends Fragment {

    private PublisherAdView mAdView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Finds rectangleAd inside the view inflated from rectangle_banner_fragment_ad; if the id
        // is missing, loadAd is called on null.
        mAdView = (PublisherAdView) getView().findViewById(R.id.rectangleAd);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rectangle_banner_fragment_ad, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
