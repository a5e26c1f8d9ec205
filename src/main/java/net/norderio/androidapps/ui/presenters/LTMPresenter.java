/*
 * Base for presenters that reload data through an ApiParser task; cancelParser cancels it if
 * unfinished.
 */
package net.norderio.androidapps.ui.presenters;

import android.os.AsyncTask;

import net.norderio.androidapps.data.net.ApiParser;

public abstract class LTMPresenter {
    protected ApiParser parser;


    public abstract void reload();

    public void cancelParser() {
        if (parser != null && parser.getStatus() != AsyncTask.Status.FINISHED)
            parser.cancel(true);
    }
}
