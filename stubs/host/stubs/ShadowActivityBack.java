package stubs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for what Android's Activity.onBackPressed does before it finishes, which Robolectric's
 * ShadowActivity skips (it only finishes): an expanded action view collapses, else the fragment back
 * stack pops (PreferenceActivity keeps its sub-pages there, e.g. Help > Requirements). Listed in
 * robolectric.properties. Also Activity.showDialog's own way of making a managed dialog, from
 * onCreateDialog(id, args) (Robolectric asks onCreateDialog(id), missing a two-argument override).
 */
@Implements(Activity.class)
public class ShadowActivityBack extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        ActionBar bar = realActivity.getActionBar();
        if (bar != null && bar.collapseActionView()) {
            return;
        }
        FragmentManager fragments = realActivity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, android.os.Bundle args) {
        java.util.Map<Integer, android.app.Dialog> managed = org.robolectric.util.ReflectionHelpers.getField(this, "dialogForId");
        if (!managed.containsKey(id)) {
            android.app.Dialog dialog = org.robolectric.util.ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args));
            if (dialog != null) {
                managed.put(id, dialog);
            }
        }
        return super.showDialog(id, args);
    }
}
