/*
 * Stand-in: the early RoboGuice name of RoboActivity, which the app's screens extend; it hands on
 * to RoboGuice 1.1.3's RoboActivity unchanged.
 */
package roboguice.activity;

public class GuiceActivity extends RoboActivity {
}
