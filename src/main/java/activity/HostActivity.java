package activity;

import androidx.core.app.ComponentActivity;

// An Activity that is a LifecycleOwner.
public class HostActivity extends ComponentActivity {
}
