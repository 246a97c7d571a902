/*
 * Displays one concert row inside a ticket cell, showing date, place, ticket count, a distribute
 * icon and a used-ticket stamp from a TicketListRowData. When requested, it also shows a row of
 * overlapping ribbons. bind relies on the views that findViews looks up, so instances come from
 * inflate. Tapping the row or its share button sends the same onConcertClick to the listener.
 */
package jp.co.quavovex.ticket.activity.home.tickets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.db.ticketlist.TicketListRowData;

public class TicketSubCell extends FrameLayout {
    /**
     * View ids for the ribbons, by position. setupRibbonArea adds at most three ribbons (new,
     * distributing, date), so the index stays within this array.
     */
    private static final int[] IDS = {
            R.id.ribbon1,
            R.id.ribbon2,
            R.id.ribbon3,
    };
    /**
     * Ribbon text size in dp.
     */
    private static final int RIBBON_TEXTSIZE = 10;
    /**
     * Ribbon overlap in dp, converted to pixels with the display density.
     */
    private static final int LAP_DEGREE = 7;

    private TextView mDay;
    private TextView mPlace;
    private ImageView mStamp;
    private Button mShareButton;
    private ImageView mShareIcon;
    private RelativeLayout mRibbonArea;

    public static TicketSubCell inflate(Context context) {
        // The cast requires the layout's root element to be a TicketSubCell; findViews then caches
        // the child views.
        TicketSubCell subCell = (TicketSubCell) View.inflate(context, R.layout.view_sub_ticket_list_cell, null);
        subCell.findViews();
        return subCell;
    }

    public TicketSubCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketSubCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void findViews() {
        mDay = (TextView) findViewById(R.id.cell_sub_ticket_day);
        mPlace = (TextView) findViewById(R.id.cell_sub_ticket_place);
        mStamp = (ImageView) findViewById(R.id.cell_sub_ticket_stamp);
        mShareButton = (Button) findViewById(R.id.cell_sub_ticket_share_button);
        mShareIcon = (ImageView) findViewById(R.id.cell_sub_ticket_share_icon);
        mRibbonArea = (RelativeLayout) findViewById(R.id.cell_sub_ticket_ribbon_area);
    }

    public void bind(final TicketListRowData row, final OnTicketCellClickListener listener, boolean showRibbon) {
        mDay.setText(row.getDate());
        mPlace.setText(row.getPlace());
        // Ticket count followed by the ticket counter suffix.
        mShareButton.setText(row.getTicketCount() + "枚");
        mShareIcon.setVisibility(row.canDistribute() ? VISIBLE : GONE);
        mStamp.setVisibility(row.hasConsumedTicket() ? VISIBLE : GONE);

        if (showRibbon) {
            setupRibbonArea(row);
            mRibbonArea.setVisibility(VISIBLE);
        } else {
            mRibbonArea.setVisibility(GONE);
        }

        // The row and the share button both forward the same arguments, so either tap opens the
        // ticket.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConcertClick(row.getRecordId(), row.getCid(), row.getOrdreNo(), row.isStampTicket());
            }
        });

        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConcertClick(row.getRecordId(), row.getCid(), row.getOrdreNo(), row.isStampTicket());
            }
        });
    }

    private void setupRibbonArea(TicketListRowData row) {
        List<TextView> ribbons = new ArrayList<>();

        // Ribbons are built in a fixed order: new, then distributing, then the date ribbon, which
        // is always added.
        if (row.hasNewTicket()) {
            TextView v = getRibbonTextView("New");
            v.setBackgroundResource(R.drawable.tag_new);
            ribbons.add(v);
        }

        if (row.isDistributing()) {
            TextView v = getRibbonTextView("チケット送信中");
            v.setBackgroundResource(R.drawable.tag_ticket);
            ribbons.add(v);
        }

        String dateText = row.getDateRibbonString();
        TextView v = getRibbonTextView(dateText);
        // The closed tag is chosen only when the date text matches this exact string; any other
        // text gets the count tag.
        if ("終了".equals(dateText)) {
            v.setBackgroundResource(R.drawable.tag_close);
        } else {
            v.setBackgroundResource(R.drawable.tag_count);
        }
        ribbons.add(v);

        float density = getResources().getDisplayMetrics().density;
        // The first ribbon keeps default placement. Each later ribbon sits right of the previous
        // one with a negative left margin; at density 2.0 that margin is -(7 × 2) = -14 px.
        for (int i = 0; i < ribbons.size(); i++) {
            TextView ribbon = ribbons.get(i);
            ribbon.setId(IDS[i]);

            if (i > 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(-(int) ((float) LAP_DEGREE * density), 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, IDS[i - 1]);
                ribbon.setLayoutParams(params);
            }

            mRibbonArea.addView(ribbon);
        }
    }

    private TextView getRibbonTextView(String text) {
        // White 10 dp text with no background; the caller sets the tag drawable.
        TextView v = new TextView(getContext());
        v.setText(text);
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) RIBBON_TEXTSIZE);

        return v;
    }
}
