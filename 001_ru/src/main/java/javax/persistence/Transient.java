/*
 * Declares a member-less annotation type named Transient in javax.persistence.
 */
package javax.persistence;

public @interface Transient {
}
