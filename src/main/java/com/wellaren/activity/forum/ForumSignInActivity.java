/*
 * Collects a user name and password from the sign-in layout. On the button's click it writes them
 * to the credential store under the module from the launch intent (0 when absent) and to the
 * account store's cached login, then finishes with RESULT_OK so the launching screen can reload
 * the account.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.minute.crafts.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

/** The sign-in form: keeps the user name and password for the module, for its account screen to sign in with. */
public class ForumSignInActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				ApplicationContext appContext = (ApplicationContext) getApplicationContext();
				// getAccount creates the module's account on first use, so the credentials are
				// keyed by moduleId even before any forum load.
				ForumAccount account = appContext.accountStore.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
				appContext.credentialStore.setUserName(account, userName);
				appContext.credentialStore.setPassword(account, password);
				appContext.accountStore.saveCredentials(userName, password);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
