/*
 * Empty abstract base type in the providers package; it declares no members.
 */
package call.free.international.phone.callfree.tools.dao.providers;

abstract public class ProviderBase {
}
