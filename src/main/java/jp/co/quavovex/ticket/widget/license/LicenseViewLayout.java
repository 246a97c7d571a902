/*
 * Builds a scrolling white page that lists the licence texts bundled as asset files, one title and
 * one body per file. At construction initView lists the root of assets and keeps the names that
 * pass isLicenseFile. For each kept file it takes a title from getLicenseName and reads the body
 * with readLicenseText. It then adds a pair of TextViews per file to an inflated LinearLayout and
 * places that layout inside the ScrollView. mAssetManager must be set before any read, and
 * addChildView lets callers insert more views into the same LinearLayout at a given index.
 */
package jp.co.quavovex.ticket.widget.license;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quavovex.ticket.R;

/**
 * ライセンスビューレイアウト<br>
 * 動的設定用の ScrollView<br>
 * txt ファイルでライセンスを Asset フォルダ下に作成すればそれを元に View を生成してくれる
 * 現在の仕組みでは １ファイル = １ライセンス になっています
 */
public class LicenseViewLayout extends ScrollView {

    /** レイアウト パディング設定 */
    private static final int LAYOUT_PADDING_PARAM = 8;

    /** レイアウト テキストサイズ設定：ライセンスタイトル用 */
    private static final int LAYOUT_TITLEVIEW_TEXTSIZE = 12;

    /** レイアウト テキストサイズ設定：ライセンス本文用 */
    private static final int LAYOUT_TEXTVIEW_TEXTSIZE = 10;

    /** 正規表現設定 1 */
    private static final String REGULAR_EXPRESSION_1 = "^[/(license)/i].*.txt$";

    /** 正規表現設定 2 */
    private static final String REGULAR_EXPRESSION_2 = "\\.(.+)\\.";

    /** Asset マネージャ */
    private AssetManager mAssetManager;

    /** 親ビュー */
    private LinearLayout mParentView;

    /**
     * コンストラクタ
     */
    public LicenseViewLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * コンストラクタ
     */
    public LicenseViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * コンストラクタ
     */
    public LicenseViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * View を生成する
     */
    private void initView() {
        setBackgroundResource(android.R.color.white);
        setVerticalFadingEdgeEnabled(false);

        // layout 初期化
        mParentView = (LinearLayout) inflate(getContext(), R.layout.license_view_layout, null);

        AssetManager asset = getResources().getAssets();
        // Stored in the field before the loops below because readLicenseText opens files through
        // mAssetManager, not through this local.
        mAssetManager = asset;

        try {
            // asset フォルダ下のファイル一覧を取得
            String[] files = asset.list("");

            // 対象のライセンスファイルをリストに追加
            List<String> fileList = new ArrayList<>();
            // Order follows the array that list returns, and both lists below are filled in that
            // same order, so index i pairs a title with its body.
            for (String file : files) {
                if (isLicenseFile(file)) {
                    fileList.add(file);
                }
            }

            List<String> licenseNameList = new ArrayList<>();
            List<String> licenseTextList = new ArrayList<>();

            for (String fileName : fileList) {
                licenseNameList.add(getLicenseName(fileName));
                licenseTextList.add(readLicenseText(fileName));
            }

            // レイアウトパラメータ作成
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // パディング設定
            int padingParam = SystemInfo.dipToPixel(getContext(), LAYOUT_PADDING_PARAM);

            // ライセンスの数だけ layout に追加
            int listSize = licenseNameList.size();
            for (int i = 0; i < listSize; i++) {
                String licenseName = licenseNameList.get(i);
                String licenseText = licenseTextList.get(i);

                // A file whose name has no dot-enclosed part, or whose text could not be read,
                // yields null and is left out with no placeholder; for example license.txt has a
                // single dot and gets no title.
                if (licenseName == null || licenseText == null) {
                    continue;
                }

                // ライセンスの名前 View をセット
                TextView licenseNameTextView = new TextView(getContext());
                // One LayoutParams instance is shared by every TextView added in this loop.
                licenseNameTextView.setLayoutParams(params);
                licenseNameTextView.setPadding(padingParam, padingParam, padingParam, padingParam);
                licenseNameTextView.setText(licenseName);
                licenseNameTextView.setTextColor(getResources().getColor(R.color.text_default));
                licenseNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LAYOUT_TITLEVIEW_TEXTSIZE);
                // The title is added before its body, so the children alternate title, body for
                // each shown license.
                mParentView.addView(licenseNameTextView);

                // ライセンス文を View にセット
                TextView licenseTextTextView = new TextView(getContext());
                licenseTextTextView.setLayoutParams(params);
                licenseTextTextView.setPadding(padingParam, padingParam, padingParam, padingParam);
                licenseTextTextView.setText(licenseText);
                licenseTextTextView.setTextColor(getResources().getColor(R.color.text_default));
                licenseTextTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, LAYOUT_TEXTVIEW_TEXTSIZE);
                mParentView.addView(licenseTextTextView);
            }

            // layout セット
            addView(mParentView);
        } catch (IOException e) {
            // On a listing failure the method stops here, so mParentView holds no license rows and
            // is not placed in the ScrollView.
            e.printStackTrace();
        }
    }

    /**
     * 引数 view を parent layout 下の、引数のインデックスの位置に挿入する
     */
    public void addChildView(View view, int pos) {
        // pos counts the title and body views added in initView, two per shown license, and -1
        // appends at the end.
        mParentView.addView(view, pos);
    }

    /***
     * assets 内のファイル名が正規表現に合うかどうか
     */
    private boolean isLicenseFile(String fileName) {
        // The bracket part is a character class, so a name passes when its first character is any
        // one listed in it and it ends with one more character followed by txt; for example
        // license.mit.txt passes.
        Pattern pattern = Pattern.compile(REGULAR_EXPRESSION_1);
        Matcher matcher = pattern.matcher(fileName);
        return matcher.find();
    }

    /**
     * ファイル名からライセンス名を取り出す
     */
    private String getLicenseName(String fileName) {

        // The match runs greedily from the first dot to the last dot, then every dot is removed:
        // license.apache.txt gives .apache. and then apache, and license.a.b.txt gives ab.
        Pattern pattern = Pattern.compile(REGULAR_EXPRESSION_2);
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            return matcher.group(0).replace(".", "");
        }
        return null;
    }

    /**
     * ライセンス文を読み込む
     */
    private String readLicenseText(String filePath) {
        try {
            // The name is relative to the assets root, as returned by list("") in initView.
            InputStream is = mAssetManager.open(filePath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String str;
            StringBuilder sb = new StringBuilder();
            while ((str = br.readLine()) != null) {
                // readLine strips line endings, so each line is re-terminated with \n; an empty
                // file gives an empty string, not null.
                sb.append(str + "\n");
            }

            return sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, and initView then skips this license.
        return null;
    }
}
