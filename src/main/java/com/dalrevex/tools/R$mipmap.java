/*
 * Declares an empty holder for mipmap resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$mipmap {
}
