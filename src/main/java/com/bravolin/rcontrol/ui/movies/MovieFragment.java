/*
 * Shows the details of one movie and lets the user choose among its language entries and order it.
 * When the selected movie arrives, the genre, runtime and cast are filled in and the language
 * spinner is rebuilt. A language then reaches the view model, either by matching the device locale
 * or by the user's choice. That language sets the title, synopsis and cover and makes the view
 * model fetch a price. The price LiveData sets the order button's text, enabled state and colours,
 * and a click orders the movie at once or after a confirmation dialog, then pops back to home.
 */
package com.bravolin.rcontrol.ui.movies;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.bravolin.amara.data.MovieListReply;
import com.bravolin.rcontrol.R;
import com.bravolin.rcontrol.utils.ColorChanger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MovieFragment extends Fragment {

    private static final String TAG = "MovieFragment";
    /**
     * Status markers compared against the price string from the view model; any other non-empty
     * value is treated as a real price. RESUME is only checked by the click handler, where it
     * orders without a dialog.
     */
    private static final String price_FREE = "FREE";
    private static final String price_PAUSED = "PAUSED";
    private static final String price_PLAYING = "PLAYING";
    private static final String price_RESUME = "RESUME";

    private TextView tvMovieTitle;

    private TextView tvMovieDescriptionHeader;

    private TextView tvDescription;

    private TextView tvMovieInfoHeader;

    private TextView tvMovieInfoCategoryPrompt;

    private TextView tvMovieInfoActorsPrompt;

    private TextView tvCategory;

    private TextView tvCat;

    private TextView tvDuration;

    private TextView tvCast;

    private Spinner mLanguageSpinner;

    private ImageView mMovieCover;

    private Button orderButton;

    private MoviesViewModel moviesViewModel;

    /**
     * Maps each language code of the current movie to the label shown in the spinner. It is
     * cleared and refilled by fillLanguageSpinner before each new adapter is set, and the
     * adapter's rows read it.
     */
    private HashMap<String,String> languagesHashMap = new HashMap<>();
    /**
     * Spinner row text and background colours, resolved once in onCreateView so each row bind
     * reuses them.
     */
    private int color_LangTX;
    private int color_LangBGsel;

    public MovieFragment() {
    }

    /**
     * Inflates the layout, caches the views and colours and gets the view model; observers are
     * attached later in onViewCreated, once the view exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_movie, container, false);

        orderButton = root.findViewById(R.id.movieButton);
        mLanguageSpinner = root.findViewById(R.id.languageSpinner);

        tvMovieTitle = root.findViewById(R.id.movieTitleTextView);
        tvMovieDescriptionHeader = root.findViewById(R.id.movieDescriptionHeader);
        tvDescription = root.findViewById(R.id.movieDescriptionTextView);
        tvMovieInfoHeader = root.findViewById(R.id.movieInfoHeader);
        tvMovieInfoCategoryPrompt = root.findViewById(R.id.movieInfoCategoryPrompt);
        tvMovieInfoActorsPrompt = root.findViewById(R.id.movieInfoActorsPrompt);
        tvCategory = root.findViewById(R.id.categoryTextView);
        tvCat = root.findViewById(R.id.CatTextView);
        tvDuration = root.findViewById(R.id.durationTextView);
        tvCast = root.findViewById(R.id.castTextView);

        mMovieCover = root.findViewById(R.id.movie_cover);

        // getContext() is usable here because onCreateView only runs while the fragment is
        // attached.
        color_LangTX = ContextCompat.getColor(getContext(), R.color.bravolin_purple);
        color_LangBGsel = ContextCompat.getColor(getContext(), R.color.bravolin_white);

        // Scoped to the activity rather than this fragment, so the list screen gets the same
        // instance; that is how the movie picked there reaches this screen.
        moviesViewModel = new ViewModelProvider(getActivity()).get(MoviesViewModel.class);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        moviesViewModel.getSelectedMovie().observe(getViewLifecycleOwner(), new Observer<MovieListReply.Movie>() {
            @Override
            public void onChanged(MovieListReply.Movie movie) {
                // The spinner is filled first because it may select a language right away, which
                // in turn drives the language and price observers below.
                fillLanguageSpinner(movie);
                // Only the first genre is shown, in both category views, so the movie needs at
                // least one genre.
                tvCategory.setText(movie.genre.get(0).genreTitle);
                tvCat.setText(movie.genre.get(0).genreTitle);
                // Concatenating with an empty string turns the runtime into text before it is set.
                tvDuration.setText(""+movie.runtime);
                tvCast.setText(movie.actors);
            }
        });

        moviesViewModel.getSelectedLanguage().observe(getViewLifecycleOwner(), new Observer<MovieListReply.Movie.Language>() {
            @Override
            public void onChanged(MovieListReply.Movie.Language movieDetail) {

                // The cover is looked up by the language entry's order number in the shared covers
                // map. A missing key and a key mapped to null both show the placeholder, centred
                // rather than stretched; e.g. an entry "A1" mapped to null gives the placeholder.
                if (moviesViewModel.getCovers().getValue().containsKey(movieDetail.orderno)) {
                    Map<String, Drawable> covers = moviesViewModel.getCovers().getValue();
                    Log.d(TAG, "getCover from list " + movieDetail.orderno);
                    Drawable cover = covers.get(movieDetail.orderno);
                    if (cover != null) {
                        mMovieCover.setImageDrawable(cover);
                        mMovieCover.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        mMovieCover.setImageResource(R.drawable.icon_placeholder_noposter);
                        mMovieCover.setScaleType(ImageView.ScaleType.CENTER);
                    }
                } else {
                    mMovieCover.setImageResource(R.drawable.icon_placeholder_noposter);
                    mMovieCover.setScaleType(ImageView.ScaleType.CENTER);
                }
                // Title and synopsis come from the language entry, so they change whenever another
                // language is picked.
                tvMovieTitle.setText(movieDetail.title);
                tvDescription.setText(movieDetail.synopsis);
            }
        });

        // FREE, PAUSED and PLAYING are status markers. Any other non-empty string is a displayable
        // price appended to the "order for" text. Null or empty means the movie cannot be ordered.
        // PLAYING and can't-order disable the button and grey it; the other prices give it back its
        // accent colours.
        moviesViewModel.getMoviePrice().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String moviePrice) {
                Log.i(TAG,"getMoviePrice returned "+moviePrice);
                // Background and text colour are reset on every price change because the PLAYING
                // and can't-order branches replace them with greyed drawables; without this a
                // later price would keep the grey look.
                orderButton.setBackgroundResource(R.drawable.button_calltoaction);
                orderButton.setTextColor(ContextCompat.getColor(getContext(), R.color.bravolin_white));
                if (price_FREE.equals(moviePrice)) { // Free
                    orderButton.setEnabled(true);
                    orderButton.setText(R.string.movies_watch_now);
                } else if (price_PAUSED.equals(moviePrice)) { // Was Paused
                    orderButton.setEnabled(true);
                    orderButton.setText(R.string.movies_resume);
                } else if (price_PLAYING.equals(moviePrice)) { // Playing right now
                    orderButton.setEnabled(false);
                    orderButton.setText(R.string.movies_playing);
                    int bgColor = Color.parseColor("#CCCCCC");
                    int brColor = 0xff888888;
                    changeOrderButtonColors(bgColor, brColor);
                } else if ((moviePrice != null) && !moviePrice.equals("")) { // Has price
                    orderButton.setEnabled(true);
                    orderButton.setText(getResources().getString(R.string.movies_order_for)+moviePrice);
                } else { // Can't play
                    orderButton.setEnabled(false);
                    orderButton.setText(getString(R.string.movies_cant_order));
                    int bgColor = Color.parseColor("#CCCCCC");
                    int brColor = 0xff888888;
                    changeOrderButtonColors(bgColor, brColor);
                }
            }
        });

        // Price and language are read at click time, so the handler acts on the latest values. A
        // disabled button gets no clicks, so clicks only arrive for FREE, PAUSED or another
        // non-empty value.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String moviePrice = moviesViewModel.getMoviePrice().getValue();
                MovieListReply.Movie.Language movieDetail = moviesViewModel.getSelectedLanguage().getValue();

                // FREE and RESUME order straight away; PAUSED and real prices go through a
                // confirmation dialog first.
                if (moviePrice.equals(price_FREE) || moviePrice.equals(price_RESUME)) {
                    Log.i(TAG, "order movie " + movieDetail.orderno);
                    Toast.makeText(getActivity(), R.string.movies_order_completed, Toast.LENGTH_LONG).show();
                    moviesViewModel.orderMovie(movieDetail.orderno);
                    // Pops back to the home destination and keeps it (inclusive is false),
                    // removing every destination above it.
                    Navigation.findNavController(getView()).popBackStack(R.id.nav_home, false);
                } else { // Find out if needs to purchase or resume
                    String movieTitle = movieDetail.title;
                    String message = null;
                    if (moviePrice.equals(price_PAUSED)) { // Need to resume
                        // The resume text is formatted with the title only, the buy text with the
                        // title and the price, so each string resource needs matching
                        // placeholders.
                        message = String.format(getActivity().getString(R.string.movies_do_you_want_to_resume), movieTitle);
                    } else { // Ready to purchase
                        message = String.format(getResources().getString(R.string.movies_do_you_want_to_buy), movieTitle, moviePrice);
                    }
                    // The positive button repeats the direct-order steps; the negative button has
                    // no listener, so it only closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.movies_order_confirmation)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "order movie " + movieDetail.orderno);
                                    Toast.makeText(getActivity(), R.string.movies_order_completed, Toast.LENGTH_LONG).show();
                                    moviesViewModel.orderMovie(movieDetail.orderno);
                                    Navigation.findNavController(getView()).popBackStack(R.id.nav_home, false);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
        });

    }

    /**
     * Greys the order button. The normal and pressed call-to-action drawables are both passed
     * through ColorChanger.adjust with the accent colour and the given background colour. They are
     * combined into a state list so that pressing still changes the look, and brColor becomes the
     * text colour.
     */
    private void changeOrderButtonColors(int bgColor, int brColor) {
        int accentColor = ContextCompat.getColor(getContext(), R.color.bravolin_purple);
        Drawable buttonCTA_pressed = ColorChanger.adjust(getResources(), R.drawable.button_calltoaction_pressed, accentColor, bgColor, true);
        Drawable buttonCTA = ColorChanger.adjust(getResources(), R.drawable.button_calltoaction, accentColor, bgColor, true);
        StateListDrawable sl = new StateListDrawable();
        // The pressed state is added before the wild card because StateListDrawable uses the first
        // entry that matches, and WILD_CARD matches every state; in reverse order the pressed
        // drawable would never show.
        sl.addState(new int[]{android.R.attr.state_pressed}, buttonCTA_pressed);
        sl.addState(StateSet.WILD_CARD, buttonCTA);
        orderButton.setTextColor(brColor);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            orderButton.setBackground(sl);
        } else {
            orderButton.setBackgroundDrawable(sl);
        }
    }

    /**
     * Spinner adapter over one movie's language entries. The superclass is given no items, so
     * count and item lookup are overridden to read the list passed in, and each row shows the
     * label from languagesHashMap rather than the raw code.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter {

        private LayoutInflater mInflater;
        private ArrayList<MovieListReply.Movie.Language> mLanguages;

        public CustomSpinnerAdapter(Context context, int resource, ArrayList<MovieListReply.Movie.Language> mLanguages) {
            super(context, resource);
            this.mInflater = LayoutInflater.from(context);
            this.mLanguages = mLanguages;
        }

        @Override
        public int getCount() {
            return mLanguages.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mLanguages.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TextView itemTextView;
            // A row is inflated once and its TextView kept in the tag, so recycled rows skip the
            // lookup.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.language_spinner_row, null);
                itemTextView = convertView.findViewById(R.id.language);
                convertView.setTag(itemTextView);
            } else {
                itemTextView = (TextView) convertView.getTag();
            }

            itemTextView.setTextColor(color_LangTX);
            itemTextView.setBackgroundColor(color_LangBGsel); // spinner selected

            final MovieListReply.Movie.Language item = (MovieListReply.Movie.Language) getItem(position);
            itemTextView.setText(languagesHashMap.get(item.lang));

            // The leading icon is only added with two or more languages, matching the spinner
            // being enabled only then.
            if (getCount() >= 2) {
                itemTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_search), null, null, null);
            }
            return convertView;
        }

        /**
         * Drop-down rows use the same row layout and colours as the closed spinner but never get
         * the icon.
         */
        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            final TextView itemTextView;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.language_spinner_row, null);
                itemTextView = convertView.findViewById(R.id.language);
                convertView.setTag(itemTextView);
            } else {
                itemTextView = (TextView) convertView.getTag();
            }

            itemTextView.setTextColor(color_LangTX);
            itemTextView.setBackgroundColor(color_LangBGsel); // spinner pulldown lang

            final MovieListReply.Movie.Language item = (MovieListReply.Movie.Language) getItem(position);
            itemTextView.setText(languagesHashMap.get(item.lang));

            return convertView;
        }

    }

    /**
     * Selects the spinner row whose code equals the device's language code, e.g. "en" under an
     * English locale. That entry is pushed into the view model, which also requests its price.
     * Only the first match is used; with no match or a null list the spinner keeps its current
     * selection and nothing is pushed from here.
     */
    private void setUserLanguageAsFirst(List<MovieListReply.Movie.Language> languages) {
        String userLang = Locale.getDefault().getLanguage();
        Log.i(TAG, "setUserLanguageAsFirst "+userLang);
        if(languages != null) {
            for (int i = 0; i < languages.size(); i++) {
                MovieListReply.Movie.Language lang = languages.get(i);
                if (userLang.equals(lang.lang)) {
                    Log.d(TAG, "set lang " + lang.lang);
                    mLanguageSpinner.setSelection(i);
                    moviesViewModel.setSelectedLanguage(lang);
                    break;

                }
            }
        }

    }

    /**
     * Rebuilds the spinner for a newly selected movie: it refills the labels, enables the spinner
     * only for two or more languages, installs a new adapter, selects the device language and then
     * attaches the selection listener.
     */
    private void fillLanguageSpinner(MovieListReply.Movie movie) {
        String desc;

        languagesHashMap.clear();

        for(MovieListReply.Movie.Language item : movie.language)
        {
            // The raw code stays as the label if the display-name lookup throws; otherwise, with
            // an English device locale, "fr" is shown as "French".
            desc = item.lang;
            try {
                desc = new Locale(item.lang).getDisplayName(Locale.getDefault());
            } catch (Exception exc) {
                Log.e(TAG, "unrecognized language code "+item.lang);
            }
            languagesHashMap.put(item.lang, desc);
        }

        // One language leaves nothing to choose, so the spinner is disabled but still shows that
        // language.
        if (movie.language.size()<2){
            mLanguageSpinner.setEnabled(false);
        } else {
            mLanguageSpinner.setEnabled(true);
        }

        // The adapter keeps movie.language itself, so its count and items follow that list.
        CustomSpinnerAdapter customAdapter =
                new CustomSpinnerAdapter(getContext(),
                        android.R.layout.simple_spinner_item,
                        movie.language);

        customAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mLanguageSpinner.setAdapter(customAdapter);
        setUserLanguageAsFirst(movie.language);
        // Attached after setUserLanguageAsFirst. From then on, each selection the spinner reports,
        // by the user or otherwise, goes through setSelectedLanguage, which also refreshes the
        // price.
        mLanguageSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int pos,
                                               long id) {
                        MovieListReply.Movie.Language selectedLanguage = (MovieListReply.Movie.Language) parent.getItemAtPosition(pos);
                        moviesViewModel.setSelectedLanguage(selectedLanguage);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
    }
}
