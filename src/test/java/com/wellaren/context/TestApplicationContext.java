package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/** The host's part under Robolectric: SoLoader finds no native library folder there, so it starts in test mode. */
public class TestApplicationContext extends ApplicationContext
{
	@Override
	public void onCreate()
	{
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
