/*
 * Declares an empty class with no members or behavior.
 */
package valnorel

class ReservedStub2
