package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.minute.crafts.R;
import com.wellaren.manager.AccountStore;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ThemeManager;

public class ApplicationContext extends Application
{
	public ThemeManager themeManager;
	public AccountStore accountStore;
	public CredentialStore credentialStore;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Fresco must be ready before any layout with a SimpleDraweeView is inflated.
		Fresco.initialize(this);
		themeManager = new ThemeManager(this);
		accountStore = new AccountStore(getString(R.string.forum_server_url));
		credentialStore = new CredentialStore(this);
	}

	@Override
	public void startActivity(Intent intent)
	{
		// The screens open their entries through this context, which has no task of its own.
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
