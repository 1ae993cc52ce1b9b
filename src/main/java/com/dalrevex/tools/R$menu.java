/*
 * Declares an empty holder for menu resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$menu {
}
