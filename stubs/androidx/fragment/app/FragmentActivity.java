// Stands in for androidx.fragment's FragmentActivity, as a HostActivity (the published class cannot extend it).
package androidx.fragment.app;

import activity.HostActivity;

public class FragmentActivity extends HostActivity {
}
