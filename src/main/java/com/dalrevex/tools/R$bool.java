/*
 * Declares an empty holder for boolean resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$bool {
}
