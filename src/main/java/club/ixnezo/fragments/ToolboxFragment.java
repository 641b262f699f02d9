/*
 * Builds a toolbox screen with one button that opens the recommended-apps dialog and a set of
 * shopping buttons, each of which opens an external store search and logs analytics. The headline
 * and five of the search terms (batteries, protectors, cases, chargers, cables) include the device
 * model from Build.MODEL, while headphones, speakers, phones and tablets use their term alone. All
 * shopping buttons share one category string that is read once when the view is created. Each
 * click goes through openSearchPage, which assembles the URL from string resources, hands it to
 * Util.openLink and then records two Flurry events.
 */
package club.ixnezo.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import club.ixnezo.R;
import club.ixnezo.utils.Util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ToolboxFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_toolbox, container, false);

        rootView.findViewById(R.id.showAppWallBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppsDialogFragment dialog = new AppsDialogFragment();
                // The tag "recommended_apps" names this dialog in the fragment manager.
                dialog.show(getFragmentManager(), "recommended_apps");
            }
        });

        TextView headlineAmazon = (TextView) rootView.findViewById(R.id.toolboxHeadlineAmazon);
        // The headline resource is a format string, and Build.MODEL fills its argument.
        headlineAmazon.setText(getResources().getString(R.string.toolbox_headline_amazon, Build.MODEL));

        // Read once here and captured by every click listener below, so each search uses the same
        // category.
        final String toolbox_amazon_category = getResources().getString(R.string.toolbox_amazon_category);

        rootView.findViewById(R.id.btnAmazonBatteries).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Example: model "ABC-1" and the term "battery" give "ABC-1 battery", which
                // openSearchPage sends as "ABC-1+battery".
                String searchString = Build.MODEL + " " + getResources().getString(R.string.toolbox_amazon_batteries_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Batteries");
            }
        });

        rootView.findViewById(R.id.btnAmazonProtectors).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = Build.MODEL + " " + getResources().getString(R.string.toolbox_amazon_protectors_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Screen Protectors");
            }
        });

        rootView.findViewById(R.id.btnAmazonCases).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = Build.MODEL + " " + getResources().getString(R.string.toolbox_amazon_cases_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Cases");
            }
        });

        rootView.findViewById(R.id.btnAmazonChargers).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = Build.MODEL + " " + getResources().getString(R.string.toolbox_amazon_chargers_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Chargers");
            }
        });

        rootView.findViewById(R.id.btnAmazonCables).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = Build.MODEL + " " + getResources().getString(R.string.toolbox_amazon_cables_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Cables");
            }
        });

        rootView.findViewById(R.id.btnAmazonHeadphones).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This search term is used as is, with no device model in front of it.
                String searchString = getResources().getString(R.string.toolbox_amazon_headphones_searchterm);
                openSearchPage(toolbox_amazon_category, searchString, "Amazon Headphones");
            }
        });

        rootView.findViewById(R.id.btnAmazonSpeakers).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = getResources().getString(R.string.toolbox_amazon_speakers_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Speakers");
            }
        });

        rootView.findViewById(R.id.btnAmazonPhones).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = getResources().getString(R.string.toolbox_amazon_phones_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Android Phones");
            }
        });

        rootView.findViewById(R.id.btnAmazonTablets).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String searchString = getResources().getString(R.string.toolbox_amazon_tablets_searchterm);
                openSearchPage(toolbox_amazon_category,searchString, "Amazon Android Tablets");
            }
        });

        return rootView;
    }

    /**
     * Opens a store search for the category and term, then logs the click under buttonName and
     * again under an aggregate label.
     */
    private void openSearchPage(String category, String searchString, String buttonName) {
        // The URL is the prefix, the category parameter and the category, then the search
        // parameter and the term. Only spaces are rewritten, each to '+', and every other
        // character of the term is appended unchanged.
        String amazonUrl = getResources().getString(R.string.toolbox_amazon_urlprefix) +
                getResources().getString(R.string.toolbox_amazon_urlcategoryparameter) +
                category +
                getResources().getString(R.string.toolbox_amazon_urlsearchparameter) +
                searchString.replace(" ","+");

        Util.openLink(getContext(),amazonUrl);

        // This event carries the specific button, the device model and the Android release.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("Button", buttonName);
        parameters.put("Device", Build.MODEL);
        parameters.put("Android Version", Build.VERSION.RELEASE);
        FlurryAgent.logEvent("Toolbox Clicked", parameters);

        // A second event with the same name uses a fixed combined button label, so totals across
        // all shopping buttons can be counted.
        parameters = new HashMap<>();
        parameters.put("Button", "Amazon ALL");
        parameters.put("Device", Build.MODEL);
        parameters.put("Android Version", Build.VERSION.RELEASE);
        FlurryAgent.logEvent("Toolbox Clicked", parameters);
    }

}
