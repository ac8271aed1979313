/*
 * Shows the progress of AppUpdateTask: a bar, a percentage, a state message and a Done button. The
 * fragment registers itself as the task's listener in onResume, and the task then reports each
 * state and percent through onAppUpdateTaskProgress. When the task ends, or has already ended by
 * the time the fragment resumes, the Done button is enabled and hands control back to
 * MainActivity. The view fields are set in onCreateView, so the listener callbacks must arrive
 * after that.
 */
package de.dravofen.bible.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dravofen.bible.R;
import de.dravofen.bible.activities.MainActivity;
import de.dravofen.bible.interfaces.AppUpdateListener;
import de.dravofen.bible.tasks.AppUpdateTask;
import de.dravofen.bible.utilities.BibleLog;

public class AppUpdateFragment extends Fragment implements AppUpdateListener
{
    /**
     * Used only as the log tag.
     */
    public static final String TAG = "CopyDatabaseFragment";

    /**
     * These four views are filled in onCreateView and read by every listener callback.
     */
    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    private TextView mStateTv;
    private Button mDoneButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // use our own ClassLoader to unparcel savedInstanceState
        if (savedInstanceState != null)
        {
            // The class's own ClassLoader is set on the saved Bundle before super.onCreate so that
            // the Bundle can unparcel its classes.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
	public void onResume()
    {
        // Without an activity there is no context for getInstance, so registration is skipped.
        if (getActivity() != null)
        {
            // Reattaches a recreated fragment to the task that is still running, so progress
            // reaches the new views. If the task has ended, Done is offered at once.
            if (AppUpdateTask.isRunning())
            {
                AppUpdateTask.getInstance(getActivity()).setListener(this);
            }
            else
            {
                onAppUpdateTaskFinished();
            }
            super.onResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        BibleLog.d(TAG, "onCreateView()");
        // The layout is inflated without attaching it, because the fragment manager adds the
        // returned view itself.
        View contentView = inflater.inflate(R.layout.app_update_fragment, container, false);
        mProgressBar = contentView.findViewById(R.id.app_update_fragment_progressbar);
        mProgressTv = contentView.findViewById(R.id.app_update_fragment_tv_state_progress);
        mStateTv = contentView.findViewById(R.id.app_update_fragment_tv_state_msg);
        mDoneButton = contentView.findViewById(R.id.app_update_fragment_btn_done);
        return contentView;
    }

    @Override
    public void onAppUpdateTaskStarted()
    {
    }

    @Override
    public void onAppUpdateTaskProgress(int progressType, int percent)
    {
        // set progress
        if (percent < 0 || percent > 100)
        {
            mProgressBar.setIndeterminate(true);

            // no progress percent wanted
            mProgressTv.setText("");
        }
        else
        {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mProgressTv.setText(String.valueOf(percent) + "%");
        }

        // set state tv text
        switch (progressType)
        {
            case AppUpdateTask.STATE_QUERYING_BOOKMARKS:
                mStateTv.setText(R.string.app_update_fragment_state_message_querying_bookmarks);
                break;
            case AppUpdateTask.STATE_COPYING_DATABASES:
                mStateTv.setText(R.string.app_update_fragment_state_message_copying_databas);
                break;
            case AppUpdateTask.STATE_UPDATING_BOOKMARKS:
                mStateTv.setText(R.string.app_update_fragment_state_message_updating_bookmarks);
                break;
            case AppUpdateTask.STATE_DONE:
                mStateTv.setText("");
                break;
        }
    }

    @Override
    public void onAppUpdateTaskFinished()
    {
        // activate done button
        mDoneButton.setEnabled(true);
        // The listener is set each time this runs, so a Done button in a recreated view still
        // works.
        mDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The host activity must be a MainActivity, or the cast fails.
                final MainActivity activity = (MainActivity) getActivity();
                if (activity != null)
                {
                    activity.onAppUpdateTaskFinished();
                }
            }
        });
    }
}
