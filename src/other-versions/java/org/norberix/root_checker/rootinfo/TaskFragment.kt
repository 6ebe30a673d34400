/*
 * Runs the root check on a background thread from a retained fragment that has no UI, and passes
 * the task's lifecycle events to the parent fragment. onAttach takes the parent fragment as the
 * callback target, so this fragment must be added as a child of a fragment that implements
 * TaskCallbacks. Because the instance is retained, a running task survives configuration changes.
 * Events that arrive while the fragment is detached are dropped, because mCallbacks is null then.
 */
package org.norberix.root_checker.rootinfo

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import org.norberix.root_checker.utils.CheckTask

internal class TaskFragment<Params, Progress, Result> : Fragment() {

    private var mCallbacks: TaskCallbacks<Params, Progress, Result>? = null
    private var mTask: DummyTask? = null

    /**
     * True only from execute until the task reaches FINISHED or is cancelled; false before the
     * first execute call.
     */
    val isRunning: Boolean
        get() = mTask != null && mTask!!.status == AsyncTask.Status.RUNNING

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws if there is no parent fragment or if the parent does not implement TaskCallbacks.
        mCallbacks = parentFragment as TaskCallbacks<Params, Progress, Result>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance and mTask across activity recreation, so a running check is neither
        // restarted nor lost.
        retainInstance = true
    }

    fun execute() {
        // Each call replaces mTask with a new task, because an AsyncTask can be executed only
        // once.
        mTask = DummyTask()
        mTask?.execute()
    }

    override fun onDetach() {
        mCallbacks = null
        super.onDetach()
    }

    /**
     * This interface is used to notify dependent entity of background process
     * state and changes
     */
    interface TaskCallbacks<Parm, Prog, Res> {

        fun onPreExecute()

        fun onProgressUpdate(vararg percent: Prog)

        fun onCancelled()

        fun onPostExecute(result: Res?)

        /**
         * This function represents task that is to be run in background.
         */
        fun doInBackground(vararg params: Parm): Res?
    }

    private inner class DummyTask : AsyncTask<Params, Progress, Result?>() {

        override fun onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks!!.onPreExecute()
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun doInBackground(vararg params: Params): Result? {
            // Params are ignored; the CheckResult is returned under the Result type.
            return CheckTask("Not Avaialble").check() as Result
        }

        override fun onProgressUpdate(vararg percent: Progress) {
            if (mCallbacks != null) {
                mCallbacks!!.onProgressUpdate(*percent)
            }
        }

        override fun onCancelled() {
            if (mCallbacks != null) {
                mCallbacks!!.onCancelled()
            }
        }

        override fun onPostExecute(result: Result?) {
            if (mCallbacks != null) {
                mCallbacks!!.onPostExecute(result)
            }
        }
    }
}
