package com.wellaren.activity.forum;

import android.app.Activity;

/** A screen of the larger forum app, outside this part of it. */
public class ForumMessageActivity extends Activity
{
}
