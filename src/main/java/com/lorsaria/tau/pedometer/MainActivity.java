/*
 * Shows step history as three swipeable pagers (day, week, month) under a custom tab strip, with a
 * popup menu at the strip's right end for editing, sharing and settings. setupPagers reads stored
 * step records into three adapters held in two parallel lists, indexed by tab; currentTab picks
 * the visible pager. Broadcasts caught by MainUpdateReceiver drive updateToday, refreshDate and
 * the service callbacks, and hourly and daily alarms are scheduled at start-up and cancelled in
 * onDestroy. resolveThemeIndex must run before setupTabs, because the tabs colour themselves from
 * themeIndex, and pagerAdapters and pagers must exist before setupPagers runs.
 */
package com.lorsaria.tau.pedometer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.shelin.pedometerbd.ads.AdsInitializer;
import com.tailai.wmjibuqiwg.R;
import com.lorsaria.tau.pedometer.data.history.DailyStepStore;
import com.lorsaria.tau.pedometer.data.history.StepRecordStore;
import com.lorsaria.tau.pedometer.gui.DayPagerAdapter;
import com.lorsaria.tau.pedometer.gui.chart.ChartIndexer;
import com.lorsaria.tau.pedometer.gui.chart.ChartSelector;
import com.lorsaria.tau.pedometer.gui.datepicker.EditDayDialog;
import com.lorsaria.tau.pedometer.gui.day.DayAdapter;
import com.lorsaria.tau.pedometer.gui.month.MonthPagerAdapter;
import com.lorsaria.tau.pedometer.gui.rate.RateHelper;
import com.lorsaria.tau.pedometer.gui.share.ShareHelper;
import com.lorsaria.tau.pedometer.gui.week.WeekPagerAdapter;
import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.service.MainUpdateReceiver;
import com.lorsaria.tau.pedometer.util.DateUtil;
import com.lorsaria.tau.pedometer.util.GuiUtil;
import com.lorsaria.tau.pedometer.util.PedometerSettings;
import com.lorsaria.tau.pedometer.util.PedometerUtil;
import com.lorsaria.tau.pedometer.util.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class MainActivity extends FragmentActivity 
		implements View.OnTouchListener{

    /**
     * Adapters in tab order: index 0 day, 1 week, 2 month. clearPagers empties the list and
     * setupPagers refills it in that order, so it always lines up with pagers.
     */
    private ArrayList pagerAdapters;
    /**
     * ViewPagers in the same order as pagerAdapters; the entry at currentTab is the only one left
     * VISIBLE.
     */
    private ArrayList pagers;

    /**背景を収めるコンテナ*/
    private RelativeLayout tabContainer;
    /**これがボタン役*/
    private LinearLayout tabLayout;
    
    private LinearLayout editLayout;
    private LinearLayout settingsLayout;
    private LinearLayout shareLayout;
    
    private AdView adView;
    
    /**1タブあたりの幅*/
    private int tabWidth;
    /**
     * Selected tab: 0 today, 1 week, 2 month, matching the label order in setupTabs and the list
     * indexes.
     */
    private int currentTab;
    
    /**
     * Built once in setupPopupMenu and shown from onTouch when the touch lands past the three
     * tabs.
     */
    PopupWindow popupWindow;
    
    /**
     * The three inflated tab views in label order; updateTabHighlight and applyTheme walk this
     * list.
     */
    private Vector tabViews;
    
    /**
     * Local copy of the service state, pushed to every adapter by updateServiceState whenever it
     * changes.
     */
    private boolean serviceRunning;
    
    /**
     * Result of resolveThemeIndex, used for the background and tab underline resources;
     * onThemeChanged compares old and new values.
     */
    private int themeIndex;
    
    /**
     * Registered in registerWalkReceiver and unregistered at the end of onDestroy; refreshDate
     * calls pauseUpdates on it.
     */
    private MainUpdateReceiver receiver = null;

    /**
     * Today's step count and walking time as last given to updateToday, handed to the edit dialog
     * in showDatePicker.
     */
    private long todayWalkCount = 0;
    private long todayDuration = 0;
    
    /**
     * Reads the date shown on the visible page of the current tab's pager.
     */
    private long getCurrentDate() {
    	ViewPager pager = (ViewPager)pagers.get(currentTab);
    	DayPagerAdapter adapter = (DayPagerAdapter)pagerAdapters.get(currentTab);
    	long currentDate = adapter.getDate(pager.getCurrentItem());
    	
    	// A negative date from the adapter is treated as "no date" and replaced by today's date
    	// number.
    	if (currentDate < 0) {
    		Calendar calendar = Calendar.getInstance();
    		currentDate = DateUtil.toDateNumberFromCalendar(calendar);
    	}

    	//月タブでは月の初めに合わせる
    	if (currentTab == 2) {
    		// The month tab reports the first day of the month rather than the date on the page.
    		currentDate = DateUtil.toMonthStart(currentDate);
    	} 

    	return currentDate;
    }
    
    /**
     * 編集可能な範囲を返す
     * 
     * @return 開始日と終了日を格納した配列
     */
    private long[] getDateRange() {
    	// The range always comes from the day adapter, whichever tab is showing.
    	DayPagerAdapter adapter = (DayPagerAdapter)pagerAdapters.get(0);
    	return adapter.getDateRange();
    }

    /**
     * ViewPagerのVisibilityを設定する
     */
    private void updatePagerVisibility() {

    	// Hide every pager first, so exactly one stays visible after the current one is shown.
    	for (ViewPager pager : (ArrayList<ViewPager>)pagers) {
    		pager.setVisibility(View.GONE);
    	}
    	
    	ViewPager pager = (ViewPager)pagers.get(currentTab);
    	pager.setVisibility(View.VISIBLE);
    }
    
	/**
	 * currentTabをpagerのindexに変換
	 */
	private int toPagerIndex(int mode) {
		// Maps modes 0, 1 and 2 to the pager of the same index; any other value falls back to 0,
		// the day pager.
		int index = 0;
		
		switch (mode) {
			case 0: 
				index = 0;
				break;
			case 1: 
				index = 1;
				break;
			case 2: 
				index = 2;
				break;
			default:
				break;
		}
		return index;
	}
    
	
	/**
	 * Rebuilds all three adapters and pagers from stored data and returns today's date number and
	 * step count.
	 */
	private long[] setupPagers() {

		// Old fragments and views must go first, since the lists are appended to below and would
		// otherwise hold six entries.
		clearPagers();
		
		//まず、歩行データを読み込む
		PedometerUtil.loadHourlyData(this);
		
        StepRecordStore store = new StepRecordStore(this);
        
        // Today's stamp is appended to both lists, so the last page of every pager is the current
        // period even when nothing is stored for it yet.
        ArrayList dayDates = store.getDayTimestamps();
        ArrayList monthDates = store.getMonthTimestamps();
        Calendar calendar = Calendar.getInstance();
        long todayStamp = DateUtil.toDateNumberFromCalendar(calendar);
        dayDates.add(todayStamp);
        monthDates.add(todayStamp);

        // Index 0 is today's step count and index 1 its walking time. Both are passed unchanged
        // to all three adapters.
        long[] totals = PedometerUtil.getCurrentTotals(this);
        long todaySteps = totals[0];
        long todayTime = totals[1];
        
        // All three adapters get the same service state and today's totals, so each can draw today
        // without waiting for a broadcast.
        DayAdapter dayAdapter = new DayAdapter(getSupportFragmentManager(), serviceRunning, todaySteps, todayTime);
        WeekPagerAdapter weekAdapter = new WeekPagerAdapter(getSupportFragmentManager(), serviceRunning, todaySteps, todayTime);
        MonthPagerAdapter monthAdapter = new MonthPagerAdapter(getSupportFragmentManager(), serviceRunning, todaySteps, todayTime);
        
        pagerAdapters.add(dayAdapter);
        pagerAdapters.add(weekAdapter);
        pagerAdapters.add(monthAdapter);

        int[] pagerIds = new int[]{R.id.pagerDay, R.id.pagerWeek, R.id.pagerMonth};
        // The day pager takes the day stamps; week and month both take the month stamps. Each
        // pager opens on its last item, which is today's page.
        for (int i = 0; i < 3; i++) {
            DayPagerAdapter pagerAdapter = (DayPagerAdapter)pagerAdapters.get(i);
            if (i == 0) {
                pagerAdapter.setDates(this, dayDates);
            } else {
                pagerAdapter.setDates(this, monthDates);
            }

            ViewPager pager = (ViewPager)findViewById(pagerIds[i]);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(pagerAdapter.getCount() - 1);
            pagers.add(pager);
        }
        
        // onCreate passes these to RateHelper as today's stamp and today's steps.
        return new long[]{todayStamp, todaySteps};
	}
	
	/**
	 * Popupメニューの構築
	 */
	private void setupPopupMenu() {
	
		// The menu view has no parent here, so it is inflated with a null root before being placed
		// in the popup.
		LayoutInflater inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.list_popup, null);
	
		TextView editText = (TextView)view.findViewById(R.id.tvPopupEdit);
	
		//テキストの高さをアイコンのサイズにする
		editText.measure(0, 0);
		// measure(0, 0) is an unspecified measure, giving the text's natural height; the three
		// icons are made square at that size so they match one line of text.
		int imageSize = editText.getMeasuredHeight();
		ImageView editIcon = (ImageView)view.findViewById(R.id.ivPopupEdit);
		editIcon.getLayoutParams().height = imageSize;
		editIcon.getLayoutParams().width = imageSize;
		
		//shareIcon
		ImageView shareIcon = (ImageView)view.findViewById(R.id.ivPopupShare);
		shareIcon.getLayoutParams().height = imageSize;
		shareIcon.getLayoutParams().width = imageSize;

		//settingsIcon
		ImageView settingsIcon = (ImageView)view.findViewById(R.id.ivPopupSettings);
		settingsIcon.getLayoutParams().height = imageSize;
		settingsIcon.getLayoutParams().width = imageSize;

		// The popup width is the menu's natural width plus 15dp converted to pixels for this
		// screen's density.
		view.measure(0, 0);
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()); 
		int listWidth = width + view.getMeasuredWidth();
		
		popupWindow = new PopupWindow(this);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(listWidth);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	
		//メニュー
		editLayout = (LinearLayout)view.findViewById(R.id.llPopupEdit);
		// Each menu row gets a listener holding this activity; onDestroy later detaches the edit
		// and settings listeners.
		editLayout.setOnClickListener(new MainDialogFirstListener(this));
		
		//shareLayout
		shareLayout = (LinearLayout)view.findViewById(R.id.llPopupShare);
		shareLayout.setOnClickListener(new MainDialogSecondListener(this));
		
		//settings
		settingsLayout = (LinearLayout)view.findViewById(R.id.llPopupSettings);
		settingsLayout.setOnClickListener(new MainDialogThirdListener(this));
	
		popupWindow.setContentView(view);
	
	}

	/**
	 * 歩行のupdateを受け取る受信機登録
	 */
	private void registerWalkReceiver() {

        // Alarms are set before registering, and the filter includes the hourly and daily alarm
        // actions, so this receiver gets those ticks too.
        scheduleAlarms();
        
    	receiver = new MainUpdateReceiver(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsaria.tau.pedometer.UPDATE_WALK_COUNT");
        filter.addAction("com.lorsaria.tau.pedometer.UPDATE_DAY_WALK_COUNT");
        filter.addAction("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
        filter.addAction("com.lorsaria.tau.pedometer.ACTION_DAY_ACTIVITY");
        filter.addAction("com.lorsaria.tau.pedometer.COMPLETE_SERVICE_START");
        filter.addAction("com.lorsaria.tau.pedometer.EDIT_TODAY_COMPLETE");
        filter.addAction("com.lorsaria.tau.pedometer.NOTIFY_SERVICE_STOP");
        registerReceiver(receiver, filter);
        
	
	}

    /**
     * Sets two repeating wake-up broadcasts: one each hour and one each day, both timed from the
     * current time.
     */
    private void scheduleAlarms() {

         AlarmReceiver.scheduleAlarms(getApplicationContext());
        
        //時間更新
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent hourlyIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, hourlyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        //1時間おき
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        //毎時0分5秒に合わせる
        calendar.set(Calendar.MINUTE, 0);
        // Example: at 14:37:20 the minute becomes 0 and the second 5 (14:00:05), then 60 minutes
        // are added, so the first tick is 15:00:05.
        calendar.set(Calendar.SECOND, 5);
        //1時間足す
        calendar.add(Calendar.MINUTE, 60);

        // Both PendingIntents use request code 0 but different actions, so they stay separate and
        // FLAG_UPDATE_CURRENT replaces only the matching one.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                3600 * 1000, pending);
        
    
        //日更新
        Intent dailyIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_DAY_ACTIVITY");
        PendingIntent dailyPending = PendingIntent.getBroadcast(this, 0, dailyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        //0時0分15秒に合わせる
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 15);
        //1日足す
        calendar.add(Calendar.HOUR_OF_DAY, 24);

        // The daily tick starts at 00:00:15 of the next day and repeats every 86,400,000 ms.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                24 * 3600 * 1000, dailyPending);
        
    }
	
	/**
	 * Pushes serviceRunning to every adapter; call it after any change to the flag.
	 */
	private void updateServiceState() {

		for (DayPagerAdapter pagerAdapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
			pagerAdapter.setServiceStarted(serviceRunning);
		}
        
	}
	
	/**
	 * Request code 1032 is matched in onActivityResult, which applies whatever the settings screen
	 * changed.
	 */
	final void openSettings() {
        
		//メニュー
        Intent intent = new Intent(this, SettingActivity.class);
        startActivityForResult(intent, 1032);
        
	}

	/**
	 * 日付選択ダイアログを開く
	 */
	@SuppressLint("NewApi")
	final void showDatePicker() {

		// Gets the visible date, clamps it into the editable range, and opens the edit dialog on
		// that day.
		final long current = getCurrentDate();
		
		long[] editRange = getDateRange();

		//編集可能な範囲に収める
		long selectDate = 0;
		// Example: if the visible date is later than editRange[1], the dialog opens on
		// editRange[1] instead.
		if (current < editRange[0]) {
			selectDate = editRange[0];
		} else if (current > editRange[1]) {
			selectDate = editRange[1];
		} else {
			selectDate = current;
		}
		
		// splitDate yields year, month and day with a 1-based month; the dialog and Calendar take
		// a 0-based month, hence the minus one.
		int[] selectValues = DateUtil.splitDate(selectDate);

		EditDayDialog dialog = new EditDayDialog(this, null, selectValues[0],
				selectValues[1] - 1, selectValues[2]);

		dialog.setTodayValues(todayWalkCount, todayDuration);
		
		// setCalendarViewShown and setMaxDate exist only from API 11, so older devices get the
		// picker with no upper limit.
		if (Build.VERSION.SDK_INT >= 11) {
			Calendar calendar = Calendar.getInstance();
			DatePicker picker = dialog.getDatePicker();
			picker.setCalendarViewShown(false);

			//最大日付を設定
			int[] maxDateValues = DateUtil.splitDate(editRange[1]);
			calendar.set(maxDateValues[0], maxDateValues[1] - 1, maxDateValues[2]);
			picker.setMaxDate(calendar.getTimeInMillis());
		}
		
		dialog.show();

	}
	
    /**
     * Builds a fresh helper each time the share entry is chosen.
     */
    final void share() {
		ShareHelper helper = new ShareHelper(this);
        helper.showShareDialog();
    }
	
	/**
	 * Inflates the three tabs into the strip and sizes them and the settings button from the
	 * screen width.
	 */
	private void setupTabs() {


		tabLayout = (LinearLayout)findViewById(R.id.mainTabayout);
		
		LayoutInflater inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		float scale = GuiUtil.getScreenScale(this);
		int width = GuiUtil.getScreenSize(this)[0];
		
		//1/8を設定
		int openButtonWidth = width / 8;
		
		//1つのタブの幅
		tabWidth = (width - openButtonWidth) / 3;

		
		// Example: on a 1080-pixel-wide screen the settings button gets 1080/8 = 135 and each tab
		// (1080 - 135)/3 = 315; onTouch divides by the same tabWidth.
		int[] labelIds = new int[]{
				R.string.today,
				R.string.week,
				R.string.month,
		};

		tabViews = new Vector();
		for (int i = 0; i < labelIds.length; i++) {

			View view = inflater.inflate(R.layout.tab_main, null);
			
			tabLayout.addView(view, i);
			view.getLayoutParams().width = tabWidth;
			
			TextView tv = (TextView)view.findViewById(R.id.tvTabTitle);
			// Text size and underline height are given in pixels scaled by the screen factor, so
			// 35 and 15 grow with the display.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(35 * scale));
			tv.setText(labelIds[i]);

			View bottomView = view.findViewById(R.id.bottomView);
			//heightとwidthを設定
			bottomView.getLayoutParams().width = Math.round(tabWidth * 0.8f);
			bottomView.getLayoutParams().height = Math.round(15 * scale);
			
			//テーマのタブ色を設定
			bottomView.setBackgroundResource(GuiUtil.getTabColor(themeIndex));

			
			
			tabViews.add(view);
			
		}
		
		// One touch listener covers the whole strip; onTouch works out the tab from the x
		// position.
		tabLayout.setOnTouchListener(this);
		
		//ここでサイズ合わせる
		tabLayout.measure(0, 0);
		// The button is 90% of the strip's measured height and the 1/8 width reserved above, and
		// is made non-clickable so touches go to the strip.
		int height = (int) (tabLayout.getMeasuredHeight() * 0.9);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(openButtonWidth, height);
		Button button = (Button)findViewById(R.id.btnSetting);
		
		//これで合わせる
		button.setLayoutParams(params);
		button.setClickable(false);
		
	}
	
	/**
	 * テーマ設定とテーマの取得
	 * 
	 * @return テーマのインデックス
	 */
	private int resolveThemeIndex() {

		// Turns the stored theme setting into a resource index, stores it in themeIndex and
		// returns it.
		PedometerSettings settings = PedometerSettings.getInstance(this);
		
		int themeValue = settings.getTheme();
		
		switch (themeValue) {
		
			//自動切り替えの場合
			case 1:
				long current = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(current);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				
				//時間帯によってテーマが変わる
				themeIndex = 2;
				// Setting 1 picks by hour: 0-4 gives 6, 5-7 gives 0, 8-9 gives 1, 10-13 gives 2,
				// 14-16 gives 3, 17-18 gives 4, 19-22 gives 5, 23 gives 6. Example: at 15:00 the
				// index is 3.
				if (hour <= 4) {
					themeIndex = 6;
				} else if (hour <= 7) {
					themeIndex = 0;
				} else if (hour <= 9) {
					themeIndex = 1;
				}else if (hour <= 13) {
					themeIndex = 2;
				}else if (hour <= 16) {
					themeIndex = 3;
				}else if (hour <= 18) {
					themeIndex = 4;
				}else if (hour <= 22) {
					themeIndex = 5;
				}else if (hour <= 24) {
					themeIndex = 6;
				}
				
				break;
				
			case 2:
				// Settings 2 to 7 map to 7 to 12, settings 8 to 14 map to 0 to 6, and any other
				// value falls back to 2.
				themeIndex = 7;
				break;
				
			case 3:
				themeIndex = 8;
				break;


			case 4:
				themeIndex = 9;
				break;
				
			case 5:
				themeIndex = 10;
				break;
			
			case 6:
				themeIndex = 11;
				break;
				
			case 7:
				themeIndex = 12;
				break;
				
			case 8:				
				themeIndex = 0;
				break;

			case 9:				
				themeIndex = 1;
				break;

			case 10:				
				themeIndex = 2;
				break;

			case 11:				
				themeIndex = 3;
				break;
				
			case 12:				
				themeIndex = 4;
				break;

			case 13:				
				themeIndex = 5;
				break;
				
			case 14:				
				themeIndex = 6;
				break;
				
			default:
				themeIndex = 2;
			
		}
		
		return themeIndex;
		
	}
	
	/**
	 * Reapplies the background and tab underline colours for the current themeIndex to views that
	 * already exist.
	 */
	private void applyTheme() {
	
		//背景
		tabContainer.setBackgroundResource(GuiUtil.getBackgroundResource(themeIndex));
		
		
		//ボトム
		for (View view : (Vector<View>)tabViews) {
			View bottomView = view.findViewById(R.id.bottomView);
			bottomView.setBackgroundResource(GuiUtil.getTabColor(themeIndex));
		}
		
		tabLayout.invalidate();
	}
	
    /**
     * Grabs the tab container's drawing cache as a bitmap and crops it for sharing.
     */
    public Bitmap captureScreenshot(int height) {

        tabContainer.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(tabContainer.getDrawingCache(true));
        tabContainer.setDrawingCacheEnabled(false);

        //切り出し範囲を取得
        int tabHeight = tabLayout.getHeight();
        int[] tabLocation = new int[2];
        tabLayout.getLocationOnScreen(tabLocation);
        int tabY = tabLocation[1];

        // A height of zero or less means "up to the top of the ad view" on screen.
        if (height <= 0) {
            int[] adLocation = new int[2];
            adView.getLocationOnScreen(adLocation);
            height = adLocation[1];
        }
        // Example: strip top at y=150 and ad top at y=1700 give a cut-off span of 1550 pixels,
        // with tabHeight passed separately so the strip itself is left out.
        int newHeight = height - tabY;
        //タブ分を除外してカットオフ
        b = GuiUtil.cropBitmap(b, tabHeight, newHeight);

        return b;
    }
	
    /**
     * 各アダプターに今日の歩数と歩行時間をセットする。
     * 
     * @param walkCount 歩数
     * @param duration  歩行時間
     */
    public void updateToday(long walkCount, long duration) {
    	
        // Every adapter gets the new totals, so today's page is current in all three tabs; the
        // values are also kept for the edit dialog.
        for (DayPagerAdapter adapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
            adapter.updateToday(walkCount, duration);
        }

        this.todayWalkCount = walkCount;
        this.todayDuration = duration;

    }

    /**
     * Rebuilds the pagers after an edit or import and moves to the day tab on the given date.
     */
    public void refreshDate(boolean todayChanged, long date) {
    	
        // When today was edited and the service is running, the receiver is paused and the service
        // is told about the edit through the broadcast.
        if (todayChanged && serviceRunning) {
            receiver.pauseUpdates();

            Intent intent = new Intent();
            intent.setAction("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT");
            sendBroadcast(intent);
        }

        // Rebuilding resets every pager to its last page, so the tab and page are chosen again
        // below.
        setupPagers();

        currentTab = 0;
        updateTabHighlight();
        
        updatePagerVisibility();

        // Only the day adapter is searched, because currentTab has just been forced to 0.
        DayPagerAdapter adapter = (DayPagerAdapter)pagerAdapters.get(0);
        
        //この日付のページを表示
        // The date is boxed as a Long so the adapter can look it up as an item.
        int index = adapter.getItemPosition(date);
        
        ViewPager pager = (ViewPager)pagers.get(0);
        pager.setCurrentItem(index);
        
        
    }

    /**
     * 次のアイテムを表示
     */
    public void goNext(int mode) {
    	
    	// Moves one page forward, doing nothing when already on the last page.
    	int pagerIndex = toPagerIndex(mode);
    	
    	ViewPager pager = (ViewPager)pagers.get(pagerIndex);
		int index = pager.getCurrentItem() + 1;
		int count = pager.getAdapter().getCount();
		if (index < count) {
			pager.setCurrentItem(index);
		}
    }

    /**
     * 前のアイテムを表示
     */
    public void goPrevious(int mode) {

    	// Moves one page back, doing nothing when already on page 0.
    	int pagerIndex = toPagerIndex(mode);
    	
    	ViewPager pager = (ViewPager)pagers.get(pagerIndex);
		int index = pager.getCurrentItem() - 1;
		if (index >= 0) {
			pager.setCurrentItem(index);
		}
    }
    
    /**
     * Flips the service and the local flag together, then refreshes the adapters.
     */
    public void toggleService() {
        final Context context = getApplicationContext();

        if (serviceRunning) {

            // Only toggleService starts or stops the service through the controller.
            // onServiceStarted and onServiceStopped below only update the flag and the adapters.
            ServiceController.getInstance(context).stopService(context);
            serviceRunning = false;
        } else {
            ServiceController.getInstance(context).startService(context);
            serviceRunning = true;
        }

        updateServiceState();
    }

    /**
     * Only acts on a real change, so repeated start notices don't refresh the adapters again.
     */
    public void onServiceStarted() {

        if (!serviceRunning) {
            serviceRunning = true;
            updateServiceState();
        }
    }

    /**
     * Same guard as onServiceStarted, for the stop notice.
     */
    public void onServiceStopped() {

        if (serviceRunning) {
            serviceRunning = false;
            updateServiceState();
        }
    }
    
    
    /**
     * Full rebuild from storage; the pagers end on their last pages.
     */
    public void refreshPagers() {

    	setupPagers();
    	
    }
    
    /**
     * Re-resolves the theme; when the index differs it repaints and rebuilds every page, otherwise
     * only today's page is refreshed.
     */
    public void onThemeChanged() {
    	
    	int previousIndex = themeIndex;
    	
        resolveThemeIndex();

        if (previousIndex != themeIndex) {

            // useBlank is true when moving into or out of index 12, which settings value 7
            // selects.
            boolean useBlank = previousIndex == 12
                    || themeIndex == 12;

			applyTheme();
            for (DayPagerAdapter adapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
                adapter.refreshFragments(useBlank);
            }
 
        } else {
            for (DayPagerAdapter adapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
                adapter.refreshTodayFragment();
            }
        }

    }
    
    public void updateTabHighlight() {
    	
		// The bounds check keeps an out-of-range currentTab from throwing; in that case nothing is
		// changed.
		if(currentTab < tabViews.size()){
			//下線消し
			for(int i = 0; i < tabViews.size(); i++){
				View clearView = (View)tabViews.get(i);
				//タイトルの色変え
				TextView tv = (TextView)clearView.findViewById(R.id.tvTabTitle);
				tv.setTextColor(getResources().getColor(R.color.tabNoSelectText));
				
				
				View bottomView = clearView.findViewById(R.id.bottomView);
				bottomView.setVisibility(View.GONE);
			}
			//選択されたところのみ下線
			View view = (View)tabViews.get(currentTab);
			TextView selectTv = (TextView)view.findViewById(R.id.tvTabTitle);
			selectTv.setTextColor(getResources().getColor(R.color.white));

			
			View bottomView = view.findViewById(R.id.bottomView);
			bottomView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Values for the page on screen in the current tab, as the adapter reports them for that
     * position.
     */
    public long[] getCurrentValues() {
    	
    	ViewPager pager = (ViewPager)pagers.get(currentTab);
    	
    	DayPagerAdapter adapter = (DayPagerAdapter)pagerAdapters.get(currentTab);
		
    	return adapter.getDayValues(pager.getCurrentItem());
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Releases adapter fragments through the support fragment manager and empties both lists;
     * setupPagers depends on the lists being empty afterwards.
     */
    public void clearPagers() {

        for (ViewPager pager : (ArrayList<ViewPager>)pagers) {
            pager.removeAllViews();
        }

        for (DayPagerAdapter adapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
            adapter.resetFragments(getSupportFragmentManager());
        }

        pagerAdapters.clear();
        pagers.clear();

    }


    /**
     * Handles the return from the settings screen opened by openSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1032:

                PedometerSettings settings = PedometerSettings.getInstance(this);

                // All four flags are read before any branch, so each is taken even when a
                // different branch runs.
                boolean bodyMetricsChanged = settings.consumeBodyMetricsChanged();
                boolean themeChanged = settings.consumeThemeChanged();
                boolean startDayChanged = settings.consumeFirstDayChanged();
                boolean settingsImported = settings.consumeSettingsImported();

                // After an import, the calendar is set from the store's first hour time; if the
                // store throws, it keeps the current time and the view opens on today.
                if (settingsImported) {

                    //最後の日付に設定
                    Calendar calendar = Calendar.getInstance();
                    try {
                        DailyStepStore importStore = new DailyStepStore(this);

                        long latestTime = importStore.getFirstHourTime();
                        calendar.setTimeInMillis(latestTime);

                    } catch(Exception e) {
                        Log.e(getClass().getName(), "Exception", e);
                    }

                    long date = DateUtil.toDateNumberFromCalendar(calendar);
                    refreshDate(true, date);

                } else if (startDayChanged) {

                    //現在地をためておく
                    ViewPager pager = (ViewPager)pagers.get(currentTab);
                    // The page index is kept across the rebuild because the new adapters can have
                    // a different page count.
                    int currentIndex = pager.getCurrentItem();
                    setupPagers();

                    //現在の場所に戻す
                    pager = (ViewPager)pagers.get(currentTab);
                    int count = pager.getAdapter().getCount();

                    //範囲外にならないようにする
                    if (currentIndex >= count) {
                        // Example: with 10 pages after the rebuild, a saved index of 12 becomes 9,
                        // the last page.
                        currentIndex = count - 1;
                    }
                    pager.setCurrentItem(currentIndex);

                } else {
                    // Metrics changes only apply when there was no import and no start-day
                    // change, since those branches rebuild the pagers anyway.
                    if (bodyMetricsChanged) {
                        for (DayPagerAdapter adapter : (ArrayList<DayPagerAdapter>)pagerAdapters) {
                            adapter.updateFragments();
                        }
                    }
                }

                // The branches above rebuild the pages with the old theme index, so a theme
                // change applies whichever branch ran.
                if (themeChanged) {
                    onThemeChanged();
                }
                
                break;
                
            default:
                break;

        }

    }

    

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the theme is resolved before the tabs and the container are
        // coloured, and the lists are created before setupPagers appends to them.
        super.onCreate(savedInstanceState);
        
        AdsInitializer.init(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_main);

        pagerAdapters = new ArrayList();
        pagers = new ArrayList();

        PedometerSettings.reset(this);

        resolveThemeIndex();
        setupTabs();
        setupPopupMenu();

        tabContainer = (RelativeLayout)findViewById(R.id.relativeTabLayout);
        tabContainer.setBackgroundResource(GuiUtil.getBackgroundResource(themeIndex));


        //サービスが起動しているかチェック
        serviceRunning = ServiceController.getInstance(this).isStarted();
        // If the service is already running, it is asked for today's count so the pages can be
        // updated without waiting for the next step update.
        if (serviceRunning) {
            //今日の歩数を要求する
            Intent intent = new Intent();
            intent.setAction("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT");
            sendBroadcast(intent);
        }
        
        registerWalkReceiver();
    
        //初期セットアップ
        long[] initialValues = setupPagers();
        
        // setupPagers returns today's date number and step count, which feed the rating prompt.
        RateHelper.maybePromptRate(this, initialValues[0], initialValues[1]);
        
        
        //最初はアイテム0を選択
        currentTab = 0;
        updatePagerVisibility();
        updateTabHighlight();

        updateServiceState();
    
	    adView = (AdView) this.findViewById(R.id.adView);
		
	    AdRequest.Builder builder = new AdRequest.Builder();
	    
	    builder.b(AdRequest.a);
	    builder.b("082763F70FBE9533257179B799D1BB9C");
	    builder.b("CF75DAD7A329A0A8B6132AF11B001B0D");
	    builder.b("0D182A38D4FB02A340FF6A6479CB88B4");
	    builder.b("1C9A1480721BA740B9DEC0F2DCDEA8EA");
	    AdRequest request = builder.a();
	    adView.setBackgroundColor(0);
	    adView.loadAd(request);
    }

    /**
     * Releases the chart singletons, pagers and views, cancels both alarms and unregisters the
     * receiver; failures in the view teardown are logged so the alarm cancels still run.
     */
    @Override
    protected void onDestroy() {
    	
        adView.a();
        
        super.onDestroy();
        
        //ボタン類解除
        try {
            ChartIndexer.getInstance().release();
            ChartSelector.getInstance().release();

            clearPagers();
            
            for (int i = 0; i < pagers.size(); i++) {
				ViewPager pager = (ViewPager) pagers.get(i);
				tabContainer.removeView(pager);
			}

            pagers.clear();
            pagers = null;

            pagerAdapters = null;
            tabContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            tabContainer.removeAllViews();
            tabContainer = null;

            settingsLayout.setOnClickListener(null);
            editLayout.setOnClickListener(null);

        } catch(Exception e) {
            Log.e(getClass().getName(), "Exception", e);
        }
        
        //アラーム停止
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The PendingIntents are built from the same action and request code as in scheduleAlarms,
        // so they match and cancel those alarms.
        Intent hourlyIntent = new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_ACTIVITY");
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, hourlyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.cancel(pending);

        Intent intent = new Intent("com.lorsaria.tau.pedometer.ACTION_DAY_ACTIVITY");
        PendingIntent pendingDaily = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.cancel(pendingDaily);
        
        //受信機停止は最後に
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;
        
    }

    @Override
    protected void onPause() {
    	adView.b();
    	super.onPause();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        adView.c();
        
    }

	/**
	 * タブをタッチしたときに切り替え、右端ではPopupを表示
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Only ACTION_DOWN is handled and returns true; other actions return false.
		boolean result = false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			//開始座標がtabWidth以下の場合は切り替え処理
			int x = (int)event.getX();
			// The tab is the x position divided by tabWidth. Example with tabWidth 315: x=700
			// gives 2 (month) and x=1000 gives 3, the menu area.
			int index = x / tabWidth;

			// A touch on the tab already selected returns false and changes nothing.
			if (index < 3) {
				//同じタブなら何もしない
				if (currentTab == index) {
					return result;
				}
				currentTab = index;
				
				updateTabHighlight();
				updatePagerVisibility();
				
			} else {
				int[] screenSize = GuiUtil.getScreenSize(this);
				
				// The horizontal offset is set well beyond the screen width.
				popupWindow.showAsDropDown(v, screenSize[0] + 3000, 0);
			}
			result = true;
		}
		
		return result;
	}

}
