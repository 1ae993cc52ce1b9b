/*
 * Stand-in for Firebase Auth's sign-in result.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
