/*
 * Builds one of three About pages, chosen by the integer under KEY_TYPE in the fragment's
 * arguments. The legal page also makes its email text open a chooser that sends feedback by mail
 * with a preset address and subject.
 */
package de.dravofen.bible.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dravofen.bible.R;

public class AboutTabFragment extends Fragment
{
    /**
     * Argument key. Its value must be one of the three TYPE_ constants below.
     */
    public static final String KEY_TYPE = "KEY_TYPE";
    public static final int TYPE_LEGAL      = 101;
    public static final int TYPE_BIBLES     = 102;
    public static final int TYPE_LICENSES   = 103;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = null;
        // getArguments() must be set with KEY_TYPE. A missing key reads as 0, which matches no
        // case, so the method returns a null view.
        switch (getArguments().getInt(KEY_TYPE))
        {
            case (TYPE_LEGAL):
                // Inflating with a null parent means the layout root's own layout parameters are
                // not applied.
                view = inflater.inflate(R.layout.about_page_fragment_legal, null);
                final TextView emailTv = view.findViewById(R.id.about_page_fragment_legal_contact_email_tv);
                emailTv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // ACTION_SEND carries the recipient array, subject and type, and any app
                        // that accepts it may handle it.
                        Intent feedback = new Intent(Intent.ACTION_SEND);
                        feedback.setType("plain/text");
                        feedback.putExtra(
                                Intent.EXTRA_EMAIL,
                                new String[]{getString(R.string.about_page_fragment_legal_feedback_mail_address)});
                        feedback.putExtra(
                                Intent.EXTRA_SUBJECT,
                                getString(R.string.about_page_fragment_legal_feedback_subject));
                        // createChooser makes the user pick an app each time rather than using a
                        // default.
                        startActivity(Intent.createChooser(
                                feedback,
                                getString(R.string.about_page_fragment_legal_feedback_app_chooser_title)));
                    }
                });
                break;

            case (TYPE_BIBLES):
                view = inflater.inflate(R.layout.about_page_fragment_bibles, null);
                break;

            case (TYPE_LICENSES):
                view = inflater.inflate(R.layout.about_page_fragment_licenses, null);
                break;
        }

        return view;
    }
}
