/*
 * Declares an empty holder for plurals resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$plurals {
}
