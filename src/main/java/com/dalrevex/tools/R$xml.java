/*
 * Declares an empty holder for XML resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$xml {
}
