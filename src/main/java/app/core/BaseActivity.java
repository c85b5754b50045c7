package app.core;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's native screens whose signature UrlPolicy checks. */
public abstract class BaseActivity extends AppCompatActivity {
}
