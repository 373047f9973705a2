/*
 * Declares ActionHolder, an empty class with no members.
 */
package valnorel

class ActionHolder
