/*
 * Shows a banner ad: onCreateView only inflates the layout, and once the activity is created the
 * ad view is looked up in that layout and given a fresh request. The stored view is then paused,
 * resumed and destroyed with the fragment. Until it is set, mAdView is null and the lifecycle
 * methods skip it.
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

public class BannerAdFragment extends Fragment {

    private PublisherAdView mAdView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the root inflated in onCreateView, so banner_fragment_ad must contain
        // the adView id or loadAd fails on null.
        mAdView = (PublisherAdView) getView().findViewById(R.id.adView);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.banner_fragment_ad, container, false);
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
