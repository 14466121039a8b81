/*
 * Shows a rectangle ad, finding and loading it while the layout is inflated, and forwards pause,
 * resume and destroy to that ad view.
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

public class MyRectFragment extends Fragment {

    private PublisherAdView mAdView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rectangle_banner_fragment_ad, container, false);
        // Looked up in the freshly inflated root, because getView() is not yet set inside
        // onCreateView; the layout must hold the rectangleAd id.
        mAdView =  rootView.findViewById(R.id.rectangleAd);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return rootView;
    }

    @Override
    public void onPause() {
        // The ad is paused before the fragment's own pause, resumed only after super.onResume, and
        // destroyed before super.onDestroy.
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
