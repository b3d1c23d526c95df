package com.bravolin.rcontrol.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravolin.rcontrol.DataRepository;
import com.bravolin.rcontrol.R;

/**
 * This fragment marks the end of the session: it clears the stored token
 * and finishes the activity.
 */
public class LogoutFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_logout, container, false);
    }

    /**
     * This runs on every resume. Clearing the stored token makes the next LoginViewModel start
     * skip the automatic login. The hosting activity is then finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        // clears last logged token
        DataRepository.getInstance(null).setLastToken(null);
        getActivity().finish();

    }


}
