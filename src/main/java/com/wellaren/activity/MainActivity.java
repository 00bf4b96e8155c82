package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.forum.account.ForumAccountFragment;

/** The launcher: shows the account screen of the forum module named by the launch intent (0 when absent). */
public class MainActivity extends AppCompatActivity
{
	private ForumAccountFragment accountFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountFragment = new ForumAccountFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
		accountFragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, accountFragment).commit();
	}

	/** Rebuilds the account screen and its menu after a sign-in, sign-up or sign-out. */
	public void onAccountChanged()
	{
		accountFragment.onActivityResult(111, RESULT_OK, null);
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 3: sign in, 7: sign up.
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK)
		{
			onAccountChanged();
		}
	}
}
