/*
 * Holds a movie catalogue. Each Movie has an id, actors and runtime, plus lists of Language
 * entries (order number, title and synopsis per language) and of Genre entries. Movies can also be
 * built in code, where addLanguage and addGenre append to the lists that the field initialisers
 * create.
 */
package com.bravolin.amara.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MovieListReply {
    @SerializedName(value="movie", alternate ={"Movie"})
    public ArrayList<Movie>          movie = new ArrayList<Movie>();

    public class Movie {
        /**
         * Created empty with each Movie, so addLanguage and addGenre can append right after
         * construction.
         */
        public ArrayList<Language>       language = new ArrayList<Language>();
        public ArrayList<Genre>          genre = new ArrayList<Genre>();

        public String   id;

        @SerializedName(value="actors", alternate ={"Actors"})
        public String   actors;
        /**
         * runtime is an int, so a JSON value with a fractional part, such as 1.5, or a non-numeric
         * string fails to bind.
         */
        @SerializedName(value="runtime", alternate ={"Runtime"})
        public int       runtime;

        public Movie(String id, String actors, int runtime) {
            this.id = id;
            this.actors = actors;
            this.runtime = runtime;
        }

        /**
         * Each call appends a new Language, so calling twice with the same lang adds a duplicate
         * rather than replacing the first entry.
         */
        public void addLanguage(String lang, String orderno, String title, String synopsis) {
            this.language.add(new Language(lang, orderno, title, synopsis));
        }
        public void addGenre(String genreid, String genreTitle) {
            this.genre.add(new Genre(genreid, genreTitle));
        }

        /**
         * Genre fields have no SerializedName, so from JSON they bind only to the keys genreId and
         * genreTitle.
         */
        public class Genre {
            public String genreId;
            public String genreTitle;

            public Genre(String id, String title) {
                this.genreId = id;
                this.genreTitle = title;
            }
        }
        public class Language {
            public String    lang;
            public String    orderno;
            @SerializedName(value="title", alternate ={"Title"})
            public String    title;
            @SerializedName(value="synopsis", alternate ={"Synopsis"})
            public String    synopsis;

            public Language(String lang, String orderno, String title, String synopsis) {
                this.lang = lang;
                this.orderno = orderno;
                this.title = title;
                this.synopsis = synopsis;
            }
        }
    }

}
