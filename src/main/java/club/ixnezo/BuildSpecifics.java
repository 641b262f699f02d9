package club.ixnezo;

/**
 * What differs between the store builds.
 */
public class BuildSpecifics {

    /**
     * Set per store build; this build is the GOOGLE one.
     */
    public static final App.BUILD_STORE STORE = App.BUILD_STORE.GOOGLE;
}
