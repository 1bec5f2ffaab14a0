package com.evrafen.data.auth

/**
 * Exactly one of these describes the auth session at any time.
 */
sealed class AuthState {
    object Unauthenticated : AuthState()
    object Loading : AuthState()
    data class Authenticated(val user: SupabaseUser, val token: String) : AuthState()
    data class Error(val message: String) : AuthState()
}
