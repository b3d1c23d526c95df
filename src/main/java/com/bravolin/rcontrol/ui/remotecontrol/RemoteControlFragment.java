/*
 * Shows a remote control with two button pads, BASIC and ADVANCED, held in a view switcher, plus a
 * spinner for choosing which TV the keys go to. Widgets are looked up when the view is created.
 * Listeners, gestures, animations, the TV list and the Firebase token request are set up only once
 * the shared login view model reports authentication. Before that, the fragment waits while login
 * is loading, finishes the activity after a scan error, or navigates to login. mRCType must match
 * the switcher's shown child, because flings and the two switch layouts only call showNext or
 * showPrevious when the type changes.
 */
package com.bravolin.rcontrol.ui.remotecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bravolin.rcontrol.Amara;
import com.bravolin.rcontrol.R;
import com.bravolin.rcontrol.ui.login.LoginViewModel;
import com.bravolin.rcontrol.utils.ColorChanger;
import com.bravolin.rcontrol.utils.RCViewSwitcher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.List;

public class RemoteControlFragment extends Fragment {

    private final static String TAG = "RC-Fragment";

    private LoginViewModel loginViewModel;
    private NavController navController;
    private FragmentActivity context;

    private Spinner mTvSelectSpinner;

    private enum RCType {BASIC, ADVANCED}

    private RCViewSwitcher mRemoteSwitcher;
    private LinearLayout mSwitchBasicLayout;
    private LinearLayout mSwitchAdvancedLayout;

    /**
     * Records which pad is showing, so a fling or tap asking for the current pad does nothing.
     * continueHere resets it from the switcher.
     */
    private RCType mRCType = RCType.BASIC;
    private GestureDetector mGestureDetector;
    private Animation mAnimInUp, mAnimInDown;
    private Animation mAnimOutUp, mAnimOutDown;

    /**
     * Holds the 26 key buttons in the fixed order set by setLayouts. Each button sends its view
     * tag as a key code.
     */
    private ImageButton[] mRCButtons;
    /**
     * The OK button is kept apart from mRCButtons but sends its tag the same way.
     */
    private Button mOKButton;

    /**
     * Only inflates the view and looks up widgets. No listener is attached until authentication
     * succeeds, so the keys do nothing before then.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_rc, container, false);
        setLayouts(root);
        return root;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so every fragment of that activity that asks for LoginViewModel
        // gets the same instance and sees the same auth state, extras and token.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        navController = Navigation.findNavController(view);

        // Observed with the view's lifecycle, so it stops when the view is destroyed. It runs on
        // every change, so continueHere can run more than once for one view.
        loginViewModel.getAuthenticated().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean authenticated) {
                if (authenticated != null && authenticated) {
                    continueHere();
                } else {
                    // Not authenticated: while login is still loading, the fragment just waits for
                    // the next change.
                    Boolean loading = loginViewModel.getIsLoading().getValue();
                    if (loading) {
                        Log.d(TAG, "login is loading.....");
                        return;
                    }
                    Boolean scanError = loginViewModel.getScanError().getValue();
                    // A scan error closes the whole activity instead of showing login.
                    if (scanError) getActivity().finish();
                    else {
                        Log.d(TAG, "navigate to login, not authenticated, scanError=" + loginViewModel.getScanError().getValue());
                        navController.navigate(R.id.nav_login);
                    }
                }
            }
        });
    }

    /**
     * Finishes setup once authenticated. It wires the keys and gestures, binds the TV list to the
     * spinner, requests the Firebase token and applies the one-shot extras.
     */
    private void continueHere() {
        // Kept as the context for the spinner adapter built in the TV list observer.
        context = getActivity();
        // Follows the switcher's shown child each time authentication turns true: a new view shows
        // BASIC, while a re-login on resume keeps the pad that is showing.
        mRCType = mRemoteSwitcher.getDisplayedChild() == 0 ? RCType.BASIC : RCType.ADVANCED;

        // The order of these three calls does not matter. The listeners only read the animation
        // fields when a later touch or click arrives on the main thread.
        setButtonListeners();
        setTouchListeners();
        setAnimations();

        // Scoped to this fragment, so the TV list is built once per fragment instance and survives
        // view recreation.
        final RemoteControlViewModel viewModel = new ViewModelProvider(this).get(RemoteControlViewModel.class);
        viewModel.getTvNumbers().observe(getViewLifecycleOwner(), new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> tvs) {
                // Each new list replaces the whole adapter. Setting an adapter can make the
                // spinner select the first item, which fires OnItemSelectedListener and sends that
                // TV through setTvNo.
                mTvSelectSpinner.setAdapter(
                        new TvsSpinnerAdapter(context, R.layout.tv_select_item, R.id.tv_name, tvs));
            }
        });

        // get firebase token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token request is only logged, and no retry is made here.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d(TAG, "Firebase token received");
                        // The token is handed to the shared login view model, which owns it from
                        // here on.
                        loginViewModel.setFirebaseToken(token);
                    }
                });

        // get initial parameters (goto & tv)
        Bundle extras = loginViewModel.getExtras().getValue();
        // Extras are consumed one key at a time. Each handled key is removed and the bundle
        // written back, so a repeat call of continueHere does not act on it again.
        if (extras != null) {
            Log.d(TAG, "found extras");
            // A goto value of "Mail" opens the message screen. The navigation is posted, so it
            // runs after the rest of this setup pass.
            if ("Mail".equals(extras.getString("goto"))) {
                extras.remove("goto");
                loginViewModel.setExtras(extras);
                mTvSelectSpinner.post(new Runnable() {
                    public void run() {
                        navController.navigate(R.id.action_nav_home_to_messageFragment);
                    }
                });
            }

            final String selectedTV = extras.getString("tv");
            if (!TextUtils.isEmpty(selectedTV)) {
                Log.d(TAG, "found initial tv " + selectedTV);
                extras.remove("tv");
                loginViewModel.setExtras(extras);

                // the selection triggers OnItemSelectedListener, which sets the TV
                mTvSelectSpinner.post(new Runnable() {
                    public void run() {
                        for (int i = 0; i < mTvSelectSpinner.getCount(); i++) {
                            Object value = mTvSelectSpinner.getItemAtPosition(i);
                            // Example: with items "1", "2", "3" and tv "2", the loop selects
                            // position 1 and stops.
                            if (value.equals(selectedTV)) {
                                mTvSelectSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up the buttons, switcher, spinner and switch layouts of the inflated view.
     */
    private void setLayouts(View root) {

        // The array has 26 slots, indices 0 to 25 below. setButtonListeners calls a method on
        // every slot, so each one needs a view from the layout.
        mRCButtons = new ImageButton[26];
        mRCButtons[0] = root.findViewById(R.id.button_off);
        mRCButtons[1] = root.findViewById(R.id.button_tvup);
        mRCButtons[2] = root.findViewById(R.id.button_tvdown);
        mRCButtons[3] = root.findViewById(R.id.button_menu);
        mRCButtons[4] = root.findViewById(R.id.button_back);
        mRCButtons[5] = root.findViewById(R.id.button_volup);
        mRCButtons[6] = root.findViewById(R.id.button_voldown);
        mRCButtons[7] = root.findViewById(R.id.button_backspace);
        mRCButtons[8] = root.findViewById(R.id.button_up);
        mRCButtons[9] = root.findViewById(R.id.button_down);
        mRCButtons[10] = root.findViewById(R.id.button_left);
        mRCButtons[11] = root.findViewById(R.id.button_right);
        mRCButtons[12] = root.findViewById(R.id.button_1);
        mRCButtons[13] = root.findViewById(R.id.button_2);
        mRCButtons[14] = root.findViewById(R.id.button_3);
        mRCButtons[15] = root.findViewById(R.id.button_4);
        mRCButtons[16] = root.findViewById(R.id.button_5);
        mRCButtons[17] = root.findViewById(R.id.button_6);
        mRCButtons[18] = root.findViewById(R.id.button_7);
        mRCButtons[19] = root.findViewById(R.id.button_8);
        mRCButtons[20] = root.findViewById(R.id.button_9);
        mRCButtons[21] = root.findViewById(R.id.button_0);
        mRCButtons[22] = root.findViewById(R.id.button_exit);
        mRCButtons[23] = root.findViewById(R.id.button_guide);
        mRCButtons[24] = root.findViewById(R.id.button_playpause);
        mRCButtons[25] = root.findViewById(R.id.button_mute);

        mOKButton = root.findViewById(R.id.button_ok);

        mRemoteSwitcher = root.findViewById(R.id.remote_switcher);
        mTvSelectSpinner = root.findViewById(R.id.tv_select_spinner);

        // The two switch layouts are optional; setButtonListeners attaches their click listeners
        // only when they are found.
        mSwitchBasicLayout = root.findViewById(R.id.switchBasicLayout);

        mSwitchAdvancedLayout = root.findViewById(R.id.switchAdvancedLayout);
    }

    /**
     * Turns vertical flings on the switcher into pad changes; every other gesture is ignored.
     */
    class RCOnGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true from onDown lets the detector keep tracking the gesture, which it
            // needs in order to report a fling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float y1 = e1.getY();
            float y2 = e2.getY();
            // Only vertical travel counts; horizontal distance is never checked.
            float deltaY = Math.abs(y1 - y2);

            final float MIN_FLING_VELOCITY = 40;
            final float MIN_FLING_DISTANCE_Y = 40;

            // Both thresholds must be exceeded. For example, a 60 px drag at 30 px/s is ignored,
            // while 60 px at 100 px/s switches pads.
            if ((Math.abs(velocityY) > MIN_FLING_VELOCITY) && (deltaY > MIN_FLING_DISTANCE_Y)) {

                // A downward fling, where the start is above the end, goes back to BASIC with the
                // down animations. An upward fling moves on to ADVANCED with the up animations.
                if (y1 < y2) {
                    if (mRCType != RCType.BASIC) {
                        mRCType = RCType.BASIC;
                        mRemoteSwitcher.setInAnimation(mAnimInDown);
                        mRemoteSwitcher.setOutAnimation(mAnimOutDown);
                        mRemoteSwitcher.showPrevious();
                    }
                } else {
                    if (mRCType != RCType.ADVANCED) {
                        mRCType = RCType.ADVANCED;
                        mRemoteSwitcher.setInAnimation(mAnimInUp);
                        mRemoteSwitcher.setOutAnimation(mAnimOutUp);
                        mRemoteSwitcher.showNext();
                    }
                }
            }
            // Returns false even after switching. The touch listener ignores this value and always
            // consumes the event itself.
            return false;
        }
    }


    /**
     * One instance is attached to each key in mRCButtons. The key code comes from the clicked
     * button's tag, so the layout decides what each key sends.
     */
    class RCKeyClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Log.d(TAG, "RCKeyClickListener onClick");
            Amara.API().sendKeyCode((String) v.getTag());
        }
    }

    private void setTouchListeners() {
        // Returns early when the layout has no switcher, leaving no gesture handling in place.
        RCViewSwitcher switcher = mRemoteSwitcher;
        if (switcher == null)
            return;

        mGestureDetector = new GestureDetector(getActivity(), new RCOnGestureListener());
        mRemoteSwitcher.setGestureDetector(mGestureDetector);

        switcher.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Always consumes the touch, so the detector receives the whole event stream it
                // needs to recognise a fling.
                return true;
            }
        });
    }

    /**
     * Reloaded on each continueHere call. The switcher uses whichever pair the latest gesture or
     * tap set on it.
     */
    private void setAnimations() {
        mAnimInUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        mAnimInDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
        mAnimOutUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
        mAnimOutDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
    }

    private void setButtonListeners() {
        for (ImageButton button : mRCButtons)
            button.setOnClickListener(new RCKeyClickListener());

        mOKButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Amara.API().sendKeyCode((String) v.getTag());
            }
        });

        // Tapping the BASIC switch steps back with the up pair, the opposite of the down pair a
        // downward fling uses.
        if (mSwitchBasicLayout != null)
            mSwitchBasicLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mRCType != RCType.BASIC) {
                        mRCType = RCType.BASIC;
                        mRemoteSwitcher.setInAnimation(mAnimInUp);
                        mRemoteSwitcher.setOutAnimation(mAnimOutUp);
                        mRemoteSwitcher.showPrevious();
                    }
                }

            });

        // Tapping the ADVANCED switch steps forward with the down pair, the opposite of the up
        // pair an upward fling uses.
        if (mSwitchAdvancedLayout != null)
            mSwitchAdvancedLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mRCType != RCType.ADVANCED) {
                        mRCType = RCType.ADVANCED;
                        mRemoteSwitcher.setInAnimation(mAnimInDown);
                        mRemoteSwitcher.setOutAnimation(mAnimOutDown);
                        mRemoteSwitcher.showNext();
                    }
                }
            });
        // The TV sent is read from the selected row's text, not from the adapter item. When the
        // row view is null, nothing is sent.
        mTvSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    String selected = (String) textView.getText();
                    Log.i(TAG, "selected Tv: " + selected);
                    Amara.API().setTvNo(selected);


                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

    }

    /**
     * Backs the spinner with the given list. Count and items are read straight from that list, and
     * each item's id is its position.
     */
    class TvsSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
        private List<String> objects;

        TvsSpinnerAdapter(Context context, int layoutId, int itemId, List<String> tvs) {
            super(context, layoutId, itemId, tvs);
            objects = tvs;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public String getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            // Reuses convertView when one is given; otherwise it inflates the row layout.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tv_select_item, parent, false);
            }
            TextView tv = convertView.findViewById(R.id.tv_name);
            tv.setText(getItem(pos));

            // Each row gets the spinner icon passed through ColorChanger.adjust with white and the
            // primary color, shown to the left of the TV name.
            Resources res = getResources();
            Drawable drawable = ColorChanger.adjust(res, R.drawable.remote_bar_spinner_icon, Color.WHITE,
                    res.getColor(R.color.colorPrimary), false);
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return convertView;
        }

        @Override
        public View getDropDownView(int pos, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tv_select_item, parent, false);
            }
            TextView tv = convertView.findViewById(R.id.tv_name);
            tv.setText(getItem(pos));

            Resources res = getResources();
            Drawable drawable = ColorChanger.adjust(res, R.drawable.remote_bar_spinner_icon, Color.WHITE,
                    res.getColor(R.color.colorPrimary), false);
            tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return convertView;
        }
    }
}
