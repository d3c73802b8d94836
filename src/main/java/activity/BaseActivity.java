package activity;

/**
 * The same role as base.BaseActivity, under the name some activities import.
 */
public class BaseActivity extends base.BaseActivity {
}
