package app.maps;

import java.util.Map;

import base.Resolver;

/**
 * Extension of standard Java Map that is also a {@link Resolver}
 *
 */
interface ResolvableMap extends Map, Resolver {
	/**
	 * Resolve the given element
	 *
	 * @param elem Element
	 * @return Result
	 */
	Object resolve(Object elem);
}
