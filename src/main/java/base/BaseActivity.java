package base;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's main screen. */
public class BaseActivity extends AppCompatActivity {
}
