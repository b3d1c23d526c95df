/*
 * Holds the state shared by the movie screens. The catalogue, loading flag, covers and price are
 * the repository's LiveData, passed through as they are. The selected movie, selected language and
 * grid scroll position are local MutableLiveData set by the fragments. Selecting a language also
 * asks the repository to refresh the price for that entry's order number, and ordering is handed
 * to the repository.
 */
package com.bravolin.rcontrol.ui.movies;

import android.app.Application;
import android.graphics.drawable.Drawable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravolin.amara.data.MovieListReply;
import com.bravolin.rcontrol.DataRepository;

import java.util.ArrayList;
import java.util.HashMap;

public class MoviesViewModel extends AndroidViewModel {

    private DataRepository dataRepository;

    private LiveData<ArrayList<MovieListReply.Movie>> movieList;
    private LiveData<Boolean> isLoading;
    private LiveData<HashMap <String, Drawable>> covers;
    private LiveData<String> moviePrice;
    private MutableLiveData<MovieListReply.Movie> selectedMovie;
    private MutableLiveData<MovieListReply.Movie.Language> selectedLanguage;
    private MutableLiveData<Integer> firstVisiblePosition;

    /**
     * The repository comes from DataRepository.getInstance(app). The scroll position starts at 0
     * so readers can unbox it before any tap.
     */
    public MoviesViewModel(Application app) {
        super(app);

        dataRepository = DataRepository.getInstance(app);
        movieList = dataRepository.getMovieList();
        isLoading = dataRepository.getIsLoading();
        covers = dataRepository.getCovers();
        moviePrice = dataRepository.getMoviePrice();
        selectedMovie = new MutableLiveData<>();
        selectedLanguage = new MutableLiveData<>();
        firstVisiblePosition = new MutableLiveData<>();
        firstVisiblePosition.setValue(0);
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public LiveData<ArrayList<MovieListReply.Movie>> getMovieList() {
        return movieList;
    }

    public LiveData<HashMap<String, Drawable>> getCovers() {
        return covers;
    }

    public void setSelectedMovie(MovieListReply.Movie movie) {
        selectedMovie.setValue(movie);
    }

    public LiveData<MovieListReply.Movie> getSelectedMovie() {
        return selectedMovie;
    }

    /**
     * setValue must run on the main thread, and language must not be null because its order number
     * is read next. The refreshed price comes back through the repository's price LiveData, not
     * from this call.
     */
    public void setSelectedLanguage(MovieListReply.Movie.Language language) {
        selectedLanguage.setValue(language);
        dataRepository.updateMoviePrice(language.orderno);
    }

    public LiveData<MovieListReply.Movie.Language> getSelectedLanguage() {
        return selectedLanguage;
    }

    public LiveData<String> getMoviePrice() {
        return dataRepository.getMoviePrice();
    }

    public LiveData<Integer> getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(Integer position) {
        firstVisiblePosition.setValue(position);
    }

    /**
     * The detail screen passes a language entry's order number here, not the movie's id.
     */
    public void orderMovie(String movieId) {
        dataRepository.orderMovie(movieId);
    }
}
