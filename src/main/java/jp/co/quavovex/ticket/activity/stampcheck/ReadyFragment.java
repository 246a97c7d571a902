/*
 * Shows the first stamp-check screen. Its start button switches the hosting StampCheckActivity to
 * PLAYING mode and then sends the CHECK_START analytics event.
 */
package jp.co.quavovex.ticket.activity.stampcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.quavovex.ticket.R;
import jp.co.quavovex.ticket.util.Analytics;

/**
 * スタンプ試験 第1段階：スタンバイ画面用Fragment.
 */
public class ReadyFragment extends Fragment {
    /** インスタンス生成用メソッド. */
    public static ReadyFragment newInstance() {
        return new ReadyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // スタートボタンのセットアップ
        View rootView = inflater.inflate(R.layout.fragment_stampcheck_ready, null);
        // The click handler casts the host to StampCheckActivity, so this fragment only works
        // inside that activity. The mode change is requested before the event is sent.
        View start = rootView.findViewById(R.id.start_check);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StampCheckActivity) getActivity()).changeMode(StampCheckActivity.Mode.PLAYING);

                // Analytics : スタンプチェック開始
                Analytics.sendEvent(ReadyFragment.this.getActivity(), Analytics.Event.CHECK_START);

            }
        });
        return rootView;
    }
}
