/*
 * Shows one intro slide: the drawable id passes through the fragment's argument bundle, written by
 * the chained setResourceId and read back in onCreateView.
 */
package com.garbelio.CSync.splash_fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbelio.CSync.R;

/**
 * One intro slide: shows the drawable given to setResourceId.
 */
public class SplashFragment extends Fragment {
    private static final String RESOURCE_ID = "resource_id";

    public SplashFragment setResourceId(int resourceId) {
        // Kept in the arguments so the slide survives being recreated.
        Bundle args = new Bundle();
        args.putInt(RESOURCE_ID, resourceId);
        setArguments(args);
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_splash, container, false);
        // getArguments() is null unless setResourceId ran first, so that call must come before the
        // fragment is shown.
        imageView.setImageResource(getArguments().getInt(RESOURCE_ID));
        return imageView;
    }
}
