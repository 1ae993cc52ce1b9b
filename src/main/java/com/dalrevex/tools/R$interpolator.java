/*
 * Declares an empty holder for interpolator resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$interpolator {
}
