/*
 * Base for background tasks that shows an optional progress bar or progress dialog while running
 * and hides it again on completion. Subclasses set the indicator and the URL before starting, then
 * launch through exec, which runs on one thread pool shared by every subclass.
 */
package com.dradavex.miraplace.base;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dradavex.miraplace.utils.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    protected ProgressBar mProgressBar;
    protected ProgressDialog mProgressDialog;

    protected String mURL;
    final static String TAG = "BaseAsyncTask";

    /**
     * Cached pool shared by all subclasses, so tasks started through exec run in parallel rather
     * than queuing on AsyncTask's default serial executor.
     */
    static ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Utility.Log(TAG,"onPreExecute");
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (mProgressDialog != null)
        {
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Result result)
    {
        super.onPostExecute(result);
        Utility.Log(TAG,"onPostExecute");
        if (mProgressBar != null)
        {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    public void setProgressBar(ProgressBar progressBar)
    {
        mProgressBar = progressBar;
    }

    public void setProgressDialog(ProgressDialog pd)
    {
        mProgressDialog = pd;
    }

    public void setURL(String url)
    {
        mURL = url;
        Utility.Log(TAG,"set URL =" + url);
    }

    /**
     * 執行async task
     */
    public void exec()
    {
        // The null literal is passed as the params array itself, so doInBackground receives null
        // rather than an empty array.
        this.executeOnExecutor(executor, null);
    }
}
