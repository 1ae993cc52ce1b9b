/*
 * Declares an empty holder for animator resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$animator {
}
