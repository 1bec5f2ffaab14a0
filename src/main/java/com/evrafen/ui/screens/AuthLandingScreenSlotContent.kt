/*
 * Supplies a bold 16.sp "Login" text as slot content whose RowScope receiver restricts it to
 * Row-scoped slots, such as a Material3 Button's content parameter.
 */
package com.evrafen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val loginButtonLabel: @Composable RowScope.() -> Unit = { 
                    Text(
                        text = "Login",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.3.sp
                    )
                }
