/*
 * Public abstract subclass of ContentRoot that adds no fields or methods.
 */
package app.base;

public abstract class ContentBase extends ContentRoot {
}
