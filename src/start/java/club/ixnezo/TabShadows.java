package club.ixnezo;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for the older version's tabs (a TabActivity): Robolectric's own shadows of
 * TabActivity, ActivityGroup, TabHost and TabSpec stand in for the tabs without starting their
 * activities. These shadows, named in robolectric.properties, replace them with none of their
 * own, so the framework's code runs as on a device; and a tab's activity is no SDK sandbox
 * activity (Robolectric's package manager cannot answer that question).
 */
public class TabShadows {

    /**
     * With no body, this shadow and the three below add nothing of their own, so the framework's
     * tab code runs unchanged.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /**
     * The class is not in the public SDK, so it is named by string.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxActivity {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false: no tab intent is taken for an SDK sandbox activity.
            return false;
        }
    }
}
