package com.oblebex.oneinstagramdownloder.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.oblebex.oneinstagramdownloder.R;

import timber.log.Timber;

/**
 * Tells in three steps how to download a post: copy its link in Instagram, paste it here, tap
 * Photo or Video. The button closes it. Callers set the no-title style before showing it.
 */
public class HowAppWorkFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("HowAppWorkFragmentDialog  onCreateView");
        View rootView = inflater.inflate(R.layout.how_app_work_dialog, container, false);

        Button gotItButton = (Button) rootView.findViewById(R.id.how_app_work_ok_btn);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
