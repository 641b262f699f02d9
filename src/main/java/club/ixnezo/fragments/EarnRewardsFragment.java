/*
 * Lists the ways to earn reward points, each with its point value, and lets the user act on them:
 * watch a rewarded Tapjoy video, recommend the app, review it, or open two partner apps' store
 * pages. Which rows exist depends on BuildSpecifics.STORE. The rewards database adapter lives from
 * onAttach to onDetach, and click handlers and video callbacks record events through it. Between
 * onResume and onPause the fragment listens for database changes, and updateViews turns event
 * counts into completed labels. A video request shows a non-cancelable spinner under the
 * "loading_dialog" tag, and the placement callbacks look it up by that tag to dismiss it.
 */
package club.ixnezo.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import club.ixnezo.App.BUILD_STORE;
import club.ixnezo.BuildSpecifics;
import club.ixnezo.R;
import club.ixnezo.interfaces.DBAdapterListener;
import club.ixnezo.rewards.RewardsDBAdapter;
import club.ixnezo.rewards.RewardsDBAdapter.REWARDS;
import club.ixnezo.utils.Util;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import timber.log.Timber;

public class EarnRewardsFragment extends Fragment implements DBAdapterListener, TJPlacementListener, TJPlacementVideoListener {

	private static final String TAG = EarnRewardsFragment.class.getSimpleName();
	
	private View videoContainer;
	private TextView videoActionView;
	private View recommendContainer;
	private TextView recommendActionView;
	/**
	 * Assigned in onCreateView only when the build store is not AMAZON.
	 */
	private View reviewContainer;
	private TextView reviewActionView;
	/**
	 * Swapit and goody views are assigned only on GOOGLE or GENERAL builds.
	 */
	private View swapitContainer;
	private TextView swapitActionView;
	private View goodyContainer;
	private TextView goodyActionView;
	
	/**
	 * Created in onAttach with the attaching context and closed in onDetach, so it is valid only
	 * while the fragment is attached.
	 */
	private RewardsDBAdapter dbAdapter;
	private TJPlacement videoPlacement;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate");
		super.onCreate(savedInstanceState);
		// A retained instance is not recreated on configuration changes, so onCreate runs once and
		// the one placement and its listeners stay in use.
		setRetainInstance(true);
		// The fragment is both the content listener here and the video listener on the next line,
		// so every placement callback arrives in this class.
		videoPlacement = Tapjoy.getPlacement("Rewarded Video View", this);
		videoPlacement.setVideoListener(this);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		dbAdapter = new RewardsDBAdapter(context);
	}
	
	@Override
	public void onDetach() {
		// Closed here and replaced by a new adapter on the next onAttach.
		dbAdapter.close();
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_earn_rewards, container, false);
		
		PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		
		((TextView)view.findViewById(R.id.rewardsVideoValue)).setText(String.valueOf(REWARDS.TAPJOY_VIDEO.getValue()));
		videoActionView = ((TextView)view.findViewById(R.id.rewardsVideoAction));
		videoContainer = view.findViewById(R.id.rewardsVideoContainer);
		// Tapping the row only starts a content request; the reward is recorded later, in
		// onVideoComplete.
		videoContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTapjoyVideo();
			}
		});
		
		((TextView)view.findViewById(R.id.rewardsRecommendValue)).setText(String.valueOf(REWARDS.RECOMMEND.getValue()));
		recommendActionView = ((TextView)view.findViewById(R.id.rewardsRecommendAction));
		recommendContainer = view.findViewById(R.id.rewardsRecommendContainer);
		recommendContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.recommendApp(getActivity());
				// Each tap adds one RECOMMEND event. updateViews disables the row once the count
				// reaches 10.
				dbAdapter.addHistory(REWARDS.RECOMMEND);
			}
		});
		
		// The review row is set up on every store except AMAZON. On AMAZON it is hidden and its
		// fields are never assigned.
		if (BuildSpecifics.STORE != BUILD_STORE.AMAZON) {
			
			((TextView)view.findViewById(R.id.rewardsReviewValue)).setText(String.valueOf(REWARDS.REVIEW.getValue()));
			reviewActionView = ((TextView)view.findViewById(R.id.rewardsReviewAction));
			reviewContainer = view.findViewById(R.id.rewardsReviewContainer);
			reviewContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.openAppInPlayStore(getActivity());
					dbAdapter.addHistory(REWARDS.REVIEW);
				}
			});
			
		} else {
			
			view.findViewById(R.id.rewardsReviewContainer).setVisibility(View.GONE);
			
		}
		
		// Partner install rows exist only on GOOGLE and GENERAL builds. Their clicks open a store
		// page but add no history event. updateViews marks them completed from the SWAPIT_INSTALL
		// and GOODY_INSTALL counts.
		if (BuildSpecifics.STORE == BUILD_STORE.GOOGLE || BuildSpecifics.STORE == BUILD_STORE.GENERAL) {
			
			((TextView)view.findViewById(R.id.rewardsGoodyValue)).setText(String.valueOf(REWARDS.GOODY_INSTALL.getValue()));
			goodyActionView = ((TextView)view.findViewById(R.id.rewardsGoodyAction));
			goodyContainer = view.findViewById(R.id.rewardsGoodyContainer);
			goodyContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.openAppInPlayStore(getActivity(), "com.thegoodyshop");
				}
			});
			
			((TextView)view.findViewById(R.id.rewardsSwapitValue)).setText(String.valueOf(REWARDS.SWAPIT_INSTALL.getValue()));
			swapitActionView = ((TextView)view.findViewById(R.id.rewardsSwapitAction));
			swapitContainer = view.findViewById(R.id.rewardsSwapitContainer);
			swapitContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.openAppInPlayStore(getActivity(), "la.swapit");
				}
			});
			
		} else {
			
			view.findViewById(R.id.rewardsSwapitContainer).setVisibility(View.GONE);
			view.findViewById(R.id.rewardsGoodyContainer).setVisibility(View.GONE);
			
		}
		
		((TextView)view.findViewById(R.id.rewardsHourlyValue)).setText(String.valueOf(REWARDS.HOURLY.getValue()));
		((TextView)view.findViewById(R.id.rewardsStartupValue)).setText(String.valueOf(REWARDS.FIRST_RUN.getValue()));
		
		return view;
	}

	@Override
	public void onDBContentChanged(String dbName) {
		// Only notifications whose name equals RewardsDBAdapter's simple class name refresh the
		// views. Any other name is ignored.
		if (dbName.equals(RewardsDBAdapter.class.getSimpleName())) {
			updateViews();
		}
	}
	
	/**
	 * Runs from onResume and on database changes. The review, swapit and goody views are
	 * skipped on builds that hide those rows, where they stay null.
	 */
	private void updateViews() {
		
		// The recommend row tracks progress toward 10. With 3 events the done string is formatted
		// with 3 and 10. At 10 or more the row reads completed, changes color and stops taking
		// clicks.
		long recommend = dbAdapter.getEventCount(REWARDS.RECOMMEND);
		if (recommend >= 10) {
			recommendActionView.setText(getResources().getString(R.string.text_reward_completed));
			recommendActionView.setTextColor(getResources().getColor(R.color.font_color_rewards));
			recommendContainer.setEnabled(false);
		} else {
			recommendActionView.setText(getResources().getString(R.string.text_reward_done, recommend, 10));
		}
		
		long review = dbAdapter.getEventCount(REWARDS.REVIEW);
		// One REVIEW event completes and disables the review row.
		if (review >= 1 && reviewActionView != null) {
			reviewActionView.setText(getResources().getString(R.string.text_reward_completed));
			reviewActionView.setTextColor(getResources().getColor(R.color.font_color_rewards));
			reviewContainer.setEnabled(false);
		}
		
		// The install rows complete on a single event but are not disabled, so they still respond
		// to taps.
		long swapitInstall = dbAdapter.getEventCount(REWARDS.SWAPIT_INSTALL);
		if (swapitInstall >= 1 && swapitActionView != null) {
			swapitActionView.setText(getResources().getString(R.string.text_reward_completed));
			swapitActionView.setTextColor(getResources().getColor(R.color.font_color_rewards));
		}
		
		long goodyInstall = dbAdapter.getEventCount(REWARDS.GOODY_INSTALL);
		if (goodyInstall >= 1 && goodyActionView != null) {
			goodyActionView.setText(getResources().getString(R.string.text_reward_completed));
			goodyActionView.setTextColor(getResources().getColor(R.color.font_color_rewards));
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private void showTapjoyVideo() {
		
		// Content is requested only while Tapjoy is connected. Otherwise the tap is just logged,
		// and no spinner or video appears.
		if (Tapjoy.isConnected()) {
			// The spinner is added before the request, so any callback that follows can find it by
			// tag and remove it.
			new ProgressDialogFragment().show(getFragmentManager(), "loading_dialog");
			videoPlacement.requestContent();
		} else {
			Timber.d("Tapjoy SDK must finish connecting before requesting content.");
		}
		
	}
	
	/**
	 * Static, so the framework can recreate it without an outer instance. Being non-cancelable, it
	 * stays until removeLoadingDialog dismisses it.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
    	
    	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
		}
    	
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
			progressDialog.setMessage(getContext().getString(R.string.label_loading_video));
			progressDialog.setIndeterminate(true); // to hide determinate spinner
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
	        return progressDialog;
			
        }
    }
	
	/**
	 * Safe to call repeatedly: when no dialog with the tag is found, nothing happens.
	 * dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss throws after
	 * the activity's state has been saved.
	 */
	private void removeLoadingDialog() {
		ProgressDialogFragment dialog = null;
    	try {
    		// getFragmentManager() is null while the fragment is not attached. The catch treats
    		// that case as no dialog.
    		dialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("loading_dialog");
    	} catch (NullPointerException npe) {
    		// do nothing
    	}
    	if (dialog != null) {
    		dialog.dismissAllowingStateLoss();
    	}
	}

	@Override
	public void onResume() {
		Timber.d("onResume");
		super.onResume();
		// The listener is registered and the views refreshed on every resume, so events recorded
		// while paused still appear.
		RewardsDBAdapter.addDBAdapterListener(this);
		updateViews();
	}
	
	@Override
	public void onPause() {
		Timber.d("onPause");
		// Unregistered while paused, so updateViews is not triggered by database changes until the
		// next resume.
		RewardsDBAdapter.removeDBAdapterListener(this);
		super.onPause();
	}

	@Override
	public void onContentDismiss(TJPlacement placement) {
		removeLoadingDialog();
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		// The spinner is removed before the video is shown.
		removeLoadingDialog();
		placement.showContent();
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		removeLoadingDialog();
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		// If the request succeeds without content, the spinner is removed here. Otherwise it is
		// left for onContentReady or a later callback.
		if (!placement.isContentAvailable()) {
			removeLoadingDialog();
		}
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		removeLoadingDialog();
	}

	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		// do nothing
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
		// do nothing
	}

	@Override
	public void onVideoComplete(TJPlacement placement) {
		// Only a completed video records a TAPJOY_VIDEO event; start and error add nothing.
		dbAdapter.addHistory(REWARDS.TAPJOY_VIDEO);
	}

	@Override
	public void onVideoError(TJPlacement placement, String error) {
		// do nothing
	}

	@Override
	public void onVideoStart(TJPlacement placement) {
		// do nothing
	}
	
}
