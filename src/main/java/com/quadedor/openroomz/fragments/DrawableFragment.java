/*
 * A fragment that shows one drawable resource as a full-size image. The resource id is kept in the
 * fragment's arguments, so it is still available when the framework recreates the fragment.
 */
package com.quadedor.openroomz.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One walkthrough slide: the drawable given to {@link #create(int)}, shown full-bleed.
 */
public class DrawableFragment extends Fragment {

	private static final String ARG_DRAWABLE = "drawable";

	/**
	 * Build through this method rather than the constructor, because arguments survive recreation
	 * and plain fields would not.
	 */
	public static DrawableFragment create(int drawableResId) {
		DrawableFragment fragment = new DrawableFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_DRAWABLE, drawableResId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		// CENTER_CROP fills the view while keeping the image's aspect ratio, and it cuts off
		// whatever overflows the view.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageResource(getArguments().getInt(ARG_DRAWABLE));
		return image;
	}
}
