/*
 * Callback pair for a crop-view load; the crop view calls one of the two per load.
 */
package unnamed;

/** Told when an image has finished loading into the crop view, or could not be loaded. */
public interface DialogListener {
    void onDialogDone();

    void onDialogCancel();
}
