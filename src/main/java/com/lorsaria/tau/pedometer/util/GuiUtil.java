/*
 * Screen-dependent helpers for the views: screen size and a scale factor based on a 1280 px long
 * side, lookups from theme number to drawable and colour, bitmap cropping, localized month and
 * date labels, and writing a share image to the cache directory. The date helpers take yyyymmdd
 * numbers, which DateUtil.splitDate breaks apart.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.tailai.wmjibuqiwg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 画面表示用処理ユーティリティ
 */
public class GuiUtil {

    /**
     * Returns {short side, long side} in pixels, so the result is the same in portrait and
     * landscape. A square screen takes the second branch with the same outcome.
     */
    public static int[] getScreenSize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int size[] = new int[2];

        if (metrics.heightPixels > metrics.widthPixels) {
            //縦表示の場合
            size[0] = metrics.widthPixels;
            size[1] = metrics.heightPixels;
        } else {
            //横表示の場合
            size[0] = metrics.heightPixels;
            size[1] = metrics.widthPixels;
        }
        return size;
    }

    /**
     * 画面サイズから拡大率を計算する
     * 長辺1280pxを基準とした拡大率
     *
     * @param activity アクティビティ
     * @return 拡大率
     */
    public static float getScreenScale(Activity activity) {
        int[] size = getScreenSize(activity);
        float scale = size[1] / 1280f;
        //基準値との差で補正する
        float adjustValue = 0.625f - scale;
        // Moves the scale away from 0.625 by 7% of its distance. A 1280 px long side gives 1.0 +
        // 0.375 × 0.07 = 1.02625, an 800 px side gives exactly 0.625, and a 640 px side gives 0.5
        // − 0.125 × 0.07 = 0.49125.
        scale = scale - adjustValue * 0.07f;
        return scale;
    }


    /**
     * テーマID→背景画像
     *
     * @param theme テーマID
     * @return リソースID
     */
    public static int getBackgroundResource(int theme) {
        // Theme numbers 0 to 12 map to backgrounds except 2. Theme 2 and any other value fall to
        // the default image.
        int resId;
        switch (theme) {
            case 1:
                resId = R.drawable.bg_sunrise1;
                break;
            case 0:
                resId = R.drawable.bg_sunrise2;
                break;
            case 3:
                resId = R.drawable.bg_seiten2;
                break;
            case 11:
                resId = R.drawable.bg_women2;
                break;
            case 9:
                resId = R.drawable.bg_men2;
                break;
            case 10:
                resId = R.drawable.bg_women1;
                break;
            case 12:
                resId = R.drawable.bg_simple;
                break;
            case 6:
                resId = R.drawable.bg_yozora;
                break;
            case 4:
                resId = R.drawable.bg_yuyake;
                break;
            case 5:
                resId = R.drawable.bg_yugure;
                break;
            case 8:
                resId = R.drawable.bg_men1;
                break;
            // Themes 7 and 8 return the same drawable, while getTabColor gives them different
            // colours.
            case 7:
                resId = R.drawable.bg_men1;
                break;
            //上記以外のテーマの場合デフォルト画像を使用する
            default:
                resId = R.drawable.bg_seiten1;
                break;
        }
        return resId;
    }

    /**
     * ビットマップを切り抜く
     *
     * @param bitmap 画像
     * @param top 切り抜く上部の位置
     * @param bottom 切り抜く下部の位置
     * @return 切り抜いた画像
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int top, int bottom) {
        //切り抜いたあとの高さ
        int height = bottom - top;
        //切り抜く範囲
        Rect srcRect = new Rect(0, top, bitmap.getWidth(), bottom);
        //切り抜き画像の描画範囲
        Rect distRect = new Rect(0, 0, bitmap.getWidth(), height);
        //切り抜き後を描画する画像を用意する
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        // The copy is ARGB_8888, at the source width and bottom - top rows high. bottom must
        // exceed top, since Bitmap.createBitmap rejects a zero or negative height.
        Canvas canvas = new Canvas(croppedBitmap);
        //画像を切り抜く
        canvas.drawBitmap(bitmap, srcRect, distRect, null);
        //画像を削除する
        bitmap.recycle();
        // The source bitmap was recycled above, so callers must not draw or reuse the bitmap they
        // passed in.
        return croppedBitmap;

    }

    /**
     * 月名を取得する
     *
     * @param context コンテキスト
     * @param monthVal 月値(1-12)
     * @return 月名
     */
    public static String getMonthName(Context context, int monthVal) {
        String[] monthNames = context.getResources().getStringArray(R.array.month_list);
        int position = monthVal - 1;
        // Out-of-range months are clamped: 0 or less gives the first name and 13 or more the last.
        // The index therefore stays within 0 to 11, and month_list needs at least twelve entries.
        if (position < 0) {
            position = 0;
        } else if (position >= 12) {
            position = 11;
        }
        return monthNames[position];
    }

    /**
     * 日付を表示用文字列にフォーマットする
     *
     * @param context アプリケーションコンテキスト
     * @param dateVal 日付数値
     * @return 表示用文字列
     */
    public static String formatMonthDay(Context context, long dateVal) {
        // Example: 20160415 splits into {2016, 4, 15}, so the label is built from day 15 and the
        // fourth month name.
        int[] dateValues = DateUtil.splitDate(dateVal);
        String monthName = getMonthName(context, dateValues[1]);
        return context.getResources().getString(R.string.month_day, dateValues[2], monthName);
    }

    /**
     * 日付範囲をフォーマットする
     *
     * @param context アプリケーションコンテキスト
     * @param start 開始日
     * @param end 終了日
     * @return 表示用文字列
     */
    public static String formatDateRange(Context context, long start, long end) {
        //開始日のフォーマット
        String startDate = formatMonthDay(context, start);
        //終了日のフォーマット
        String endDate = formatMonthDay(context, end);
        //区切り
        String between = context.getResources().getString(R.string.week_between);
        return startDate + between + endDate;
    }

    /**
     * 月と年をフォーマットする
     * Apr, 2016
     * @param context アプリケーションコンテキスト
     * @param dateVal 日付
     * @return 表示用文字列
     */
    public static String formatMonthYear(Context context, long dateVal) {
        int[] dateValues = DateUtil.splitDate(dateVal);
        String monthName = getMonthName(context, dateValues[1]);
        // The month name and then the year fill the month_year format, in that order.
        return context.getResources().getString(R.string.month_year, monthName, dateValues[0]);
    }
    
    /**
     * 背景画像をファイルに書き込む
     * 
     * @param context アプリケーションコンテキスト
     * @param bitmap 書き込む画像
     * @return 書き込んだパス
     */
    public static String saveShareImage(Context context, Bitmap bitmap) {
    	File dir = new File(context.getCacheDir(), "image");
    	if (!dir.exists()) {
    		// mkdir creates only the last directory level, which works because the cache directory
    		// already exists. If it fails, an empty string is returned instead of a path.
    		if (!dir.mkdir()) {
    			//ディレクトリ作成失敗
    			return "";
    		}
    	}
    	// The same file name is used every time, so each call overwrites the previous share image.
    	String path = dir.getAbsolutePath() + File.separator + "share.jpg";
        Log.d("GuiUtil", path);

        try (FileOutputStream fos = new FileOutputStream(path)) {

	        // Written as JPEG at quality 95. A write error is only logged, and the path below is
	        // still returned.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);

        } catch (IOException e) { 
        	Log.e("GuiUtil", "IOException", e);
        }
        return path;
    }
    
    /**
     * テーマに紐づくタブの色を取得する
     * 
     * @param theme テーマID
     * @return 色
     */
    public static int getTabColor(int theme) {
        // Uses the same theme numbering as getBackgroundResource; theme 2 and unknown values fall
        // to the default colour.
        int resId;
        switch (theme) {
            case 1:
                resId = R.color.tabBottomSunrise1;
                break;
            case 0:
                resId = R.color.tabBottomSunrise2;
                break;
            case 3:
                resId = R.color.tabBottomSeiten2;
                break;
            case 11:
                resId = R.color.tabBottomWoman2;
                break;
            case 8:
                resId = R.color.tabBottomMan2;
                break;
            case 10:
                resId = R.color.tabBottomWoman1;
                break;
            case 12:
                resId = R.color.tabBottomSimple;
                break;
            case 6:
            	resId = R.color.tabBottomYozora;
            	break;
            case 4:
            	resId = R.color.tabBottomYuyake;
            	break;
            case 5:
            	resId = R.color.tabBottomYugure;
            	break;
            case 9:
            	resId = R.color.tabBottomMan3;
            	break;
            case 7:
            	resId = R.color.tabBottomMan1;
            	break;
            default:
                resId = R.color.tabBottomSeiten1;
                break;
        }
        return resId;
    }
}
