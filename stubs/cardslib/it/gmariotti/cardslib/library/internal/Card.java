// Stand-in for cardslib's Card (the library is not served): a card with an optional header, shown by CardViewNative.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card
{
	protected Context v;
	public CardHeader header;
	public boolean shadow = true;

	public Card(Context context)
	{
		v = context;
	}

	/** Whether the card is shown raised, with a shadow. */
	protected void a(boolean shadow)
	{
		this.shadow = shadow;
	}
}
