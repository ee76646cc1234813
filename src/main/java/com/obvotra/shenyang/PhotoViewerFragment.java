/*
 * Builds one pager page from its argument Bundle: the photo is loaded through AppHelper and
 * registered for the activity's context menu, and the title, caption and caption visibility come
 * from the arguments. The visibility flag lives in the arguments, so setCaptionsVisible can record
 * it while no view exists and onCreateView applies it when the view is made again. onDestroyView
 * drops the caption panel reference, which is how setCaptionsVisible knows there is no view to
 * change.
 */
package com.obvotra.shenyang;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One gallery page: the photo, registered for the screen's context menu, over a caption panel
 * with the photo's title and caption.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_IMAGE_PATH = "imagePath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private AppHelper appHelper;

    private View captionPanel;

    public static PhotoViewerFragment newInstance(String imagePath, String title, String caption, boolean captionsVisible, AppHelper appHelper) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // appHelper is a plain field, not part of the Bundle, so a fragment the system recreates
        // starts with it null and onCreateView builds one from the activity.
        fragment.appHelper = appHelper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView photo = view.findViewById(R.id.photo);
        if (appHelper == null) {
            appHelper = AppHelper.create(getActivity());
        }
        appHelper.loadAssetImage(args.getString(ARG_IMAGE_PATH), photo);
        // The menu itself comes from the hosting activity's onCreateContextMenu, which a long
        // press on the photo triggers.
        registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.caption_panel);
        // Read from the arguments rather than a field, so a value set by setCaptionsVisible while
        // the view was gone takes effect here.
        captionPanel.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionPanel = null;
    }

    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Written before the null check so the choice is kept even with no view; this needs
        // arguments set by newInstance, since getArguments is otherwise null.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionPanel == null) {
            return;
        }
        if (animate) {
            // The animation only fades; the final state in both cases comes from the setVisibility
            // call that follows.
            captionPanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        captionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
