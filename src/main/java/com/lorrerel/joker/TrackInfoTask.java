package com.lorrerel.joker;

import android.os.AsyncTask;

/**
 * A background fetch of track information, cancelled with cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
