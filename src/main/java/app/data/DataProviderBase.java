/*
 * Declares an abstract subclass of the tools ProviderBase that adds no members.
 */
package app.data;

public abstract class DataProviderBase extends call.free.international.phone.callfree.tools.dao.providers.ProviderBase {
}
