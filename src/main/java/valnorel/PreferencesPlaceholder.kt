/*
 * Declares an empty class with no members or behaviour.
 */
package valnorel

class PreferencesPlaceholder
