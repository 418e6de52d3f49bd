package com.zensator.mcbruninho.vocemeconquistou;

import android.os.AsyncTask;

/** The base of the track-info lookups, which a screen holds while one runs and cancels with its dialog. */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
