package valnorel;

import com.valnorel.android.ui.BaseAppCompatActivity;

/**
 * Base of the external entry screens.
 */
public class BaseActivity extends BaseAppCompatActivity {
}
