/*
 * Declares an empty holder for raw resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$raw {
}
