/*
 * Enum of two error-handling choices, OnErrorDiscard and OnErrorRecover; no behavior is attached
 * to them here.
 */
package app.logging;

public enum ErrorPolicy {

    OnErrorDiscard,
    OnErrorRecover

}
