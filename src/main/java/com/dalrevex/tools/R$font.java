/*
 * Declares an empty holder for font resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$font {
}
