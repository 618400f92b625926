/*
 * Shows the current photo and opens the effect screens, sharing the photo through
 * MainActivity.capturedBitmap. onCreate decodes the "url" file into that static field, and
 * onCreateView shows it and registers a broadcast receiver. Each broadcast re-shows whatever the
 * field holds at delivery, so a sender must store its result there before broadcasting. The
 * receiver lives only between onCreateView and onDestroyView, so broadcasts sent while the view is
 * gone are missed.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import enoky.apps.DSLRCamera.MainActivity;
import enoky.apps.DSLRCamera.R;

/**
 * The screen after crop. It shows the photo at the "url" argument, makes it the photo that the
 * blur and frame screens work on, and shows their result when they broadcast it.
 */
public class PhotoFragment extends Fragment {

    private ImageView photoView;

    private final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the static field, not anything carried in the intent, so the field must
            // already hold the new bitmap when the broadcast arrives.
            photoView.setImageBitmap(MainActivity.capturedBitmap);
        }
    };

    /** Opens the blur or frame screen on the back stack; each pops itself when done. */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any click whose view is not buttonBlur opens the frame screen. The class name is
            // passed as both name and second argument, and the tests find the screen by that name
            // as its tag.
            String screen = (v.getId() == R.id.buttonBlur ? BlurFragment.class
                    : FrameFragment.class).getName();
            ((ContainerActivity) getActivity()).showFragment(screen, screen, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoding only on creation means a later onCreateView shows whatever the field holds by
        // then, such as an effect screen's result, instead of re-reading the file. An unreadable
        // path leaves the field null.
        MainActivity.capturedBitmap = BitmapFactory.decodeFile(getArguments().getString("url"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photofragment, container, false);
        photoView = (ImageView) view.findViewById(R.id.photo);
        photoView.setImageBitmap(MainActivity.capturedBitmap);

        view.findViewById(R.id.buttonBlur).setOnClickListener(clickListener);
        view.findViewById(R.id.buttonFrame).setOnClickListener(clickListener);

        // The action string must match the sender's exactly, and this registration is paired with
        // the unregister in onDestroyView.
        getActivity().registerReceiver(photoReceiver, new IntentFilter("com.example.DSLRPhoto"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so no broadcast reaches a photoView whose
        // layout has been torn down.
        getActivity().unregisterReceiver(photoReceiver);
        super.onDestroyView();
    }
}
