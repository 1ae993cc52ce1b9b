/*
 * Declares an empty holder for integer resource IDs, with no fields.
 */
package com.dalrevex.tools;

public final class R$integer {
}
