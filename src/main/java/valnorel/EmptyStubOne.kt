/*
 * Declares an empty class with no properties or methods.
 */
package valnorel

class EmptyStubOne()
