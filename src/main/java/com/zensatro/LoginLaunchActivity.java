/*
 * Login screen that either authenticates and opens TabActivity, skips straight to TabActivity, or
 * opens CreateAccountActivity, each from a handler that takes the clicked View. The three buttons
 * and the spinner act as one busy state: login turns the buttons off and shows the spinner, and
 * setResponse undoes this before it looks at the result. A pending appointment id from the
 * launching intent is passed on to TabActivity only after a valid login. onStart and onStop open
 * and close an analytics session, and onResume logs a "Login" event.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zensatro.data.Account;
import com.flurry.android.FlurryAgent;

/**
 * Login screen. It validates the two fields, sends the credentials through ZensaTroClient and
 * receives the result in setResponse.
 */
public class LoginLaunchActivity extends Activity implements ZensaTroClient.ResponseConsumer {

  public static final String TAG = "ZensaTro.LoginLaunchActivity";
  public static final boolean DEBUG = false;

  /**
   * These three buttons are disabled together while a login request is pending and re-enabled
   * together in setResponse.
   */
  Button submitButton;
  Button createAccountButton;
  Button skipButton;
  EditText usernameField;
  EditText passwordField;
  ProgressBar spinner;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_view);
    Bitmap logo = ZensaTroClient.getSplashImage();
    if (logo != null) {
      ImageView logo_view = (ImageView) findViewById(R.id.splash_screen);
      logo_view.setImageBitmap(logo);
    }
    this.submitButton = (Button) findViewById(R.id.login_submit_button);
    this.createAccountButton = (Button) findViewById(R.id.login_create_button);
    this.skipButton = (Button) findViewById(R.id.login_skip_button);
    this.usernameField = (EditText) findViewById(R.id.login_email_field);
    this.passwordField = (EditText) findViewById(R.id.login_pword_field);
    this.spinner = (ProgressBar) findViewById(R.id.spinner);
  }

  public void login(View view) {
    // The keyboard is closed through the clicked view's window token, so it is dismissed before
    // any toast or spinner appears.
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    String username = this.usernameField.getText().toString();
    String password = this.passwordField.getText().toString();
    // The combined check has to come first; otherwise two empty fields would only report the
    // missing email.
    if ((username.length() < 1) && (password.length() < 1)) {
      Toast t = Toast.makeText(this, "Both email address and password are required", Toast.LENGTH_SHORT);
      t.show();
    } else if (username.length() < 1) {
      Toast t = Toast.makeText(this, "Please enter your email address", Toast.LENGTH_SHORT);
      t.show();
    } else if (password.length() < 1) { 
      Toast t = Toast.makeText(this, "Please enter your password", Toast.LENGTH_SHORT);
      t.show();
    } else {
      // Disabling every button before the request blocks a second request, a skip or a switch to
      // account creation until setResponse runs.
      this.submitButton.setEnabled(false);
      this.createAccountButton.setEnabled(false);
      this.skipButton.setEnabled(false);
      this.spinner.setVisibility(View.VISIBLE);
      ZensaTroClient.requestAuthenticate(this, username, password);
    }
  }

  public void setResponse(Object response) {
    // The busy state is cleared before the result is checked, so the screen becomes usable again
    // on success and on failure alike.
    this.spinner.setVisibility(View.INVISIBLE);
    this.submitButton.setEnabled(true);
    this.createAccountButton.setEnabled(true);
    this.skipButton.setEnabled(true);
    Account account = new Account();
    // A response that is not an Account throws ClassCastException here, which is caught, so the
    // freshly constructed Account is checked instead.
    try {
      account = (Account) response;
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (account.isValid()) {
      Intent intent = new Intent(this, TabActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      // A missing extra reads as 0, and only positive ids are forwarded; for example, an extra of
      // 42 is passed on, while no extra adds nothing.
      int appointmentId = getIntent().getIntExtra(IntentReceiver.APPOINTMENT_ID, 0);
      if (appointmentId > 0) {
        intent.putExtra(IntentReceiver.APPOINTMENT_ID, appointmentId);
      }
      startActivity(intent);
    } else {
      // A message from the client wins and is shown for longer; otherwise the connectivity check
      // only chooses between two generic hints.
      if (!ZensaTroClient.hasErrorMessage()) {
        if (Application.isOnline()) {
          Toast t = Toast.makeText(this, "please try again", Toast.LENGTH_SHORT);
          t.show();
        } else {
          Toast t = Toast.makeText(this, "network unavailable?", Toast.LENGTH_SHORT);
          t.show();
        }
      } else {
        Toast t = Toast.makeText(this, ZensaTroClient.getErrorMessage(), Toast.LENGTH_LONG);
        t.show();
      }
    }
  }

  public void skipLogin(View view) {
    // Skipping opens the same screen as a login but never passes on an appointment id.
    Intent intent = new Intent(this, TabActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  public void createAccount(View view) {
    Intent intent = new Intent(this, CreateAccountActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  public void bizzLogoClicked(View sender) {
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The session opened here is closed in onStop, so the two calls bracket the time the activity
    // is visible.
    FlurryAgent.onStartSession(this.getApplicationContext(), "YOUR_FLURRY_API_KEY");
  }

  @Override
  public void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this.getApplicationContext());
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // This runs on every resume, including returns from screens started here, so one visit can log
    // the event several times.
    FlurryAgent.logEvent("Login");
  }

}
