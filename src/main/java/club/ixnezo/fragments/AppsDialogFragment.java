/*
 * Builds a dialog of cross-promotion banners whose click targets depend on the store the app was
 * built for, and records analytics events through FlurryAgent. The compile-time value
 * BuildSpecifics.STORE decides everything. When it is AMAZON, four banners are hidden. When it is
 * BB10, every banner opens an alternate link. Otherwise the banners open default store links. Each
 * click logs a shared event named by app, and each dialog creation logs a separate "shown" event.
 */
package club.ixnezo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import club.ixnezo.App;
import club.ixnezo.BuildSpecifics;
import club.ixnezo.R;
import club.ixnezo.utils.Util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields. All state comes from the static BuildSpecifics.STORE, so there is nothing to
 * save or restore across recreation.
 */
public class AppsDialogFragment extends DialogFragment {

    /**
     * Runs each time the fragment needs its dialog, including after the system recreates it.
     * Listeners are wired onto the inflated view before the AlertDialog is assembled and returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing a null root means any layout parameters on the layout's top element are not
        // applied. AlertDialog.setView then hosts the view itself.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_recommended_apps, null);

        // The four banners before the language ones follow one pattern. On AMAZON builds no
        // listener is set and the view becomes GONE, so it takes no space in the layout. Every
        // other build gets a click handler.
        if (BuildSpecifics.STORE != App.BUILD_STORE.AMAZON) {
            dialogView.findViewById(R.id.banner_fut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This check runs at click time. Inside this handler STORE is already known
                    // not to be AMAZON, so the only choice left is BB10 versus the default link.
                    if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                        Util.openLink(v.getContext(), "https://app-one.example/download");
                    } else {
                        Util.openLink(v.getContext(), "https://play.google.com/store/apps/details?id=net.s4bb.fuelusagetracker&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                    }
                    // A new map is built per click with the single key "App". Every banner logs
                    // the same event name and differs only in this value, so reports can group
                    // clicks per promoted app.
                    Map<String, String> params = new HashMap<>();
                    params.put("App", "Fuel Usage Tracker");
                    FlurryAgent.logEvent("Recommended App Clicked", params);
                }
            });
        } else {
            // Hiding the banner is the only effect on AMAZON builds; the view stays in the
            // hierarchy but can never be clicked.
            dialogView.findViewById(R.id.banner_fut).setVisibility(View.GONE);
        }

        // Same gating as the banner above. For a STORE of AMAZON the banner is hidden, and for any
        // other value it gets a two-way BB10/default link handler.
        if (BuildSpecifics.STORE != App.BUILD_STORE.AMAZON) {
            dialogView.findViewById(R.id.banner_ars).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                        Util.openLink(v.getContext(), "https://app-two.example/get");
                    } else {
                        Util.openLink(v.getContext(), "https://play.google.com/store/apps/details?id=net.s4bb.autoreschedule&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("App", "ARS");
                    FlurryAgent.logEvent("Recommended App Clicked", params);
                }
            });
        } else {
            dialogView.findViewById(R.id.banner_ars).setVisibility(View.GONE);
        }

        // Same gating again. Only the link and the "App" value differ from the previous two
        // banners.
        if (BuildSpecifics.STORE != App.BUILD_STORE.AMAZON) {
            dialogView.findViewById(R.id.banner_goody).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                        Util.openLink(v.getContext(), "http://get.store-three.example");
                    } else {
                        Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=com.thegoodyshop&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("App", "Goody");
                    FlurryAgent.logEvent("Recommended App Clicked", params);
                }
            });
        } else {
            dialogView.findViewById(R.id.banner_goody).setVisibility(View.GONE);
        }

        // The last of the four AMAZON-hidden banners. If a further banner needs the same rule,
        // copy this whole if/else rather than only the listener.
        if (BuildSpecifics.STORE != App.BUILD_STORE.AMAZON) {
            dialogView.findViewById(R.id.banner_swapit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                        Util.openLink(v.getContext(), "http://get.trade-four.example");
                    } else {
                        Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=la.swapit&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("App", "Swapit");
                    FlurryAgent.logEvent("Recommended App Clicked", params);
                }
            });
        } else {
            dialogView.findViewById(R.id.banner_swapit).setVisibility(View.GONE);
        }

        // The language banners from here on are never hidden. Each one picks among three links, so
        // every build value, AMAZON included, gets a working target.
        dialogView.findViewById(R.id.banner_learn_english).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branch order matters only for readability, since STORE holds one value. BB10 is
                // checked first, then AMAZON, and any other value falls through to the final
                // default link.
                if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                    Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/10816/");
                } else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
                    Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=com.lanriro.learnenglish");
                } else {
                    Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=net.s4bb.learn.english&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                }

                // Logs the same "Recommended App Clicked" event as the AMAZON-hidden banners,
                // keyed by the "App" value.
                Map<String, String> params = new HashMap<>();
                params.put("App", "Learn English");
                FlurryAgent.logEvent("Recommended App Clicked", params);
            }
        });

        // Same three-way pattern as the banner above; only the links and the logged name change.
        dialogView.findViewById(R.id.banner_learn_chinese).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                    Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/7026/");
                } else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
                    Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=com.lanriro.learnchinese");
                } else {
                    Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=net.s4bb.learn.chinese&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                }

                Map<String, String> params = new HashMap<>();
                params.put("App", "Learn Chinese");
                FlurryAgent.logEvent("Recommended App Clicked", params);
            }
        });

        // Same three-way pattern; keep the "App" value in step with this banner if it is renamed.
        dialogView.findViewById(R.id.banner_learn_spanish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                    Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/8419/");
                } else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
                    Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=com.lanriro.learnspanish");
                } else {
                    Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=net.s4bb.learn.spanish&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                }

                Map<String, String> params = new HashMap<>();
                params.put("App", "Learn Spanish");
                FlurryAgent.logEvent("Recommended App Clicked", params);
            }
        });

        // Same three-way pattern as the other language banners.
        dialogView.findViewById(R.id.banner_learn_french).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                    Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/8420/");
                } else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
                    Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=com.lanriro.learnfrench");
                } else {
                    Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=net.s4bb.learn.french&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                }

                Map<String, String> params = new HashMap<>();
                params.put("App", "Learn French");
                FlurryAgent.logEvent("Recommended App Clicked", params);
            }
        });

        // Last banner handler. Any banner added to the layout needs its own listener wired before
        // the dialog is built below.
        dialogView.findViewById(R.id.banner_learn_italian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildSpecifics.STORE == App.BUILD_STORE.BB10) {
                    Util.openLink(v.getContext(), "https://appworld.blackberry.com/webstore/content/8417/");
                } else if (BuildSpecifics.STORE == App.BUILD_STORE.AMAZON) {
                    Util.openLink(v.getContext(), "http://www.amazon.com/gp/mas/dl/android?p=com.lanriro.learnitalian");
                } else {
                    Util.openLink(v.getContext(), "http://play.google.com/store/apps/details?id=net.s4bb.learn.italian&utm_source=ixnezo&utm_medium=app&utm_content=recommendedapps&utm_campaign=IxneZoAndroidApp");
                }

                Map<String, String> params = new HashMap<>();
                params.put("App", "Learn Italian");
                FlurryAgent.logEvent("Recommended App Clicked", params);
            }
        });

        // Uses the hosting activity as context, so this must run while the fragment is attached.
        // getActivity() returns null otherwise.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.dialog_recommended_apps_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Only closes the dialog; the OK button carries no other action.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );

        // Logged when the dialog is created, not when it becomes visible. Because onCreateDialog
        // runs again on recreation, a rotation while the dialog is open logs another "Recommended
        // Apps Shown". The "Build" value is the enum constant's name, for example "AMAZON".
        Map<String, String> params = new HashMap<>();
        params.put("Build", BuildSpecifics.STORE.name());
        FlurryAgent.logEvent("Recommended Apps Shown", params);

        // create() returns the dialog without showing it; DialogFragment shows and dismisses it as
        // part of its lifecycle.
        return alertDialogBuilder.create();
    }

}
