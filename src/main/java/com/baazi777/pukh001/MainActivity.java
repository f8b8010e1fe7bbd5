package com.baazi777.pukh001;

import android.app.Activity;

/** The app's launcher, which a notification's tap opens with the tap bundle in its intent. */
public class MainActivity extends Activity {
}
