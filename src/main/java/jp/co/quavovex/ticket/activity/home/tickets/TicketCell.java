/*
 * A list cell for one tour: it shows the artist, tour name, thumbnail, an optional ribbon and a
 * nested list of concert rows. A tour with two or more rows is collapsible. Its rows show only
 * while it is expanded, and an expander icon rotates to mark the state. inflate must come first,
 * because bind uses the views it looks up. Expand toggles and concert taps go to the listener set
 * beforehand.
 */
package jp.co.quavovex.ticket.activity.home.tickets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.db.ticketlist.TicketListRowData;
import jp.co.quavovex.ticket.model.Tour;
import jp.co.quavovex.ticket.widget.AdaptableLinearLayout;
import jp.co.quavovex.ticket.widget.textview.AutoShrinkTextView;
import jp.co.quavovex.ticket.widget.urlimageview.UrlImageView;

public class TicketCell extends FrameLayout {

    private TextView mRibbon;
    private AutoShrinkTextView mArtistName;
    private AutoShrinkTextView mTourName;
    private UrlImageView mThumbnail = null;
    private FrameLayout mExpander;
    private ImageView mExpanderIcon;
    private AdaptableLinearLayout mConcertList;
    /**
     * Rebuilt on every bind and kept here, so the expander can attach or detach it without
     * building it again.
     */
    private ArrayAdapter<TicketListRowData> mAdapter;

    private OnTicketCellClickListener mListener;

    /**
     * The state the cell currently shows. A reused cell keeps its previous tour's value until bind
     * compares it with the requested one and replaces it.
     */
    private boolean mIsExpanded = false;

    public TicketCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TicketCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static TicketCell inflate(Context context) {
        final TicketCell cell = (TicketCell) View.inflate(context,
                R.layout.view_ticket_list_cell, null);
        cell.findViews();
        return cell;
    }

    public void setOnTicketCellClickListener(OnTicketCellClickListener listener) {
        this.mListener = listener;
    }

    private void findViews() {
        mArtistName = (AutoShrinkTextView) findViewById(R.id.cell_ticket_artist_name);
        mTourName = (AutoShrinkTextView) findViewById(R.id.cell_ticket_tour_name);
        mThumbnail = (UrlImageView) findViewById(R.id.cell_ticket_thumbnail);
        mExpander = (FrameLayout) findViewById(R.id.expander);
        mExpanderIcon = (ImageView) findViewById(R.id.icon_expander);
        mRibbon = (TextView) findViewById(R.id.ribbon_ticket);
        mConcertList = (AdaptableLinearLayout) findViewById(R.id.subcell_container);
    }

    public void bind(final Tour tour, final List<TicketListRowData> rows,
            final boolean displayRibbon, boolean isExpanded) {
        // One row or none shows directly with no expander. For example, 3 rows gives expandable
        // true, and 1 row gives false.
        final boolean expandable = 1 < rows.size();
        // If a reused cell shows a different state than requested, the icon is rotated with zero
        // duration, so it jumps to match without a visible spin.
        if (expandable && mIsExpanded != isExpanded) {
            final Animation anim =
                    AnimationUtils.loadAnimation(getContext(), mIsExpanded ? R.anim.rotate_pi_ccw
                            : R.anim.rotate_pi_cw);
            anim.setDuration(0);
            mExpanderIcon.startAnimation(anim);
        }
        mIsExpanded = isExpanded;

        final String tourId = tour.getItemId();
        mArtistName.setText(tour.getArtistName());
        mTourName.setText(tour.getTitle());
        mRibbon.setVisibility(displayRibbon ? View.VISIBLE : View.INVISIBLE);
        // The first row supplies the thumbnail. With no rows, an empty URL is passed along with
        // the blank placeholder drawable.
        mThumbnail.setUrl(0 < rows.size() ? rows.get(0).getThumbnailUrl() : "",
                R.drawable.blank_102);

        mAdapter = new ArrayAdapter<TicketListRowData>(getContext(), 0, rows) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh sub-cell is inflated for every position, with convertView unused. The
                // ribbon flag reaches the sub-cell inverted.
                final TicketSubCell cell = TicketSubCell.inflate(getContext());
                cell.bind(getItem(position), mListener, !displayRibbon);
                return cell;
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).getRecordId();
            }
        };

        // A collapsed expandable cell gets a null adapter, so no concert rows appear.
        mConcertList.setAdapter(expandable && !mIsExpanded ? null : mAdapter);
        if (expandable) {
            mExpander.setVisibility(View.VISIBLE);
            mExpander.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the state and rotates the icon with its normal duration. It then
                    // attaches or detaches the adapter to match and reports the new state.
                    mIsExpanded = !mIsExpanded;
                    final Animation anim =
                            AnimationUtils.loadAnimation(getContext(),
                                    mIsExpanded ? R.anim.rotate_pi_cw : R.anim.rotate_pi_ccw);
                    mExpanderIcon.startAnimation(anim);
                    mConcertList.setAdapter(mIsExpanded ? mAdapter : null);
                    if (mListener != null) {
                        mListener.onCellExpandButtonClick(tourId, mIsExpanded);
                    }
                }
            });
        } else {
            mExpander.setVisibility(View.GONE);
        }

        setClickable(true);
        // When the cell is expandable, a tap on it reuses the expander's click. Otherwise the tap
        // opens its single concert, and it does nothing when there are no rows.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (expandable) {
                    mExpander.performClick();
                } else if (0 < rows.size()) {
                    final TicketListRowData row = rows.get(0);
                    mListener.onConcertClick(row.getRecordId(), row.getCid(), row.getOrdreNo(),
                            row.isStampTicket());
                }
            }
        });
    }
}
