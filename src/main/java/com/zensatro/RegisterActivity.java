/*
 * Collects an email, password and confirmation, checks them locally, and sends an account request
 * through ZensaTroClient, which later calls back setResponse with an Account. While a request is
 * pending, the create button is disabled and the spinner is shown, and setResponse undoes both
 * before it looks at the result. A valid account sets the success flag and finishes, and finish
 * reports that flag to the caller. A tap on the have-account link replaces this screen with
 * LoginLaunchActivity instead.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.flurry.android.FlurryAgent;

public class RegisterActivity extends Activity implements ZensaTroClient.ResponseConsumer {
  public static final String TAG = "ZensaTro.RegisterActivity";
  public static final boolean DEBUG = false;

  Button createAccountButton;
  EditText emailField;
  EditText passwordField;
  EditText confirmField;
  ProgressBar spinner;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register);
    createAccountButton = (Button) findViewById(R.id.login_create_button);
    emailField = (EditText) findViewById(R.id.login_email_field);
    passwordField = (EditText) findViewById(R.id.login_pword_field);
    confirmField = (EditText) findViewById(R.id.login_pword_confirm_field);
    spinner = (ProgressBar) findViewById(R.id.spinner);
  }

  public void bizzLogoClicked(View v) {

  }

  /**
   * Click handler for the create button. The checks run in order, and the first failure shows a
   * toast, focuses the field to fix and stops. For example, an empty email with a filled password
   * reports only the email. The keyboard is hidden and the request sent only after all five checks
   * pass.
   */
  public void createAccount(View v) {
    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();
    String confirmation = confirmField.getText().toString();
    if( email.length() < 1 && password.length() < 1 ){
        Toast.makeText(this, "Both email and password are required", Toast.LENGTH_SHORT).show();
        emailField.requestFocus();
        return;
    } else if( email.length() < 1 ){
        Toast.makeText(this, "Please enter an email address", Toast.LENGTH_SHORT).show();
        emailField.requestFocus();
        return;
    } else if( password.length() < 1 ){
        Toast.makeText(this, "Please enter a password", Toast.LENGTH_SHORT).show();
        passwordField.requestFocus();
        return;
    } else if( confirmation.length() < 1 ){
        Toast.makeText(this, "Please confirm your password", Toast.LENGTH_SHORT).show();
        confirmField.requestFocus();
        return;
    }

    if( !password.equals(confirmation) ){
        Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
        // A mismatch clears both password fields, not just the confirmation, so the user retypes
        // the pair from the start.
        passwordField.setText("");
        confirmField.setText("");
        passwordField.requestFocus();
        return;
    } else {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Disabling the button stops a second tap from sending another request before setResponse
        // enables it again.
        createAccountButton.setEnabled(false);
        spinner.setVisibility(ProgressBar.VISIBLE);
        ZensaTroClient.requestAccount(this, email, password, confirmation);
    }
  }

  public void haveAccount(View v) {
    Intent loginIntent = new Intent(RegisterActivity.this, LoginLaunchActivity.class);
    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(loginIntent);
    // Finishing here runs the overridden finish, so the caller still gets RESULT_OK, with login
    // false unless an account was already created.
    finish();
  }

  /**
   * Callback for requestAccount; the cast assumes the client always passes an Account. An error
   * message from the client takes priority. Without one, the toast depends on
   * Application.isOnline, so a failure while offline points at the network.
   */
  public void setResponse(Object response) {
      spinner.setVisibility(ProgressBar.INVISIBLE);
      createAccountButton.setEnabled(true);
      Account a = (Account) response;
      if( a.isValid() ){
          success = true;
          finish();
      }
      else if( ZensaTroClient.hasErrorMessage() )
          Toast.makeText(this, ZensaTroClient.getErrorMessage(), Toast.LENGTH_LONG).show();
      else {
          String errorMsg = "please try again";
          if( Application.isOnline() ) Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
          else {
            errorMsg = "network unavailable?";
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
          }
      }

  }

  /**
   * Set only in setResponse on a valid account, and read by finish.
   */
  private boolean success = false;
  /**
   * Every exit, including the switch to login, returns RESULT_OK with the success flag as the
   * login extra: true once this screen has created the account.
   */
  public void finish() {
      Intent intent = new Intent();
      intent.putExtra("login", success);
      setResult(Activity.RESULT_OK, intent);
      super.finish();
  }

  @Override
  public void onStart() {
      super.onStart();
      // An analytics session is opened on each start and closed again in onStop.
      FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
  }

  @Override
  public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(getApplicationContext());
  }

  @Override
  public void onResume(){
      super.onResume();

      FlurryAgent.logEvent("Login");
  }
}
