/*
 * Puts one fragment at a time into R.id.container, tagged with its class name, so that
 * showFragment can find and remove an earlier instance of the same class first. Only when a
 * backstack name is given can the back button undo the add.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import enoky.apps.DSLRCamera.R;

public class ContainerActivity extends BaseActivity {



    public void showFragment(String fragmentClassName, String backstackName, Bundle data) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClassName);

        if (fragment != null) {
            // Remove an existing fragment with the same tag before adding a new instance
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        // A new instance is always built from the class name, with data as its arguments, even
        // when an old one was just removed.
        fragment = Fragment.instantiate(this, fragmentClassName, data);

        if (backstackName != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, fragmentClassName)
                    .addToBackStack(backstackName)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, fragmentClassName)
                    .commitAllowingStateLoss();
        }

    }

}
