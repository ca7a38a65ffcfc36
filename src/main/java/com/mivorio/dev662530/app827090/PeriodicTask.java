package com.mivorio.dev662530.app827090;

import android.os.AsyncTask;

/**
 * The common base of the track loaders, so one field can hold and cancel whichever runs.
 */
public abstract class PeriodicTask<Params> extends AsyncTask<Params, Void, Void> {
}
