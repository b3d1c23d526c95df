/*
 * Shows the movie catalogue as a grid of titles and covers, sharing the activity-scoped view model
 * with the detail screen. The movie list, the loading flag and the covers map come from view model
 * LiveData. A new list replaces the adapter, while a covers change only redraws the current one.
 * Tapping a cell stores the grid's scroll position and the chosen movie before navigating to the
 * detail screen, and a rebuilt grid scrolls back to that stored position.
 */
package com.bravolin.rcontrol.ui.movies;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.bravolin.amara.data.MovieListReply;
import com.bravolin.rcontrol.R;

import java.util.List;
import java.util.Map;

public class MoviesFragment extends Fragment {

    private static final String TAG = "MoviesFragment";

    private MoviesViewModel moviesViewModel;

    private View loadingIndicator;
    private GridView movieGrid;

    private MovieAdapter mAdapter;

    public View onCreateView(@NonNull LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {
        // Activity scope gives the same instance the detail screen uses, which is how the tapped
        // movie is handed over.
        moviesViewModel =
                new ViewModelProvider(getActivity()).get(MoviesViewModel.class);
        View root = inflater.inflate(R.layout.fragment_movies, container, false);


        movieGrid = root.findViewById(R.id.movieGrid);
        loadingIndicator = root.findViewById(R.id.loadingIndicatorM);
        moviesViewModel.getMovieList().observe(getViewLifecycleOwner(), new Observer<List<MovieListReply.Movie>>() {
            @Override
            public void onChanged(List<MovieListReply.Movie> movies) {
                // A null list is only logged, and the grid keeps whatever adapter it had.
                if (movies != null) {
                    setupAdapter(movies);
                } else {
                    Log.e(TAG, "movieList is NULL");
                }
            }
        });

        moviesViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {

                // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
                if (isLoading) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        });
        moviesViewModel.getCovers().observe(getViewLifecycleOwner(), new Observer<Map<String, Drawable>>() {
            @Override
            public void onChanged(Map<String, Drawable> covers) {
                // Covers can arrive before any list, when no adapter exists yet; the first
                // setupAdapter binds with the covers current at that time.
                if (mAdapter!=null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        movieGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MovieListReply.Movie selectedMovie = (MovieListReply.Movie) parent.getItemAtPosition(position);
                Log.d(TAG,"selected movie no: "+selectedMovie.id);
                // Saved so setupAdapter can scroll back here when the grid is rebuilt on return.
                moviesViewModel.setFirstVisiblePosition(movieGrid.getFirstVisiblePosition());
                moviesViewModel.setSelectedMovie(selectedMovie);
                Navigation.findNavController(getView()).navigate(R.id.action_nav_movies_to_movieFragment);
            }
        });

        return root;
    }

    private void setupAdapter(List<MovieListReply.Movie> movieList) {
        Log.d(TAG,"setupAdapter");

        mAdapter = new MovieAdapter(movieList);
        movieGrid.setAdapter(mAdapter);
        // The view model starts this value at 0, so it is never null here. E.g. if row 12 was
        // first visible when a movie was tapped, the new adapter is scrolled to position 12.
        movieGrid.setSelection(moviesViewModel.getFirstVisiblePosition().getValue());
        Log.d(TAG,"Scrolling to position: "+moviesViewModel.getFirstVisiblePosition().getValue());
    }

    /**
     * Cell views kept in each cell's tag so recycled cells skip the lookups.
     */
    public static class MovieViewHolder {
        TextView title;
        ImageView cover;
    }

    /**
     * Grid adapter over the movie list. Each cell uses the movie's first language entry for both
     * its title and its cover key, so every movie needs at least one language.
     */
    public class MovieAdapter extends BaseAdapter {

        private List<MovieListReply.Movie> movies;
        private Drawable noCover = getResources().getDrawable(R.drawable.icon_placeholder_noposter);

        public MovieAdapter(List<MovieListReply.Movie> movies) {
            super();
            this.movies = movies;
        }

        @Override
        public int getCount() {
            return movies.size();
        }


        @Override
        public Object getItem(int i) {
            return movies.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MovieViewHolder viewHolder;
            // Covers are read at bind time, so notifyDataSetChanged from the covers observer picks
            // up newly loaded covers.
            Map<String,Drawable> covers = moviesViewModel.getCovers().getValue();

            MovieListReply.Movie movie = movies.get(i);

            Log.d(TAG, "getView: " + i + " title: "+movie.language.get(0).title);

            if (view == null) {

                view = getActivity().getLayoutInflater().inflate(R.layout.movie_grid_element,null);
                viewHolder = new MovieViewHolder();
                viewHolder.title = view.findViewById(R.id.textViewName);
                viewHolder.cover = view.findViewById(R.id.movie_cover);

                view.setTag(viewHolder);
            } else {
                viewHolder = (MovieViewHolder) view.getTag();
            }
            viewHolder.title.setText(movies.get(i).language.get(0).title);
            String orderno = movies.get(i).language.get(0).orderno;

            // As on the detail screen, a missing key or a null cover both show the centred
            // placeholder.
            if (moviesViewModel.getCovers().getValue().containsKey(orderno)) {
                Drawable cover = covers.get(orderno);
                if (cover != null) {
                    viewHolder.cover.setImageDrawable(cover);
                    viewHolder.cover.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    viewHolder.cover.setImageResource(R.drawable.icon_placeholder_noposter);
                    viewHolder.cover.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else {
                viewHolder.cover.setImageResource(R.drawable.icon_placeholder_noposter);
                viewHolder.cover.setScaleType(ImageView.ScaleType.CENTER);
            }

            return view;
        }

        /**
         * Linear search by id with null-aware equality, so a null id matches a movie whose id is
         * null. It returns the first matching index, or -1 if none matches.
         */
        public int findMoviePosition(String id) {
            Log.d(TAG,"findMoviePosition "+id);
            for (int i=0 ; i<movies.size(); i++) {
                if (id == null ? movies.get(i).id == null : id.equals(movies.get(i).id)) {
                    Log.d(TAG,"found id: "+id+" position: "+i);
                    return i;
                }
            }
            return -1;
        }

    }
}
