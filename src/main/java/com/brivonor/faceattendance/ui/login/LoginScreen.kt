/*
 * Draws the device sign-in form: school ID, username and a masked password, written straight into
 * LoginViewModel. The Login button calls onLoginClick, and any loginError appears under it.
 * MainActivity shows this screen while the session is unauthenticated and swaps it for the
 * attendance screen once the session reports authentication.
 */
package com.brivonor.faceattendance.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(viewModel: LoginViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Sign in this device", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = viewModel.schoolId, onValueChange = { viewModel.schoolId = it },
            label = { Text("School ID") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("schoolId")
        )
        OutlinedTextField(
            value = viewModel.username, onValueChange = { viewModel.username = it },
            label = { Text("Username") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("username")
        )
        OutlinedTextField(
            value = viewModel.password, onValueChange = { viewModel.password = it },
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().testTag("password")
        )
        // Disabled while a sign-in is in progress, so a second tap cannot start another. The label
        // changes to show that.
        Button(onClick = viewModel::onLoginClick, enabled = !viewModel.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(if (viewModel.isLoading) "Signing in..." else "Login")
        }
        // Shown only while the ViewModel holds an error message.
        viewModel.loginError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
