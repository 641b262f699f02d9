package club.ixnezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import club.ixnezo.App;
import club.ixnezo.BuildSpecifics;
import club.ixnezo.R;
import club.ixnezo.utils.Util;

public class KalogirouDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The view is inflated with a null parent because AlertDialog supplies the container
		// through setView.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.kalogirou_dialog, null);
		
		final View copyrightContent = view.findViewById(R.id.copyrightContent);
		view.findViewById(R.id.copyrightTitle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap toggles between GONE and VISIBLE. Any other state, such as INVISIBLE,
				// becomes GONE.
				copyrightContent.setVisibility(copyrightContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		view.findViewById(R.id.btnAppHerbie).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
					Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/18560868/");
				} else {
					Util.openAppInPlayStore(v.getContext(), "eu.nlogn.flycraftherbie");
				}
			}
		});
		
		view.findViewById(R.id.btnAppHerbieMachines).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
					Util.openLink(v.getContext(), "http://appworld.blackberry.com/webstore/content/58444747/");
				} else {
					Util.openAppInPlayStore(v.getContext(), "eu.nlogn.flycraftherbie2");
				}
			}
		});
		
		view.findViewById(R.id.btnAppMrCorny).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
					Util.openLink(v.getContext(), "http://appworld.blackberry.com/webstore/content/131698/");
				} else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
					Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=eu.nlogn.popcorny");
				} else {
					Util.openAppInPlayStore(v.getContext(), "eu.nlogn.popcorny");
				}
			}
		});
		
		if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON || BuildSpecifics.STORE == App.BUILD_STORE.SAMSUNG) {
			view.findViewById(R.id.containerAppStoreLinks).setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder	.setTitle(R.string.dialog_kalogirou_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
		return builder.create();
        
	}
	  
}
