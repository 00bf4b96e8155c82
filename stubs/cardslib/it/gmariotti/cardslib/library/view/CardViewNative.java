// Stand-in for cardslib's CardViewNative (the library is not served): shows a card's header and its list rows.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/**
 * This stub stacks the header and one row per list child in a vertical LinearLayout, while
 * cardslib's CardViewNative is built on the support library's CardView.
 */
public class CardViewNative extends LinearLayout
{
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard()
	{
		return card;
	}

	public void setCard(Card card)
	{
		this.card = card;
		removeAllViews();
		setElevation(card.shadow ? 4 * getResources().getDisplayMetrics().density : 0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if (card.header != null)
		{
			View header = inflater.inflate(card.header.layoutId, this, false);
			card.header.a(header);
			addView(header);
		}
		if (card instanceof CardWithList)
		{
			final CardWithList list = (CardWithList) card;
			for (final CardWithList.ListObject child : list.children)
			{
				View row = list.a(child, inflater.inflate(list.d(), this, false));
				row.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (child.listener != null)
						{
							child.listener.a(child);
						}
					}
				});
				addView(row);
			}
		}
	}

	/** Shows another card in place of the current one. */
	public void a(Card card)
	{
		setCard(card);
	}
}
