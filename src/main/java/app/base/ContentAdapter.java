/*
 * Package-private abstract subclass of PermissionChecker with no members of its own.
 */
package app.base;

abstract class ContentAdapter extends PermissionChecker {
}
