/*
 * Runs database reads on background threads through AsyncTask subclasses that share one lifecycle.
 * SmartAsyncTask hands the result to an optional callback, finishes an optional BroadcastReceiver
 * PendingResult and keeps an optional AsyncTaskSet in sync. A task joins its set in onPreExecute
 * and leaves it in onPostExecute or onCancelled, so the set holds the tasks that are running, and
 * a screen can cancel them all at once or by exact class. Subclasses that override onPostExecute
 * must call super, or the callback, PendingResult and set cleanup are skipped.
 */
package com.solletia.util;

import android.content.BroadcastReceiver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Util class with different async tasks to query info from the database
 */

public class AsyncTaskUtil {

    /**
     * AsyncTask to load the customer logo used as watermark. If {@link #usingCustomOnPostExecute} is false,
     * the loaded drawable is also set on the view in {@link #customerLogoImgViewReference}
     */
    public static class SetWatermarkBackgroundTask extends SmartAsyncTask<String, Void, Drawable> {

        /**
         * True only when built with a callback; then the view reference stays null and
         * onPostExecute leaves the image to the callback.
         */
        private boolean usingCustomOnPostExecute = false;
        // Weak reference so the task does not keep the view alive
        protected WeakReference<ImageView> customerLogoImgViewReference;

        public SetWatermarkBackgroundTask(ImageView customerLogoImgView, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(null, taskSet, pendingResult);
            customerLogoImgViewReference = new WeakReference<ImageView>(customerLogoImgView);
        }

        public SetWatermarkBackgroundTask(OnPostExecuteCallback<Drawable> onPostExecuteCallback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(onPostExecuteCallback, taskSet, pendingResult);
            usingCustomOnPostExecute = true;
        }

        public SetWatermarkBackgroundTask(ImageView customerLogoImgView, BroadcastReceiver.PendingResult pendingResult) {
            this(customerLogoImgView, null, pendingResult);
        }

        public SetWatermarkBackgroundTask(ImageView customerLogoImgView, AsyncTaskSet taskSet) {
            this(customerLogoImgView, taskSet, null);
        }

        public SetWatermarkBackgroundTask(ImageView customerLogoImgView) {
            this(customerLogoImgView, null, null);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String customerLogo = DbUtil.getDbUtil().getStringConfig("customerLogo");
            // Yields null when no logo is configured, when it is empty, or when a name is passed
            // and differs from the stored one, so a caller can restrict loading to one expected
            // logo.
            return customerLogo != null && !customerLogo.equals("") && (params.length == 0 || customerLogo.equals(params[0])) ? Util.getDrawableByName(AppContext.getAppContext(), customerLogo) : null;
        }

        @Override
        protected void onPostExecute(Drawable customerLogoDrawable) {
            // The view may have been collected, so both the reference and its target are checked;
            // a null drawable clears the image.
            if (!usingCustomOnPostExecute) {
                if (customerLogoImgViewReference != null) {
                    ImageView customerLogoImgView = customerLogoImgViewReference.get();
                    if (customerLogoImgView != null) {
                        customerLogoImgView.setImageDrawable(customerLogoDrawable);
                    }
                }
            }
            super.onPostExecute(customerLogoDrawable);
        }
    }

    public static class GetMessageTask extends SmartAsyncTask<Long, Void, Message> {

        /**
         * Chooses whether getMessage treats params[0] as a server ID or a local one; set it before
         * execute, since doInBackground reads it on the worker thread.
         */
        private boolean usingServerMessageID = false;

        public GetMessageTask() {
        }

        public GetMessageTask(OnPostExecuteCallback<Message> onPostExecuteCallback, BroadcastReceiver.PendingResult pendingResult) {
            super(onPostExecuteCallback, null, pendingResult);
        }

        public GetMessageTask(OnPostExecuteCallback<Message> onPostExecuteCallback, AsyncTaskSet taskSet) {
            super(onPostExecuteCallback, taskSet, null);
        }

        public GetMessageTask(OnPostExecuteCallback<Message> onPostExecuteCallback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(onPostExecuteCallback, taskSet, pendingResult);
        }

        @Override
        protected Message doInBackground(Long... params) {
            // Exactly one Long ID is expected; an empty params array throws here.
            Log.d("GetMessageTask", "doInBackground getMessage with id " + params[0] + " using server id " + usingServerMessageID);
            return DbUtil.getDbUtil().getMessage(params[0], usingServerMessageID);
        }
        
        public void setUsingServerMessageID(boolean usingServerMessageID) {
    	    this.usingServerMessageID = usingServerMessageID;   
        }
    }

    public static class GetMessagesTask extends SmartAsyncTask<Void, Void, List<Message>> {

        public GetMessagesTask() {
        }

        public GetMessagesTask(OnPostExecuteCallback<List<Message>> onPostExecuteCallback, BroadcastReceiver.PendingResult pendingResult) {
            super(onPostExecuteCallback, null, pendingResult);
        }

        public GetMessagesTask(OnPostExecuteCallback<List<Message>> onPostExecuteCallback, AsyncTaskSet taskSet) {
            super(onPostExecuteCallback, taskSet, null);
        }

        public GetMessagesTask(OnPostExecuteCallback<List<Message>> onPostExecuteCallback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            super(onPostExecuteCallback, taskSet, pendingResult);
        }

        @Override
        protected List<Message> doInBackground(Void... params) {
            return DbUtil.getDbUtil().getAllMessages();
        }
    }

    public static abstract class SmartAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public interface OnPostExecuteCallback<Result> {
            void onPostExecute(Result result);
        }

        /**
         * All three hooks are optional; a null one is skipped in onPostExecute and onCancelled.
         */
        private OnPostExecuteCallback<Result> onPostExecuteCallback;
        private AsyncTaskSet taskSet;
        private BroadcastReceiver.PendingResult pendingResult;

        protected SmartAsyncTask() {
        }

        protected SmartAsyncTask(OnPostExecuteCallback<Result> onPostExecuteCallback) {
            setOnPostExecuteCallback(onPostExecuteCallback);
        }

        protected SmartAsyncTask(OnPostExecuteCallback<Result> onPostExecuteCallback, AsyncTaskSet taskSet, BroadcastReceiver.PendingResult pendingResult) {
            setOnPostExecuteCallback(onPostExecuteCallback);
            setTaskSet(taskSet);
            setPendingResult(pendingResult);
        }

        public void setTaskSet(AsyncTaskSet taskSet) {
            this.taskSet = taskSet;
        }

        public void setPendingResult(BroadcastReceiver.PendingResult pendingResult) {
            this.pendingResult = pendingResult;
        }

        public void setOnPostExecuteCallback(OnPostExecuteCallback<Result> onPostExecuteCallback) {
            this.onPostExecuteCallback = onPostExecuteCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Adding here covers tasks started with plain execute; for executeTask the task is
            // already in the set, and the duplicate add has no effect.
            if (taskSet != null) {
                taskSet.add(this);
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // The callback runs before the PendingResult is finished, so a receiver stays alive
            // while the callback works; the task leaves the set last.
            if (onPostExecuteCallback != null) { onPostExecuteCallback.onPostExecute(result); }
            if (pendingResult != null) { pendingResult.finish(); }
            if (taskSet != null) { taskSet.remove(this); }
        }

        @Override
        protected void onCancelled(Result result) {
            // Cancellation skips the callback but still releases the PendingResult and the set
            // entry.
            if (pendingResult != null) { pendingResult.finish(); }
            if (taskSet != null) { taskSet.remove(this); }
        }
    }

    public static class AsyncTaskSet extends HashSet<AsyncTask> {

        @SuppressWarnings("unchecked")
        public final <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
            if (task != null) {
                add(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
        }

        public void cancelAllTasks() {
            Iterator<AsyncTask> iterator = iterator();
            while (iterator.hasNext()) {
                iterator.next().cancel(true);
                // Removing through the iterator while walking avoids the
                // ConcurrentModificationException that calling remove on the set would raise.
                iterator.remove();
            }
        }

        public void cancelTask(AsyncTask task) {
            if (task != null) {
                task.cancel(true);
                remove(task);
            }
        }

        public void cancelAllTasksOfType(Class taskClass) {
            Iterator<AsyncTask> iterator = iterator();
            while (iterator.hasNext()) {
                AsyncTask task = iterator.next();
                // Only the exact runtime class matches, so a subclass of taskClass is left
                // running.
                if (task.getClass().equals(taskClass)) {
                    task.cancel(true);
                    iterator.remove();
                }
            }
        }
    }
}
