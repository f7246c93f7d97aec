/*
 * Separate entry activity with the same behaviour as SeattleActivity, named as the entry activity
 * by SeattleSecondApplication.
 */
package app;

public class SeattleSecondActivity extends SeattleActivity {
}
