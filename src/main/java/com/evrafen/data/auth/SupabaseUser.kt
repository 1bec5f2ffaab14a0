package com.evrafen.data.auth

/**
 * The signed-in Supabase user; displayName comes from user_metadata (name, else full_name).
 */
data class SupabaseUser(
    val id: String,
    val email: String,
    val displayName: String?
)
