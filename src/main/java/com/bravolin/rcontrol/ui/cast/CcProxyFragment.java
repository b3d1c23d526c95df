/*
 * Shows the pairing screen for a Chromecast or an Apple TV, chosen by the "appletv" argument. It
 * starts pairing through the activity-scoped LoginViewModel as soon as its view exists. Two
 * observers drive the screen: the loading state shows or hides the spinner, and the paired state
 * shows a success or failure message with matching colour. The logo and result text stay hidden
 * until a non-null result arrives.
 */
package com.bravolin.rcontrol.ui.cast;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bravolin.rcontrol.R;
import com.bravolin.rcontrol.ui.login.LoginViewModel;

import java.util.Objects;

public class CcProxyFragment extends Fragment {

    private static final String TAG = "CcProxyFragment";

    private LoginViewModel loginViewModel;
    private boolean appleTV;
    private View loadingIndicator;
    private TextView pairInfo;
    private View pairLogo;
    private TextView pairResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment is opened without arguments; a missing "appletv"
        // key falls back to false, which selects the Chromecast text.
        appleTV = Objects.requireNonNull(getArguments()).getBoolean("appletv", false);
        Log.i(TAG, "getArgument.appletv="+appleTV);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cc_proxy, container, false);
        pairInfo = view.findViewById(R.id.pair_info);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        pairLogo = view.findViewById(R.id.pair_logo);
        pairResult = view.findViewById(R.id.pair_result);
        if (appleTV)
            pairInfo.setText(R.string.info_appletv);
        else
            pairInfo.setText(R.string.info_ccast);
        // INVISIBLE rather than GONE keeps their layout space, so the screen does not shift when a
        // result appears.
        pairLogo.setVisibility(View.INVISIBLE);
        pairResult.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoping to the activity returns the same view model instance MainActivity holds, so
        // pairing uses that session's state.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        loginViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean loading) {
                if (loading) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });

        loginViewModel.getIsCCPaired().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean result) {
                Log.d(TAG, "onChanged");
                // A null value clears any shown result instead of counting as a failure.
                if (result!= null) {
                    if (result) {
                        pairLogo.setVisibility(View.VISIBLE);
                        pairResult.setText(R.string.pair_cc_success);
                        pairResult.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    } else {
                        pairLogo.setVisibility(View.INVISIBLE);
                        pairResult.setText(R.string.pair_cc_fail);
                        pairResult.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
                    }
                    pairResult.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "null result");
                    pairResult.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Runs each time the view is created, including on return from the back stack. Because
        // LiveData hands its latest value to a new observer, a result from an earlier attempt can
        // show until this attempt reports.
        loginViewModel.pairDevice(appleTV);
    }
}
