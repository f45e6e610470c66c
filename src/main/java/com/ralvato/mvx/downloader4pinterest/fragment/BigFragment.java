/*
 * Shows either the about screen or the privacy policy screen, chosen by an integer passed in the
 * fragment arguments under a key read from a string resource. The value is matched against the
 * menu item ids, and anything unmatched falls back to the about layout. The privacy layout's text
 * views are filled from string arrays, and the root is given a transparent background.
 */
package com.ralvato.mvx.downloader4pinterest.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvato.mvx.downloader4pinterest.R;

public class BigFragment extends Fragment {
    private static final String TAG = BigFragment.class.getCanonicalName();

    public static final int about_id = 0;
    public static final int pp_id = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays about_id when the fragment has no arguments bundle.
        int fragment = about_id;    //The default fragment view to maintain

        if(getArguments()!=null){
            // A bundle without this key also yields about_id.
            fragment= getArguments().getInt(getString(R.string.key_extra_menu_item_id), about_id);
        }

        View rootView;
        // The cases are menu item resource ids, not about_id or pp_id. Any value that matches
        // neither id, such as the default about_id, falls through to the about layout.
        switch(fragment){
            case(R.id.action_about):
                rootView = inflater.inflate(R.layout.frag_about, container, false);
                break;
            case(R.id.action_pp):
                rootView = inflater.inflate(R.layout.frag_pp, container, false);
                fillPrivacyPolicyPro(rootView);
                break;
            default:
                rootView = inflater.inflate(R.layout.frag_about, container, false);
        }

        // A transparent root lets whatever lies behind the fragment show through.
        rootView.setBackgroundColor(getResources().getColor(R.color.transparent));

        return rootView;
    }

    /**
     * Fills title and body slots 2 to 10 and body slot 1, using array index n - 1 for slot n.
     * Title 1 keeps its layout text. Both arrays need at least 10 entries, otherwise an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void fillPrivacyPolicyFree(View rootView){
        String[] sectionBodyArray;
        sectionBodyArray = getResources().getStringArray(R.array.pp_section_body_free);

        ((TextView) rootView.findViewById(R.id.text_body_1)).setText(sectionBodyArray[0]);
        ((TextView) rootView.findViewById(R.id.text_title_2))
                .setText(getResources().getStringArray(R.array.pp_section_title)[1]);
        ((TextView) rootView.findViewById(R.id.text_body_2)).setText(sectionBodyArray[1]);
        ((TextView) rootView.findViewById(R.id.text_title_3))
                .setText(getResources().getStringArray(R.array.pp_section_title)[2]);
        ((TextView) rootView.findViewById(R.id.text_body_3)).setText(sectionBodyArray[2]);
        ((TextView) rootView.findViewById(R.id.text_title_4))
                .setText(getResources().getStringArray(R.array.pp_section_title)[3]);
        ((TextView) rootView.findViewById(R.id.text_body_4)).setText(sectionBodyArray[3]);
        ((TextView) rootView.findViewById(R.id.text_title_5))
                .setText(getResources().getStringArray(R.array.pp_section_title)[4]);
        ((TextView) rootView.findViewById(R.id.text_body_5)).setText(sectionBodyArray[4]);
        ((TextView) rootView.findViewById(R.id.text_title_6))
                .setText(getResources().getStringArray(R.array.pp_section_title)[5]);
        ((TextView) rootView.findViewById(R.id.text_body_6)).setText(sectionBodyArray[5]);
        ((TextView) rootView.findViewById(R.id.text_title_7))
                .setText(getResources().getStringArray(R.array.pp_section_title)[6]);
        ((TextView) rootView.findViewById(R.id.text_body_7)).setText(sectionBodyArray[6]);
        ((TextView) rootView.findViewById(R.id.text_title_8))
                .setText(getResources().getStringArray(R.array.pp_section_title)[7]);
        ((TextView) rootView.findViewById(R.id.text_body_8)).setText(sectionBodyArray[7]);
        ((TextView) rootView.findViewById(R.id.text_title_9))
                .setText(getResources().getStringArray(R.array.pp_section_title)[8]);
        ((TextView) rootView.findViewById(R.id.text_body_9)).setText(sectionBodyArray[8]);
        ((TextView) rootView.findViewById(R.id.text_title_10))
                .setText(getResources().getStringArray(R.array.pp_section_title)[9]);
        ((TextView) rootView.findViewById(R.id.text_body_10)).setText(sectionBodyArray[9]);
    }

    /**
     * Only body slot 1 is filled, from the first entry of the pro body array, which must not be
     * empty. Every other slot keeps its layout text.
     */
    public void fillPrivacyPolicyPro(View rootView){
        String[] sectionBodyArray;
        sectionBodyArray = getResources().getStringArray(R.array.pp_section_body_pro);

        ((TextView) rootView.findViewById(R.id.text_body_1)).setText(sectionBodyArray[0]);
    }

}
