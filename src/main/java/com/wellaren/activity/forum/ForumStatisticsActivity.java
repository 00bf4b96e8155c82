/*
 * Hosts the statistics screen: the fragment gets this activity's intent extras, ARG_MODULE_ID
 * included, as its arguments and fills the content view.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumStatisticsFragment;

public class ForumStatisticsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ForumStatisticsFragment fragment = new ForumStatisticsFragment();
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
