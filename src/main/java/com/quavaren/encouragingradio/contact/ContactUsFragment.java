/*
 * Shows the contact screen and makes its donate and website texts tappable as links. onCreateView
 * inflates the layout, and onViewCreated gives nine text views a LinkMovementMethod so the link
 * spans in their text react to taps. onActivityCreated then sets the toolbar title and puts a
 * fresh MiniPlayerFragment in the child container.
 */
package com.quavaren.encouragingradio.contact;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.encouragingradio.MainActivity;
import com.quavaren.encouragingradio.R;
import com.quavaren.encouragingradio.player.miniplayer.MiniPlayerFragment;

public class ContactUsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The container only supplies layout parameters here; with attachToRoot false the view is
        // returned unattached, because the fragment manager adds it to the container itself.
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are looked up through the activity rather than through the given view, so each
        // of the nine ids must be findable in the activity's hierarchy. None of the lookups is
        // checked for null, so an id that resolves to nothing fails on its setMovementMethod call.
        if (getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.text_contact_the_gift_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_thegift_website))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_positive_website))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_positive_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_spiritfm_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_walkfm_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_wcqr_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_joyfm_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) getActivity().findViewById(R.id.text_contact_per_donate))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.contact_us));
        // replace removes whatever fragment already sits in the mini player container, so running
        // this again does not stack two players. The cast above requires the host activity to be a
        // MainActivity.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_mini_player, new MiniPlayerFragment())
                .commit();
    }
}
