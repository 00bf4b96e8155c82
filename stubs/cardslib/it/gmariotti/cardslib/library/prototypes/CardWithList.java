// Stand-in for cardslib's CardWithList (the library is not served): a card with a header and one row per child.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card
{
	public List<ListObject> children;

	public CardWithList(Context context)
	{
		super(context);
	}

	/** Builds the header, sets the card up and builds its children. */
	public void w()
	{
		header = a();
		b();
		children = c();
	}

	protected abstract CardHeader a();

	protected abstract void b();

	protected abstract List<ListObject> c();

	/** Fills a row, inflated from d(), for the child. */
	public abstract View a(ListObject object, View view);

	/** The layout of a row. */
	public abstract int d();

	public interface OnItemClickListener
	{
		void a(ListObject object);
	}

	public static class ListObject
	{
		public OnItemClickListener listener;

		/** Sets what a tap on the child's row does. */
		public void a(OnItemClickListener listener)
		{
			this.listener = listener;
		}
	}

	/** A child of the given card. */
	public static class DefaultListObject extends ListObject
	{
		public DefaultListObject(Card parentCard)
		{
		}
	}
}
