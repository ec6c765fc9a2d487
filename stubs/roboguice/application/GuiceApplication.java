/*
 * Stand-in: the early RoboGuice name of RoboApplication, which the app extends; it hands on to
 * RoboGuice 1.1.3's RoboApplication unchanged.
 */
package roboguice.application;

public class GuiceApplication extends RoboApplication {
}
