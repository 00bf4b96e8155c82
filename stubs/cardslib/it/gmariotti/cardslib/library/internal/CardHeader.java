// Stand-in for cardslib's CardHeader (the library is not served): a card's header, drawn from its own layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader
{
	/** The title. */
	public String A;
	public final int layoutId;

	public CardHeader(Context context, int layoutId)
	{
		this.layoutId = layoutId;
	}

	/** Fills the views of the inflated header layout. */
	public void a(View view)
	{
	}
}
