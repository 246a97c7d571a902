/*
 * Runs the multi-touch stage of the stamp check: three rounds, each with a ten-second countdown,
 * in which touching the screen with three or more fingers at once counts as success. onResume
 * resets the state and starts round 0. A java.util.Timer drives the once-per-second countdown and
 * the 1 s pause after a success, each tick hopping to the UI thread. mCurrentState gates touch
 * handling and tells resumeCurrentTimer which timer to restart, and mGameCount indexes both the
 * round and its touch mark. After the third round the activity is switched to a result mode chosen
 * from the success and touch flags, while onPause and pauseCurrentTimer cancel the active timer.
 */
package jp.co.quavovex.ticket.activity.stampcheck;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavovex.ticket.R;

/**
 * スタンプ試験 第二段階：チェック実行画面用Fragment.
 */
public class PlayingFragment extends Fragment {
    /** 1ゲームあたりの最大制限時間[秒]. */
    private static final int COUNTDOWN_MAX = 10;
    /** 全ゲーム数. */
    private static final int GAME_MAX = 3;
    /** 残り時間表示の拡大率. */
    private static final float SEC_EXPANDING_RATIO = 3.0f;
    /** 残り時間表示内における数値部分の開始インデックス. */
    private static final int SEC_INDEX_IN_COUNTDOWN_STRING = "残り時間：".length();
    /** 状態定義：ゲーム以外のアクション中. */
    private static final int STATE_OTHER = 0;
    /** 状態定義：ゲーム進行中. */
    private static final int STATE_IN_GAME = 1;
    /** 状態定義：1ゲーム終了（次のゲーム開始へ遷移中）. */
    private static final int STATE_GAME_SUCCEEDED = 2;
    /** カウントダウンのタイマー処理へのコールバック.間隔：1秒. */
    private static final int COUNTDONW_TIMER_INTERVAL = 1000;
    /** ゲーム成功時の、次ゲーム開始までのインターバル.1秒. */
    private static final int NEXTGAME_INTERVAL = 1000;

    /** カウントダウン残り時間 */
    private TextView mCountdownLabel;
    /** 各ゲームにおける指のタッチを表現する、ステータスバーのマーク */
    private List<View> mTouchMarks;
    /** スタンプ成功を表現する、中央のハンコ画像 */
    private View mStamp;
    /** カウントダウン及び「次のゲームへ」の遷移に用いるタイマー */
    private Timer mTimer;
    /** 残り時間 */
    private int mCount = -1;
    /** タッチ動作が認識できたかどうか */
    private boolean mTouchRecognized;
    /** タッチ動作が成功したかどうか */
    private boolean mTouchSucceeded;
    /** 成功したゲームの番号を管理する */
    private List<Integer> mSucceededGames;
    /** 全3ゲーム中の今何ゲーム目か */
    private int mGameCount;
    /** 内部状態フラグ */
    private int mCurrentState = STATE_OTHER;

    /** インスタンス生成用メソッド */
    public static PlayingFragment newInstance() {
        return new PlayingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stampcheck_playing, null);
        mCountdownLabel = (TextView) v.findViewById(R.id.label_countdown);
        mStamp = v.findViewById(R.id.stamp);
        mTouchMarks = new ArrayList<>();
        mTouchMarks.add(v.findViewById(R.id.touch_mark_first));
        mTouchMarks.add(v.findViewById(R.id.touch_mark_second));
        mTouchMarks.add(v.findViewById(R.id.touch_mark_third));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 各種フラグ類初期化
        initializeState();
        // ゲームスタート
        onGameStarted();

        // ゲーム中のマルチタップを感知するリスナを設定
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches outside a running round are consumed and ignored. This also stops a
                // fourth finger from finishing the same round twice, since success has already
                // moved the state away from STATE_IN_GAME.
                if (mCurrentState != STATE_IN_GAME) return true;
                // タッチが始まったらタッチ動作を認識済みとする
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN)
                    mTouchRecognized = true;
                // 3本以上の指でタッチされたら成功判定
                if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_POINTER_DOWN
                        && motionEvent.getPointerCount() > 2) {
                    // ACTION_POINTER_DOWN arrives for each extra finger, so with getPointerCount
                    // above 2 the round succeeds when the third finger lands. Two fingers never
                    // succeed.
                    onGameFinished(true);
                }
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * 中断中のタイマーを再開させる.
     */
    public void resumeCurrentTimer() {
        // STATE_IN_GAME continues the countdown from the current mCount without resetting it.
        // STATE_GAME_SUCCEEDED skips the rest of the pause and advances at once, and STATE_OTHER
        // (dialog shown or stage over) restarts nothing.
        switch (mCurrentState) {
            case STATE_IN_GAME:
                startCountdownTimer(false);
                break;
            case STATE_GAME_SUCCEEDED:
                onPostGameFinished();
                break;
        }
    }

    /**
     * タイマーを停止する.
     */
    public void pauseCurrentTimer() {
        stopTimer();
    }

    /* 以下、private系メソッド. */

    private void initializeState() {
        // Hides all three marks; onGameStarted then shows only the one for the current round.
        for (View touchMark : mTouchMarks) {
            touchMark.setVisibility(View.INVISIBLE);
        }

        mTouchRecognized = false;
        mTouchSucceeded = false;
        // New list on each reset, collecting the index of every round that succeeded.
        mSucceededGames = new ArrayList<>(GAME_MAX);
        mGameCount = 0;
    }

    /**
     * ゲームスタート時に呼び出すメソッド
     */
    private void onGameStarted() {
        // 指マーク再設定
        for (int i = 0; i < GAME_MAX; i++) {
            // Example: with mGameCount 1 the second mark is visible and the first and third are
            // hidden.
            mTouchMarks.get(i).setVisibility(i == mGameCount ? View.VISIBLE : View.INVISIBLE);
        }
        // ハンコ画像を畳む
        mStamp.setVisibility(View.GONE);
        // resetTimer true sets mCount to COUNTDOWN_MAX, so every new round starts from 10.
        startCountdownTimer(true);
        mCurrentState = STATE_IN_GAME;
    }

    private void onGameFinished(boolean succeeded) {
        // Stops the countdown first so no later tick can report a failure for a round already
        // decided.
        stopTimer();

        // Sticky across rounds, so one success in any of the three rounds gives the success result
        // at the end.
        mTouchSucceeded |= succeeded;
        if (succeeded) {
            mStamp.setVisibility(View.VISIBLE);
            mSucceededGames.add(mGameCount);
            mCurrentState = STATE_GAME_SUCCEEDED;
            startNextGameTimer();
        } else {
            mCurrentState = STATE_OTHER;
            // A failed round 0 or 1 shows the multi-touch hint, and the next round starts only
            // when OK is pressed. A failure in the last round (index 2) goes straight on to the
            // result.
            if (mGameCount < GAME_MAX - 1) {
                ((StampCheckActivity) getActivity()).showConfirm(
                        R.string.stampcheck_alert_multitouch,
                        R.string.dialog_button_ok,
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onPostGameFinished();
                            }
                        });
            } else {
                onPostGameFinished();
            }
        }
    }

    private void onPostGameFinished() {
        // Round indices run 0 to 2; reaching 3 means all rounds are done.
        mGameCount++;
        if (mGameCount < GAME_MAX) {
            onGameStarted();
        } else {
            // Priority: any success gives RESULT_SUCCESS. Otherwise a stage that saw at least one
            // ACTION_DOWN gives RESULT_FAILURE, and one with no touch at all gives
            // RESULT_NO_TOUCH.
            StampCheckActivity.Mode nextMode = mTouchSucceeded ? StampCheckActivity.Mode.RESULT_SUCCESS
                    : mTouchRecognized ? StampCheckActivity.Mode.RESULT_FAILURE
                    : StampCheckActivity.Mode.RESULT_NO_TOUCH;
            ((StampCheckActivity) getActivity()).changeMode(nextMode);
        }
    }

    /**
     * カウントダウンタイマーを開始する.
     * @param resetTimer 残り時間をリセットして開始するかどうか.中断処理後の再開であればfalseを指定する.
     */
    private void startCountdownTimer(boolean resetTimer) {
        // Cancels any running timer so only one schedule ever changes mCount.
        if (mTimer != null) mTimer.cancel();
        if (resetTimer) mCount = COUNTDOWN_MAX;

        mTimer = new Timer();
        // First tick at delay 0, then every 1000 ms. From a reset it shows 10 and leaves 9, and so
        // on down to showing 0 and leaving -1, which fails the round; a round therefore shows 11
        // values over about 10 s.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the tick once the fragment is detached, because getResources needs
                        // an attached fragment.
                        if (isAdded()) {
                            // Post-decrement: the current value is shown and the next tick shows
                            // one less.
                            setCountDownTime(Integer.toString(mCount--));
                            if (mCount < 0) {
                                onGameFinished(false);
                            }
                        }
                    }
                });
            }
        }, 0, COUNTDONW_TIMER_INTERVAL);
    }

    /**
     * 各ゲーム後、「次のゲームに飛ぶ」処理のため用意されたタイマー
     */
    private void startNextGameTimer() {
        if (mTimer != null) mTimer.cancel();

        mTimer = new Timer();
        // One-shot task 1000 ms after a success. It moves on to the next round or the result on
        // the UI thread while the stamp image stays visible.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostGameFinished();
                    }
                });
            }
        }, NEXTGAME_INTERVAL);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            // Clearing the field lets the two start methods skip their cancel the next time.
            mTimer = null;
        }
    }

    private void setCountDownTime(String time) {
        // The resource is formatted with the seconds text. The spans below assume it starts with a
        // prefix whose length is SEC_INDEX_IN_COUNTDOWN_STRING, followed directly by the number.
        SpannableString spannable0 = new SpannableString(getResources().getString(R.string.stampcheck_playingtime, time));
        // Example: for time "10" the two characters after the prefix are drawn three times larger.
        // The bold span then covers the prefix plus those two characters.
        spannable0.setSpan(new RelativeSizeSpan(SEC_EXPANDING_RATIO), SEC_INDEX_IN_COUNTDOWN_STRING, SEC_INDEX_IN_COUNTDOWN_STRING + time.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannable0.setSpan(new StyleSpan(Typeface.BOLD), 0, SEC_INDEX_IN_COUNTDOWN_STRING + time.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mCountdownLabel.setText(spannable0);
        mCountdownLabel.invalidate();
    }
}
