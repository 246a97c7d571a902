/*
 * Shows the final stamp-check screen for one ResultType, which supplies the caption, the sub text,
 * the image and whether a retry is offered. onCreate reads the type and a root flag from saved
 * state or from the arguments set by newInstance. onCreateView fills the layout from them and sets
 * up either a retry/finish pair or a single complete button. onClick either sends the activity
 * back to PLAYING or reports the check as finished, and a link in the sub text opens an FAQ page
 * picked by the type.
 */
package jp.co.quavovex.ticket.activity.stampcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvabex.bootstrap.widget.view.LinkClickableTextView;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * スタンプ試験 第3段階：結果表示画面用Fragment.
 */
public class ResultFragment extends Fragment implements View.OnClickListener {
    // アーギュメント取得用定数 start ---
    private static final String ARG_RESULT_TYPE = "ARG_RESULT_TYPE";
    private static final String ARG_IS_ROOT = "ARG_IS_ROOT";
    // アーギュメント取得用定数 end ---

    private static final String PATTERN_LINK_CLICKABLE = "こちら";

    /**
     * Read in onCreate and used by onCreateView and the link handler. It is never reassigned
     * afterwards.
     */
    private ResultType mResultType;
    private boolean mIsRoot;

    public static ResultFragment newInstance(ResultType resultType, boolean isRoot) {
        ResultFragment f = new ResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESULT_TYPE, resultType);
        args.putBoolean(ARG_IS_ROOT, isRoot);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved-state bundle takes precedence over the arguments when present. getBoolean falls
        // back to false when the key is absent.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mResultType = (ResultType) args.getSerializable(ARG_RESULT_TYPE);
        mIsRoot = args.getBoolean(ARG_IS_ROOT, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stampcheck_result, null);
        ((TextView) root.findViewById(R.id.result_1)).setText(mResultType.mMainTextId);
        LinkClickableTextView subText2 = (LinkClickableTextView) root.findViewById(R.id.result_2);
        subText2.setText(mResultType.mSubTextId);
        // Makes the text matching PATTERN_LINK_CLICKABLE clickable. UNSUPPORTED opens the
        // unsupported-device FAQ link and every other type the terminal-setting FAQ, both through
        // the activity's startBrowser.
        subText2.setLink(PATTERN_LINK_CLICKABLE, new LinkClickableTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(LinkClickableTextView view) {
                StampCheckActivity activity = (StampCheckActivity) getActivity();
                if (mResultType == ResultType.UNSUPPORTED) {
                    activity.startBrowser(activity.getString(R.string.link_faq_unsupported_device), true);
                } else {
                    activity.startBrowser(activity.getString(R.string.link_faq_terminal_setting), true);
                }
            }
        });
        ((ImageView) root.findViewById(R.id.result_image)).setImageResource(mResultType.mImageId);

        Button complete = (Button) root.findViewById(R.id.complete);
        // Types with retry wire the retry and finish buttons. The other types hide that container
        // and show only complete, which gets no listener in the retry case.
        if (mResultType.mHasRetryButton) {
            root.findViewById(R.id.retry).setOnClickListener(this);
            root.findViewById(R.id.finish_check).setOnClickListener(this);
        } else {
            root.findViewById(R.id.buttons_container).setVisibility(View.GONE);
            complete.setVisibility(View.VISIBLE);
            complete.setOnClickListener(this);
        }
        // ルートとして表示された非対応端末の結果では完了ボタンのテキストを変更する
        if (mIsRoot && mResultType == ResultType.UNSUPPORTED) {
            // UNSUPPORTED has no retry, so this always changes the complete button that was made
            // visible above.
            complete.setText(R.string.stampcheck_next);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key the arguments use, so onCreate reads either bundle the same
        // way.
        outState.putSerializable(ARG_RESULT_TYPE, mResultType);
    }

    @Override
    public void onClick(View v) {
        // complete and finish_check both end the check. retry returns to PLAYING and logs
        // CHECK_RESTART.
        switch (v.getId()) {
            case R.id.complete:
            case R.id.finish_check:
                ((StampCheckActivity) getActivity()).onCheckFinished();
                break;
            case R.id.retry:
                ((StampCheckActivity) getActivity()).changeMode(StampCheckActivity.Mode.PLAYING);
                // Analytics : スタンプチェック再開始
                Analytics.sendEvent(getActivity(), Analytics.Event.CHECK_RESTART);
                break;
        }
    }

    /**
     * Each constant bundles the caption and sub-text string ids, the result image id and the retry
     * flag. Only FAILURE and NO_TOUCH allow a retry, and only SUCCESS uses the OK image.
     */
    public enum ResultType {
        SUCCESS(R.string.stampcheck_caption_ok, R.string.stampcheck_sub_ok, R.drawable.icon_result_ok, false),
        FAILURE(R.string.stampcheck_caption_ng2, R.string.stampcheck_sub_ng2, R.drawable.icon_result_ng, true),
        NO_TOUCH(R.string.stampcheck_caption_ng1, R.string.stampcheck_sub_ng1, R.drawable.icon_result_ng, true),
        UNSUPPORTED(R.string.stampcheck_caption_ng3, R.string.stampcheck_sub_ng3, R.drawable.icon_result_ng, false);
        private int mMainTextId;
        private int mSubTextId;
        private int mImageId;
        private boolean mHasRetryButton;

        ResultType(int mainTextId, int subTextId, int drawableId, boolean hasRetryButton) {
            mMainTextId = mainTextId;
            mSubTextId = subTextId;
            mImageId = drawableId;
            mHasRetryButton = hasRetryButton;
        }
    }
}
