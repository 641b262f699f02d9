package club.ixnezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import club.ixnezo.R;
import club.ixnezo.utils.Util;

public class KokonuzzDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.kokonuzz_dialog, null);
		
		final View copyrightContent = view.findViewById(R.id.copyrightContent);
		view.findViewById(R.id.copyrightTitle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap toggles between GONE and VISIBLE. Any other state, such as INVISIBLE,
				// becomes GONE.
				copyrightContent.setVisibility(copyrightContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		// Each button passes its own view's context to openLink, so a click needs no fragment
		// state.
		view.findViewById(R.id.btnVideos).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.openLink(v.getContext(), "http://www.youtube.com/user/ExampleStudio");
			}
		});
		
		view.findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.openLink(v.getContext(), "http://www.facebook.com/ExampleStudio ");
			}
		});
		
		view.findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.openLink(v.getContext(), "https://twitter.com/ExampleStudio");
			}
		});
		
		view.findViewById(R.id.btnGooglePlus).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.openLink(v.getContext(), "https://plus.google.com/+ExampleStudio/");
			}
		});
		
		view.findViewById(R.id.btnWebsite).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Util.openLink(v.getContext(), "http://www.studio.example/");
				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder	.setView(view)
				.setPositiveButton(android.R.string.ok, null);
				
		return builder.create();
        
	}
	
}
