/*
 * Implements a multi-finger stamp: the ticket's stamp image and target touch coordinates are
 * loaded from local tables, and each touch gesture is compared with those coordinates as a shape
 * that ignores position, rotation and scale. In local mode a gesture is matched on the device. In
 * server mode four-finger snapshots are buffered, pre-scored with StampCheck and sent through the
 * hosting TicketActivity, which answers through matcedStampServer. On a match the view vibrates
 * and scale-animates the stamp image; when that animation ends, the ticket is marked stamped and
 * the StampedListener is notified. setStampImageSetting must supply the image view and
 * activateStamp must run before touches are handled, because every image step is skipped while the
 * view is null.
 */
package jp.co.quavovex.ticket.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import jp.co.quavovex.ticket.activity.AbstractBaseActivity;
import jp.co.quavovex.ticket.activity.ticket.TicketActivity;
import jp.co.quavovex.ticket.db.StampCoordinatesTable;
import jp.co.quavovex.ticket.db.StampGroupRelationsTable;
import jp.co.quavovex.ticket.db.StampGroupsTable;
import jp.co.quavovex.ticket.db.StampRelationsTable;
import jp.co.quavovex.ticket.db.StampsTable;
import jp.co.quavovex.ticket.file.StampImageManager;
import jp.co.quavovex.ticket.model.Concert;
import jp.co.quavovex.ticket.model.StampCoordinates;
import jp.co.quavovex.ticket.model.StampGroupRelations;
import jp.co.quavovex.ticket.model.StampGroups;
import jp.co.quavovex.ticket.model.StampRelations;
import jp.co.quavovex.ticket.model.Stamps;
import jp.co.quavovex.ticket.model.Ticket;

public class StampView extends FrameLayout {

    private static final String TAG = "StampView";

    /**
     * デバッグモード
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * サーバ送信用にバッファするタッチ数の上限
     */
    private static final int BUFFER_POINTS_SIZE = 3;

    /**
     * Image view that shows and animates the stamp. It comes from setStampImageSetting, and every
     * image helper returns early while it is null.
     */
    private ImageView mStampImageView;

    /*
     * check
     */
    private boolean mIsStamped = false;
    /**
     * Rebuilt on every touch event from the current position of each pointer. matcedStampServer
     * later copies it for debug drawing.
     */
    private List<PointF> mInputPoints;
    private Concert mConcert;
    /**
     * Target coordinates of the first stamp group. For a local match their count must equal the
     * number of fingers on the screen.
     */
    private List<StampCoordinates> mCoordinatesList;
    private Stamps mStamps;
    private StampGroups mStampGroups;
    /**
     * Match tolerances: the angle tolerance is a fraction of a full turn and the radius tolerance
     * is an absolute difference of distance ratios. checkMatchPoints overwrites both when the
     * group threshold lies in 0..1.
     */
    private float mOffsetTheta = 0.15f;
    private float mOffsetRadius = 0.1f;
    private List<PointF> mTargetPoints;
    /**
     * Snapshot of the touch that matched, so drawDebug keeps showing it after later events replace
     * mInputPoints.
     */
    private List<PointF> mDrawInputPoints;
    private Ticket mTicket;
    /**
     * False while the stamp animation runs; isStampAnimation reads it to block a replay
     * mid-animation.
     */
    private boolean mIsAnimationEnd = true;
    /**
     * True while a server request is outstanding. It blocks both buffering and new requests until
     * matcedStampServer clears it.
     */
    private boolean mIsChecking = false;
    private AbstractBaseActivity mActivity;

    /**
     * バッファポイント(サーバ送信用)
     */
    private ArrayList<Object> mBufferPoints;
    /**
     * Raw point lists kept in the same order as the JSON strings in mBufferPoints, for the local
     * pre-score before sending.
     */
    private ArrayList<List<PointF>> mBufferPoints2;

    /**
     * デバッグフラグ
     */
    private boolean mIsDebug = false;

    /*
     * Stamp animation
     */
    private static final long STAMP_ANIMATION_DURATION = 400L;
    /**
     * Created lazily on the first startStampAnimation call and reused afterwards.
     */
    private Animation mStampAnimation;
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIsAnimationEnd = false;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationEnd = true;
            // Only the first completed animation after a match marks the ticket and notifies.
            // Replays on a ticket that is already stamped skip this because isStamped is already
            // true.
            if (mIsStamped && !mTicket.isStamped()) {
                mTicket.setStamped(true);
                onStamped(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Empty
        }
    };
    private static final long STAMP_VIBRATION_MILLIS = 100L;

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public StampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips drawing by default; clearing this flag lets onDraw run.
        setWillNotDraw(false);

        // The context must be an AbstractBaseActivity, and the touch handlers also cast it to
        // TicketActivity, so the view only works inside such an activity.
        mActivity = (AbstractBaseActivity) getContext();
    }

    /**
     * Set listener
     *
     * @param listener
     */
    public void setStampedListener(StampedListener listener) {
        mStampedListener = listener;
    }

    /**
     * Set stamp image setting.
     *
     * @param imageView stamp image view
     * @param image     stamp image (resource:Integer, bitmap:Bitmap, drawable:Drawable)
     */
    public void setStampImageSetting(ImageView imageView, Object image) {
        mStampImageView = imageView;
        // The image is applied at once; setStampImage ignores a null image.
        setStampImage(image);
    }

    /**
     * Whether stamp available.
     *
     * @return true:available, false:not-available
     */
    public boolean isStampAvailable() {
        // True once activateStamp has found a stamp for the ticket.
        if (mStamps == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get passcode.
     *
     * @return passcode
     */
    public String getPasscode() {
        // Passcode of the group picked in getStampCoordinates; null until a group has been found.
        if (mStampGroups != null) {
            return mStampGroups.getPasscode();
        }

        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each path returns true, so the view keeps receiving the rest of the gesture even when it
        // is ignored. A stamped ticket only replays the animation inside the allowed window, and
        // an unstamped ticket goes to matching.
        if (((TicketActivity) getContext()).isAuthEnable(mTicket)) {
            if (mStamps != null && mCoordinatesList != null) {

                if (isStampAnimation() && mTicket.isStamped())   //押印済み
                {
                    stampedTouchEventAction(event);
                    return true;
                } else if (!mTicket.isStamped())  //押印しておらず
                {
                    touchEventAction(event);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Looks up the relations for the ticket's item id and returns the first non-empty stamp list.
     * It returns null when there are no relations, and otherwise the last lookup result when none
     * is non-empty.
     */
    private List<Stamps> getStamps(Ticket ticket) {
        List<StampRelations> relations = new StampRelationsTable().getByTkid(getContext(),
                ticket.getItemId());

        if (relations == null) {
            return null;
        }

        List<Stamps> stamps = null;

        for (StampRelations relation : relations) {
            stamps = new StampsTable().getByStampId(getContext(), relation);

            if (stamps != null && stamps.size() > 0) {
                break;
            }
        }

        return stamps;
    }

    /**
     * Side effect: mStampGroups is set to the first group for the concert's configuration, and its
     * coordinates are returned. It returns null when no group exists.
     */
    private List<StampCoordinates> getStampCoordinates(Concert concert) {
        long configId = concert.getConfigurationId();

        List<StampGroupRelations> stampGroupRelations =
                new StampGroupRelationsTable().getByConfigurationId(getContext(), configId);

        List<StampGroups> stampGroups =
                new StampGroupsTable().getByConfigurationId(getContext(), stampGroupRelations);

        if (stampGroups != null && stampGroups.size() >= 1) {
            mStampGroups = stampGroups.get(0);

            return new StampCoordinatesTable().getByStampGroupId(getContext(),
                    mStampGroups.getStampGroupId());
        }

        return null;
    }

    /*
     * Activate stamp check.
     */
    public void activateStamp(Ticket ticket, Concert concert) {
        mTicket = ticket;
        mConcert = concert;

        List<Stamps> stamps = getStamps(ticket);
        mCoordinatesList = getStampCoordinates(mConcert);

        // Without both a stamp and coordinates the image is cleared, and the method returns before
        // mStamps and mIsStamped are set.
        if (stamps == null || stamps.size() < 1 || mCoordinatesList == null
                || mCoordinatesList.size() < 1) {
            clearStampImage();
            return;
        }

        for (StampCoordinates c : mCoordinatesList) {
        }

        // Only the first stamp found is used.
        mStamps = stamps.get(0);

        // A ticket that is already stamped shows its image at once without animation; otherwise
        // the view starts blank.
        mIsStamped = mTicket.isStamped();
        if (mIsStamped) {
            setStampImage(StampImageManager.get(getContext(), mStamps));
            setStampImageVisibility(View.VISIBLE);
        } else {
            clearStampImage();
        }
    }

    /**
     * Clear stamp image.
     */
    public void clearStampImage() {
        if (mStampImageView == null)
            return;

        // Recycle stamp image
        Drawable stampDrawable = mStampImageView.getDrawable();
        // The bitmap is recycled and then detached, so the view does not draw a recycled bitmap. A
        // drawable that is not a bitmap drawable stays set and is only hidden.
        if (stampDrawable instanceof BitmapDrawable) {
            Bitmap stampBitmap = ((BitmapDrawable) stampDrawable).getBitmap();
            stampBitmap.recycle();
            mStampImageView.setImageDrawable(null);
        }
        setStampImageVisibility(View.GONE);
    }

    private void touchEventAction(MotionEvent ev) {
        // For example, three fingers down give three points, in pointer index order.
        mInputPoints = new ArrayList<PointF>();
        int pcount = ev.getPointerCount();
        for (int i = 0; i < pcount; i++)
            mInputPoints.add(new PointF(ev.getX(i), ev.getY(i)));

        final boolean isServerAuth = ((TicketActivity) getContext()).isServerAuth();
        // Masking removes the pointer index, so POINTER_DOWN matches whichever finger lands.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // While moving, server mode only collects snapshots; isChecked false prevents
                // sending.
                if (isServerAuth) {
                    addMotionBufferOperation(false);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting, cancelling or adding a finger each triggers a match attempt.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Once matched, later events in the same gesture do not re-check or re-vibrate.
                if (!mIsStamped && !mTicket.isStamped()) {
                    if (isServerAuth) {
                        addMotionBufferOperation(true);
                    } else {
                        mIsStamped = checkMatchStamp();
                    }

                    //--- スタンプタッチでバイブレーション ---
                    if (mIsStamped) {
                        mDrawInputPoints = new ArrayList<PointF>(mInputPoints);
                        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);// 振动物体声明
                        v.vibrate(STAMP_VIBRATION_MILLIS); // 振动100ms
                    } else {
                        mDrawInputPoints = null;
                        setStampImageVisibility(View.GONE);
                    }
                }

                invalidate();

                // A local match starts the animation. Otherwise server mode sends the buffered
                // patterns if no request is outstanding, and the image is hidden in every other
                // case.
                if (mIsStamped)
                    startStampAnimation();
                else {
                    if (isServerAuth && !mIsChecking) {
                        checkMatchStampServer();
                    } else {
                        setStampImageVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Operate on stamped state.
     *
     * @param ev
     */
    private void stampedTouchEventAction(MotionEvent ev) {
        // A stamped ticket only replays the animation when a finger lifts.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                startStampAnimation();
                break;
        }
    }

    /**
     * Check match stamp.
     *
     * @return -
     */
    private boolean checkMatchStamp() {

        // touchは２以下は無視
        if (mInputPoints.size() > 2 && mCoordinatesList != null && mCoordinatesList.size() == mInputPoints.size()) {
            // Make target points.
            mTargetPoints = new ArrayList<PointF>();
            // Target coordinates are copied into mTargetPoints, which drawDebug also uses. The
            // guard above requires at least three fingers and exactly as many fingers as targets,
            // e.g. four targets need four fingers.
            for (StampCoordinates c : mCoordinatesList) {
                float x = c.getX();
                float y = c.getY();
                mTargetPoints.add(new PointF(x, y));
            }

            final boolean result = checkMatchPoints(mTargetPoints, mInputPoints);

            // The stamp image is loaded only on a match, so no image is set for a failed touch.
            if (result) setStampImage(StampImageManager.get(getContext(), mStamps));

            return result;
        }

        return false;
    }

    private void addMotionBufferOperation(boolean isChecked) {
        // Ignored while a server request is outstanding. Until three snapshots are buffered, only
        // touches with exactly four fingers are stored, both as JSON for the server and as raw
        // points. Once three are buffered, a final event (isChecked) triggers the server check.
        if (mIsChecking) return;

        if (mBufferPoints == null) {
            mBufferPoints = new ArrayList<Object>();
            mBufferPoints2 = new ArrayList<List<PointF>>();
        }

        if (mBufferPoints.size() < BUFFER_POINTS_SIZE) {
            if (mInputPoints.size() <= BUFFER_POINTS_SIZE) {
                return;
            } else {
                //数同じならキャッシュに入れる
                if (mInputPoints.size() == (BUFFER_POINTS_SIZE + 1)) {
                    mBufferPoints.add(new Gson().toJson(mInputPoints));
                    mBufferPoints2.add(mInputPoints);
                }
            }
        } else {
            //サーバチェック
            if (isChecked)
                checkMatchStampServer();
        }
    }

    /**
     * サーバでチェックするスタンプのマッチング判定
     */
    private void checkMatchStampServer() {
        // Needs at least one buffered snapshot. StampCheck scores the raw lists; a score of 1 or
        // more sends the JSON list to the activity and marks a request as outstanding, otherwise
        // the activity shows debug info. The buffers are dropped either way, so the next gesture
        // starts fresh.
        if (mBufferPoints == null) return;

        if (mBufferPoints != null && mBufferPoints.size() >= 1) {
            //スタンプ判定テスト
            long score = 0;
            StampCheck stamp = new StampCheck();
            for (List<PointF> points : mBufferPoints2) {
                score = stamp.checkMatchStampNew(points);
            }

            if (score >= 1) {
                mIsChecking = true;
                ((TicketActivity) getContext()).checkMatchStampServer(mBufferPoints);
            } else {
                ((TicketActivity) getContext()).showDebugStampInfo("unmatch!:" + mBufferPoints);
            }

            mBufferPoints = null;
            mBufferPoints2 = null;
        }
    }

    /**
     * 非同期でサーバ送信したが結果チェックサーバスタンプ押されたかどうかの結果
     */
    public void matcedStampServer(boolean matched) {
        // Cleared first, so a failed check lets the next gesture buffer again.
        mIsChecking = false;
        if (!matched) return;

        // Repeats the local-match effects: image, snapshot, vibration and animation. The ticket's
        // stamped flag is set later in onAnimationEnd.
        mIsStamped = true;

        setStampImage(StampImageManager.get(getContext(), mStamps));
        mDrawInputPoints = new ArrayList<PointF>(mInputPoints);
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);// 振动物体声明
        v.vibrate(STAMP_VIBRATION_MILLIS); // 振动100ms
        startStampAnimation();
        invalidate();
    }

    /**
     * Check match points.
     *
     * @param targetPoints -
     * @param checkPoints  -
     * @return checkPoints is match targetPoints.
     */
    private boolean checkMatchPoints(List<PointF> targetPoints, List<PointF> checkPoints) {

        // Each shape becomes lists of (angle, distance ratio) measured against the centroid and a
        // farthest point. Two shapes match if any target list and any input list agree at every
        // index within the tolerances. The caller ensures both point lists have the same size.
        List<List<PointScore>> targetScores = getScore(targetPoints);
        List<List<PointScore>> checkScores = getScore(checkPoints);

        // スタンプの判定しきい値（0〜1の範囲ならグループの値を使う）
        if (mStampGroups != null) {
            // A threshold outside 0..1 leaves the earlier tolerances in place: 0.15 and 0.1 at
            // first, or a previously applied threshold.
            if (mStampGroups.getThreshold() >= 0 && mStampGroups.getThreshold() <= 1) {
                mOffsetTheta = mStampGroups.getThreshold();
                mOffsetRadius = mStampGroups.getThreshold();
            }
        }

        for (List<PointScore> targetScore : targetScores) {
            final int len = targetScore.size();
            for (List<PointScore> scores : checkScores) {
                boolean isUnmatch = false;
                for (int j = 0; j < len; j++) {
                    PointScore targetPoint = targetScore.get(j);
                    PointScore checkPoint = scores.get(j);

                    // Example with the default tolerances: an angle gap of 0.5 rad gives 0.5/2π ≈
                    // 0.08, under 0.15, so it passes; ratios 0.80 and 0.95 differ by 0.15, above
                    // 0.1, so it fails.
                    if (Math.abs(targetPoint.mTheta - checkPoint.mTheta) / (2 * Math.PI)
                            > mOffsetTheta
                            || Math.abs(targetPoint.mRadius - checkPoint.mRadius) > mOffsetRadius) {
                        isUnmatch = true;
                        break;
                    }
                }
                if (!isUnmatch) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get score(theta, radius).
     *
     * @param points -
     * @return -
     */
    private List<List<PointScore>> getScore(List<PointF> points) {

        float sumX = 0;
        float sumY = 0;
        for (PointF p : points) {
            sumX += p.x;
            sumY += p.y;
        }

        // Centroid of the points, the origin for all angles and distances.
        PointF pointO = new PointF(sumX / points.size(), sumY / points.size());

        // 重心から最も遠い点（95%以内の差のものを含む）を基準点として集める
        float radiusMax = 0;
        final List<PointF> radiusMaxPoints = new ArrayList<PointF>();
        for (PointF p : points) {
            final float distX1 = (pointO.x - p.x);
            final float distY1 = (pointO.y - p.y);
            final float radius = distX1 * distX1 + distY1 * distY1;

            // The radius here is a squared distance. A point replaces the set when it is more than
            // about 5% farther, and joins it when it is within 5%. Example: 100 gives [p1]; 97
            // joins since 97/100 > 0.95; 120 replaces because 100/120 ≈ 0.83 < 0.95.
            if (radiusMax <= 0 || (radius > 0 && radiusMax / radius < 0.95f)) {
                radiusMaxPoints.clear();
                radiusMaxPoints.add(p);
                radiusMax = radius;
            } else if (radiusMax < radius || radius / radiusMax > 0.95f) {
                radiusMaxPoints.add(p);
                radiusMax = Math.max(radiusMax, radius);
            }
        }

        List<List<PointScore>> scores = new ArrayList<List<PointScore>>();
        // Each near-farthest candidate gives its own list, so near-ties do not hinge on which
        // point is chosen as the reference.
        for (PointF q : radiusMaxPoints) {
            List<PointScore> score = new ArrayList<PointScore>();
            for (PointF p : points) {
                if (q.equals(p)) {
                    // The reference point scores angle 0 and ratio 1.
                    score.add(new PointScore(0, 1));
                    continue;
                }

                PointF vecA = new PointF(p.x - pointO.x, p.y - pointO.y);
                PointF vecB = new PointF(q.x - pointO.x, q.y - pointO.y);
                final double aLen = Math.sqrt(vecA.x * vecA.x + vecA.y * vecA.y);
                final double bLen = Math.sqrt(vecB.x * vecB.x + vecB.y * vecB.y);
                // The cosine and sine of the angle from q to p come from the normalized dot and
                // cross products. They are clamped to [-1, 1] so rounding cannot push acos out of
                // its domain.
                double c = Math.max(Math.min((vecA.x * vecB.x + vecA.y * vecB.y) / aLen / bLen, 1),
                        -1);
                final double s = Math.max(
                        Math.min((vecA.x * vecB.y - vecA.y * vecB.x) / aLen / bLen, 1), -1);
                // The angle runs from 0 to 2π in one rotation direction; e.g. c = 0 and s = -1
                // give 3π/2.
                final double theta = (s >= 0) ? Math.acos(c) : 2 * Math.PI - Math.acos(c);
                // The distance ratio to the reference removes scale, just as measuring angles from
                // q removes rotation.
                score.add(new PointScore(theta, aLen / bLen));
            }

            // Sorting by angle and then ratio fixes an order, so index j can be compared without
            // knowing which finger belongs to which target.
            Collections.sort(score);
            scores.add(score);
        }

        return scores;
    }

    private class PointScore implements Comparable<PointScore> {
        double mTheta;
        double mRadius;

        PointScore(double theta, double radius) {
            mTheta = theta;
            mRadius = radius;
        }

        /**
         * Orders by angle first, then by ratio; equal on both gives 0.
         */
        public int compareTo(PointScore o) {
            if (mTheta < o.mTheta)
                return -1;
            else if (mTheta > o.mTheta)
                return 1;

            if (mRadius < o.mRadius)
                return -1;
            else if (mRadius > o.mRadius)
                return 1;

            return 0;
        }
    }

    /*
     * -----------------------------------------
     * Start stamp animation.
     * Post:
     * Set listener function.
     * Start animation.
     * -----------------------------------------
     */
    private void startStampAnimation() {
        // Scales from 5x down to 1x over 400 ms. The same pivot value, half the layout width, is
        // used for both axes; it is read only when the animation is first created.
        if (mStampImageView == null)
            return;

        if (mStampAnimation == null) {
            int centerPo = mStampImageView.getLayoutParams().width / 2;
            mStampAnimation =
                    new ScaleAnimation(5.0f, 1.0f, 5.0f, 1.0f, centerPo, centerPo);
            mStampAnimation.setDuration(STAMP_ANIMATION_DURATION);
        }

        // The listener is re-attached on every start, so onAnimationEnd runs after each replay.
        mStampAnimation.setAnimationListener(mAnimationListener);
        setStampImageVisibility(View.VISIBLE);
        mStampImageView.startAnimation(mStampAnimation);
    }

    /*
     * -----------------------------------------
     * Set stamp image.
     * -----------------------------------------
     */
    private void setStampImage(Object stamp) {
        // Accepts a resource id, a Bitmap or a Drawable; any other type leaves the image
        // unchanged.
        if (mStampImageView == null || stamp == null)
            return;

        if (stamp instanceof Integer)
            mStampImageView.setImageResource((Integer) stamp);
        else if (stamp instanceof Bitmap)
            mStampImageView.setImageBitmap((Bitmap) stamp);
        else if (stamp instanceof Drawable)
            mStampImageView.setImageDrawable((Drawable) stamp);
    }

    /*
     * -----------------------------------------
     * Stamped.
     * -----------------------------------------
     */
    private StampedListener mStampedListener;

    void onStamped(boolean shouldAnimate) {
        if (mStampedListener != null) {
            // Server mode reports through onStamped2 with mode 2; local mode uses onStamped.
            if (((TicketActivity) getContext()).isServerAuth()) {
                mStampedListener.onStamped2(shouldAnimate, 2);
            } else {
                mStampedListener.onStamped(shouldAnimate);
            }
        }
    }

    public interface StampedListener {
        void onStamped(boolean shouldAnimate);

        void onStamped3(boolean shouldAnimate);

        void onStamped2(boolean shouldAnimate, int mode);

        /**
         * Whether vibrate when touch target point.
         *
         * @return true:vibrate, false:not-vibrate
         */
        boolean shouldVibrateOnStamp();

        /**
         * Whether start animation when touch target point.
         *
         * @param isInTarget -
         * @return true:start, false:not-start
         */
        boolean shouldStartAnimation(boolean isInTarget);
    }

    /*
     * -----------------------------------------
     * Draw
     * -----------------------------------------
     */
    private void drawDebug(Canvas canvas) {
        // Targets are drawn as red dots and touches as blue dots, sized by screen density. The
        // snapshot of the matching touch is preferred over the latest touch.
        final float density = getResources().getDisplayMetrics().density;
        final float targetRadius = density * 5, inputRadius = density * 4;
        if (mTargetPoints != null) {
            Paint paint = new Paint();
            int targetColor = Color.rgb(255, 0, 0);
            for (PointF p : mTargetPoints) {
                paint.setColor(targetColor);
                canvas.drawCircle(p.x, p.y, targetRadius, paint);
            }
        }

        List<PointF> inputPoints = (mDrawInputPoints != null) ? mDrawInputPoints : mInputPoints;
        if (inputPoints != null) {
            Paint paint = new Paint();
            int inputColor = Color.rgb(40, 40, 255);
            for (PointF p : inputPoints) {
                paint.setColor(inputColor);
                canvas.drawCircle(p.x, p.y, inputRadius, paint);
            }
        }
    }

    /**
     * Set stamp image visibility.
     *
     * @param visibility View.Visibility value
     */
    private void setStampImageVisibility(int visibility) {
        if (mStampImageView == null) {
            return;
        }
        mStampImageView.setVisibility(visibility);
    }

    /**
     * スタンプアニメーションを再生できるかどうか（アニメーション終了済みで、押印日の翌朝5時まで）
     *
     * @return
     */
    private boolean isStampAnimation() {
        // Example of the window: consumed at 23:30 Japan time allows replays until 05:00 the next
        // day, while consumed at 03:00 allows them until 05:00 the same day. consumedAt is in
        // seconds, hence the factor of 1000.
        if (!mIsAnimationEnd) return false;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Japan"));
        calendar.setTimeInMillis(mTicket.getConsumedAt() * 1000L);
        //時刻が５時越えたら翌日の5時にする
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 5)
            calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return System.currentTimeMillis() <= calendar.getTimeInMillis();
    }
}
