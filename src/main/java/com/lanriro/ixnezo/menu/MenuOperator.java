/*
 * Builds options-menu entries and handles their selection for an Activity. The addMenuItems
 * methods add items under fixed ids built from Menu.FIRST, and onOptionsItemSelected switches on
 * those same ids to open the preferences or about screens or show the subscribe or recommend
 * dialogs, so the ids must match in both places. updateLocale separately applies the locale stored
 * in shared preferences to a context's resources.
 */
package com.lanriro.ixnezo.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

import com.lanriro.ixnezo.R;
import com.lanriro.ixnezo.about.AboutActivity;
import com.lanriro.ixnezo.preference.IxneZoPreferenceActivity;
import com.lanriro.ixnezo.preference.IxneZoPreferences;
import com.lanriro.ixnezo.recommend.Recommend;
import com.lanriro.ixnezo.subscribe.SubscribeToUpdates;

import java.util.Locale;

/**
 * Different menu handlers.
 */
public class MenuOperator {
	
    private static final String TAG = "UIUtility";

    /**
     * Ids run from Menu.FIRST upward (1 to 5) and must stay distinct, since the selection switch
     * tells items apart by id alone.
     */
    private static final int MENU_ITEM_ABOUT = Menu.FIRST;
    private static final int MENU_ITEM_SUBSCRIBE = Menu.FIRST + 1;
    private static final int MENU_ITEM_PREFERENCES = Menu.FIRST + 2;
    private static final int MENU_ITEM_RECOMMEND = Menu.FIRST + 3;

    private static final int MENU_ITEM_LOG_HEAP = Menu.FIRST + 4;

    private static final String searchEBookQuery = "market://search?q=s4bb ebook";
    
    public static boolean addMenuItems_SubMenu(Context context, Menu menu) {

        // Adds a More submenu holding about, subscribe and recommend; their order values 1, 2 and
        // 4 leave 3 for the settings item added to the top-level menu.
        Menu mnu_More = menu.addSubMenu(	context.getString(R.string.MENU_MORE)).
        									setIcon(android.R.drawable.ic_menu_more);
        
    	mnu_More.add(0, MENU_ITEM_ABOUT, 		1, context.getString(R.string.MENU_ABOUT));
    	mnu_More.add(0, MENU_ITEM_SUBSCRIBE,	2, context.getString(R.string.SUBSCRIBE));
    	mnu_More.add(0, MENU_ITEM_RECOMMEND,	4, context.getString(R.string.RECOMMEND));
    	
        return true;
	}

    public static boolean addMenuItems_Preference(Context context, Menu menu) {
    	menu.add(0, MENU_ITEM_PREFERENCES, 		3, context.getString(R.string.MENU_SETTINGS)).	setIcon(android.R.drawable.ic_menu_preferences);
        return true;
	}

    public static boolean addMenuItems_LogHeap(Context context, Menu menu) {
    	menu.add(0, MENU_ITEM_LOG_HEAP, 		5, context.getString(R.string.MENU_SETTINGS));
        return true;
	}
    
    /**
     * Always returns true, marking the selection as handled, even for ids with no case here, such
     * as the heap-log item, which then do nothing.
     */
    public static boolean onOptionsItemSelected(Activity parent, MenuItem item) {
        switch (item.getItemId()) {
        	case MENU_ITEM_PREFERENCES: {
                Intent preferencesActivity = new Intent(parent, IxneZoPreferenceActivity.class);
                parent.startActivity(preferencesActivity);
                break;
            }
            case MENU_ITEM_ABOUT: {
                Intent aboutActivity = new Intent(parent, AboutActivity.class);
            	parent.startActivity(aboutActivity);
                break;
            }
            case MENU_ITEM_SUBSCRIBE: {
                SubscribeToUpdates.showDialog(parent);
                break;
            }
            case MENU_ITEM_RECOMMEND: {
                Recommend.showDialog(parent);
                break;
            }
        }
        return true;
    }
    
	/**
	 * Changes the application's locale
	 * 
	 * @param context context whose resources are updated
	 * @param prefs shared preferences holding the chosen locale
	 */
	public static void updateLocale(Context context, SharedPreferences prefs) {
		Locale locale = IxneZoPreferences.getAppLocale(prefs);
		// Sets the locale on the resources' own configuration object and passes it back with the
		// current display metrics, so only the locale changes.
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}
    
}
