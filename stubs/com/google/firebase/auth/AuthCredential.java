/*
 * Stand-in for Firebase Auth's credential base type.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
}
