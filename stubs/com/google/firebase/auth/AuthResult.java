package com.google.firebase.auth;

/**
 * Stand-in for the result of a Firebase Auth sign-in (see FirebaseAuth); nothing reads it.
 */
public class AuthResult {
}
